/*
 * Resolves MIME types from file names, and extensions from MIME types, by asking Android's
 * MimeTypeMap first and falling back to tables parsed from the asset han/type.eza. loadTables
 * fills extensionMap from that asset and derives mimeMap by swapping each key and value. Both
 * instance lookups call it before reading either map. The static getMimeTypeFromPath uses only the
 * platform map.
 */
package app.viewer;

import android.content.Context;
import android.webkit.MimeTypeMap;

import app.config.AppUtils;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.files.AssetLoader;
import app.files.FileRecord;

public class MimeUtils {

    private AttributeMap extensionMap;
    private AttributeMap mimeMap;

    public MimeUtils() {
    }

    public MimeUtils(Context context) {
        loadTables(context);
    }


    public static String getMimeTypeFromPath(String str) {
        if (str == null || str.isEmpty()) return "";
        FileRecord record = FileRecord.parse(str);
        if (record == null) return "";
        // The lower-cased AppUtils.getBaseName of the record's first segment is what gets looked
        // up as the extension.
        str = AppUtils.getBaseName(record.getFirstSegment()).toLowerCase();
        if (str.isEmpty()) return "";
        try {
            MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
            String mimeType = mimeMap.getMimeTypeFromExtension(str);
            if (mimeType == null || mimeType.isEmpty()) {
                // An unknown extension becomes a made-up type, so "xyz" gives "application/xyz".
                return "application/" + str;
            }
            return mimeType;
        } catch (Exception e) {
        }
        return "";
    }

    public String getExtensionForMime(Context context, String path) {
        String ext = "";
        if (path == null || path.isEmpty()) return "";
        loadTables(context);
        // If the asset could not be read, this returns "" even for types the platform map knows.
        if (extensionMap == null) return "";
        MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
        ext = mimeMap.getExtensionFromMimeType(path);
        if (ext != null && !ext.isEmpty()) {
        } else {
            ext = extensionMap.get(path);
            if (ext != null && !ext.isEmpty()) {
            } else {
                ext = "";
                // As a last resort this matches substrings of the MIME type itself, so a type
                // containing ".sheet" gives ".xlsx"; otherwise the result stays empty.
                if (path.contains(".presentation")) {
                    ext = ".pptx";
                } else if (path.contains(".sheet")) {
                    ext = ".xlsx";
                } else if (path.contains(".document")) {
                    ext = ".docx";
                }
            }
        }
        // Results may lack the dot, so "pdf" becomes ".pdf", and callers get either "" or a dotted
        // extension.
        if (!ext.isEmpty() && !ext.startsWith(".")) ext = "." + ext;
        return ext;
    }

    public String getMimeTypeForPath(Context context, String str) {
        if (str == null || str.isEmpty()) return "";

        FileRecord record = FileRecord.parse(str);
        if (record == null) return "";
        str = AppUtils.getBaseName(record.getFirstSegment()).toLowerCase();
        if (str.isEmpty()) return "";

        loadTables(context);
        if (mimeMap == null) return "";

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(str);
        if (mimeType == null || mimeType.isEmpty()) {
            // mimeMap is looked up by the extension with a leading dot added.
            mimeType = mimeMap.get("." + str);
        }
        if (mimeType == null || mimeType.isEmpty()) {
            return "application/" + str;
        }
        return mimeType;
    }


    public void loadTables(Context context) {
        // While both maps are set, later calls return here. After a failed read both stay null, so
        // the next call reads the asset again.
        if (extensionMap != null && mimeMap != null ) return;

        extensionMap = null;
        mimeMap = null;

        TextBuffer tbuffer = new TextBuffer();
        if (!AssetLoader.loadInto(context, "han/type.eza", tbuffer)) return;

        extensionMap = new AttributeMap();
        mimeMap = new AttributeMap();
        extensionMap.parse(tbuffer.asString().toCharArray());

        // reverse table: extension -> mime type
        for (int k = 0; k < extensionMap.count(); k++) {
            mimeMap.put(extensionMap.valueAt(k), extensionMap.keyAt(k));
        }
    }

}

package app.image;

import androidx.documentfile.provider.DocumentFile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import com.alvario.easyview.MyApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import app.cachesize.ThumbCache;
import app.compat.OptionsCompat;
import app.config.AppUtils;
import app.config.ContextUtils;
import app.config.FileSorter;
import app.config.NaturalKeys;
import app.config.Protocol;
import app.config.StorageHelper;
import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.files.SortOrder;
import app.files.StorageEntry;
import app.text.AttributeMap;
import app.text.TextBuffer;

public class ThumbnailCache {
    // ===================================================================
    // Static config
    // ===================================================================

    /** Maximum sub-folder depth searched in {@link #scanFolder} and {@link #scanTree}. */
    public static int maxDepth = 1;
    /** Maximum number of sub-folders searched per folder in {@link #scanFolder} and {@link #scanTree}. */
    public static int maxFilesPerFolder = 5;

    /** When true, the thumbnail names are built from the path itself as a folder */
    private boolean temporary = false;
    /** Source path for thumbnails */
    private String path = "";
    /** Thumbnail file extension */
    private String extension = ".jpg";
    /** When true, existing thumbnails are ignored and created again */
    private boolean noCache = false;
    private Context context;

    // ===================================================================
    // Constructor
    // ===================================================================

    public ThumbnailCache(Context ctx) {
        context = ctx;
    }

    // ===================================================================
    // Static factory
    // ===================================================================

    public static ThumbnailCache create(Context ctx) {
        return new ThumbnailCache(ctx);
    }

    // ===================================================================
    // FileSystem scan helpers
    // ===================================================================

    /**
     * Scans a folder for files that can give it a thumbnail and collects them in {@code collect},
     * keyed by a type prefix ("0?" for images, "9?" for others) and a natural sort key.
     * Sub-folders are searched as long as the depth and folder limits allow it.
     *
     * @return the first collected entry or ""
     */
    static private String scanFolder(
        Context ctx,
        AttributeMap collect,
        int depth,
        String path
    ) {
        try {
            final var resolved = StorageHelper.resolvePath(ctx, path);
            // Media-rw paths are left to scanTree. scanTree in turn returns "" for anything else,
            // so each path is scanned by exactly one of the two.
            if (StorageHelper.isMediaRwPath(resolved)) return "";

            final var fileRecord = FileRecord.parse(resolved);
            if (fileRecord == null) return "";

            final var realPath = fileRecord.getFileName();
            final var path_folder = new File(realPath);
            if (!path_folder.exists() || !path_folder.isDirectory()) return "";

            final var children = path_folder.listFiles();
            if (children == null) return "";

            final var imageExtensions = FileExtensions.getExtensions();
            final var nameBuilder = new TextBuffer();
            final var folderNameBuilder = new TextBuffer();
            final var remainderBuilder = new TextBuffer();

            int fileCount = 0;
            int subDirCount = 0;
            for (var fItem : children) {
                if (fItem == null) continue;
                boolean isFile = fItem.isFile();
                // Names starting with a dot are skipped, whether file or folder.
                if (fItem.getName().startsWith(".")) continue;

                if (!isFile) {
                    subDirCount++;
                    // Sub-folder results reach the caller through the shared collect map, so the
                    // size cap below counts entries from all levels.
                    if (depth + 1 <= maxDepth && subDirCount <= maxFilesPerFolder) {
                        AppUtils.getFileName(AppUtils.trimTrailingSlash(
                            scanFolder(ctx, collect, depth + 1, fItem.getAbsolutePath())
                        ));
                    }
                } else {
                    if (AppUtils.matchesExtension(fItem.getName(), imageExtensions)) {
                        final var entryPath = fItem.getAbsolutePath();
                        final var entryName = fItem.getName();
                        if (entryPath == null || entryPath.isEmpty()) continue;

                        // This counts every name with a matching extension, including names that
                        // resolveFileType then rejects. After 100 such names the loop stops even
                        // if fewer entries were collected.
                        fileCount++;

                        var datatype = ThumbnailCache.resolveFileType(entryName);
                        if (datatype == FileType.NONE) continue;

                        if (fileCount > 100) break;

                        // When keys are compared as strings, the "0?" prefix places images before
                        // every other type.
                        final var orderPrefix = datatype == FileType.IMAGE ? "0?" : "9?";
                        final var sortKeyRaw =
                            orderPrefix +
                                NaturalKeys.naturalKeyWithIndex(
                                    entryName,
                                    -1,
                                    true,
                                    nameBuilder,
                                    folderNameBuilder,
                                    remainderBuilder
                                ).toLowerCase();

                        var key = sortKeyRaw;
                        var fileEntry = FileRecord.fromFileChecked(fItem, true);
                        if (fileEntry != null) {
                            var serialized = fileEntry.toString();
                            // Two files whose lowercase natural keys match, for example "A.jpg"
                            // and "a.jpg" in different sub-folders, use one key.
                            collect.put(key, serialized);
                        }

                        // The size is checked after put, so collect can hold 101 entries. The map
                        // is shared across recursion, so this cap covers all levels together.
                        if (collect.size() > 100) break;
                    }
                }
            }
            if (collect.isEmpty()) return "";

            // Return the first collected entry
            return collect.entryAt(0);
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Storage Access Framework variant of {@link #scanFolder}: first queries the child documents
     * through the content resolver, then falls back to listing the document tree.
     *
     * @return the first collected entry or ""
     */
    static private String scanTree(
        Context ctx,
        AttributeMap collect,
        int depth,
        String path
    ) {
        String realPath;
        String imageExtensions;
        Uri baseTreeUri;
        // subDirCount is declared outside both phases, so sub-folders counted during the fast
        // query also count against maxFilesPerFolder in the fallback listing.
        int subDirCount = 0;
        try {
            final var resolved = StorageHelper.resolvePath(ctx, path);
            // Only media-rw paths are scanned here. Plain paths return "" and are left to
            // scanFolder.
            if (!StorageHelper.isMediaRwPath(resolved)) return "";

            final var fileRecord = FileRecord.parse(resolved);
            if (fileRecord == null) return "";

            realPath = fileRecord.getFileName();
            imageExtensions = FileExtensions.getExtensions();

            final var treeUriStr = StorageHelper.getPathOrUri(ctx, realPath, false);
            // An empty tree URI means no document tree is known for the path, so neither phase can
            // run.
            if (treeUriStr.isEmpty()) return "";

            baseTreeUri = Uri.parse(treeUriStr);
            if (baseTreeUri == null) return "";

            // Try the fast query of the child documents through the content resolver.
            var treeUri = FileUtils.getTreeUri(ctx, treeUriStr);
            if (treeUri != null) {
                var childrenUri = FileUtils.getChildDocumentsUri(ctx, resolved, false);
                if (childrenUri != null)
                    try (var cursor = ctx.getContentResolver().query(
                        childrenUri,
                        new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID
                        },
                        null,
                        null,
                        null
                    )) {
                        // Access to the tree and children URIs is granted before the cursor rows
                        // are turned into documents below.
                        FileUtils.grantUriAccess(ctx, baseTreeUri);
                        FileUtils.grantUriAccess(ctx, childrenUri);
                        if (cursor != null && cursor.moveToFirst()) {
                            final var nameBuilder = new TextBuffer();
                            final var folderNameBuilder = new TextBuffer();
                            final var remainderBuilder = new TextBuffer();
                            int fileCount = 0;
                            do {
                                var parseUri = DocumentsContract.buildDocumentUriUsingTree(
                                    treeUri,
                                    cursor.getString(0)
                                );

                                DocumentFile document;
                                if (DocumentFile.isDocumentUri(
                                    ctx,
                                    parseUri
                                )) document = DocumentFile.fromSingleUri(
                                    ctx,
                                    parseUri
                                );
                                else document = DocumentFile.fromTreeUri(ctx, parseUri);

                                boolean stop = false;
                                if (document == null || document.getName() == null || document.getName().startsWith("."))
                                    continue;
                                else if (!document.isFile()) {
                                    subDirCount++;
                                    if (depth + 1 <= maxDepth && subDirCount <= maxFilesPerFolder) {
                                        AppUtils.getFileName(AppUtils.trimTrailingSlash(scanTree(
                                            ctx,
                                            collect,
                                            depth + 1,
                                            StorageHelper.getMediaRwPath(
                                                ctx,
                                                document.getUri()
                                            )
                                        )));
                                    }
                                } else {
                                    if (AppUtils.matchesExtension(document.getName(), imageExtensions)) {
                                        final var entryPath = StorageHelper.getMediaRwPath(
                                            ctx,
                                            document.getUri()
                                        );
                                        final var entryName = document.getName();
                                        if (entryPath == null || entryPath.isEmpty()) continue;

                                        fileCount++;

                                        var datatype = ThumbnailCache.resolveFileType(entryName);
                                        if (datatype == FileType.NONE) continue;

                                        // Past 100 files, the stop flag ends the do-while after
                                        // this entry instead of collecting it.
                                        if (fileCount > 100) {
                                            stop = true;
                                        } else {
                                            final var orderPrefix = datatype == FileType.IMAGE ? "0?" : "9?";
                                            final var sortKeyRaw =
                                                orderPrefix +
                                                    NaturalKeys.naturalKeyWithIndex(
                                                        entryName,
                                                        -1,
                                                        true,
                                                        nameBuilder,
                                                        folderNameBuilder,
                                                        remainderBuilder
                                                    ).toLowerCase();

                                            var key = sortKeyRaw;
                                            var fileEntry = FileRecord.fromEntryAuto(ctx, document);
                                            if (fileEntry != null) {
                                                var serialized = fileEntry.toString();
                                                collect.put(key, serialized);
                                            }

                                            if (collect.size() > 100) stop = true;
                                        }
                                    }
                                }

                                if (stop) break;
                            } while (cursor.moveToNext());
                            // The method returns only if the fast query collected something. A
                            // null or empty cursor, or an exception inside it, falls through to
                            // the fallback listing.
                            if (!collect.isEmpty()) return collect.entryAt(0);
                        }
                    } catch (Exception ignored) {
                    }
            }
        } catch (Exception ignored) {
            // A failure before the fast query, such as in path resolution, ends the scan. The
            // fallback is not tried.
            return "";
        }

        // The fast query found nothing — fall back to listing the DocumentFile children.
        DocumentFile[] children;
        try {
            var baseTree = DocumentFile.fromTreeUri(ctx, baseTreeUri);
            if (baseTree == null) return "";

            children = baseTree.listFiles();
            // An empty listing starts a chain of alternative URIs. Each attempt replaces children
            // only when its tree opens, so the last tree that opens wins, even if it lists fewer
            // children.
            if (children.length == 0) {
                var resolver = ctx.getContentResolver();

                // Try with the full path
                var treeUriStr = StorageHelper.getPathOrUri(ctx, realPath, true);
                var fullUri = Uri.parse(treeUriStr);
                FileUtils.grantUriAccess(ctx, fullUri);
                baseTree = DocumentFile.fromTreeUri(ctx, fullUri);
                if (baseTree != null) children = baseTree.listFiles();

                // Try the tree URI registered for the path
                var registeredUriStr = MyApp.instance.resolveTreeUri(ctx, treeUriStr);
                if (registeredUriStr != null && !registeredUriStr.isEmpty()) treeUriStr = registeredUriStr;

                var registeredUri = Uri.parse(treeUriStr);
                FileUtils.grantUriAccess(ctx, registeredUri);
                baseTree = DocumentFile.fromTreeUri(ctx, registeredUri);
                if (baseTree != null) children = baseTree.listFiles();

                // Try opening that tree's document below the base tree
                var documentUri = DocumentsContract.buildDocumentUriUsingTree(
                    baseTreeUri,
                    DocumentsContract.getTreeDocumentId(registeredUri)
                );
                FileUtils.grantUriAccess(ctx, documentUri);
                baseTree = DocumentFile.fromTreeUri(ctx, documentUri);
                if (baseTree != null) children = baseTree.listFiles();

                // Try opening its child documents URI
                var childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                    baseTreeUri,
                    DocumentsContract.getTreeDocumentId(registeredUri)
                );
                FileUtils.grantUriAccess(ctx, childrenUri);
                baseTree = DocumentFile.fromTreeUri(ctx, childrenUri);
                if (baseTree != null) children = baseTree.listFiles();

                // Each grant and take sits in its own try. A SecurityException from one, for
                // example when no persistable grant is held, does not skip the others.
                try {
                    ctx.grantUriPermission(ctx.getPackageName(), baseTreeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception ignored) {
                }
                try {
                    resolver.takePersistableUriPermission(baseTreeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception ignored) {
                }
                try {
                    ctx.grantUriPermission(ctx.getPackageName(), documentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception ignored) {
                }
                try {
                    resolver.takePersistableUriPermission(documentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception ignored) {
                }
                // The children are read again after the permission calls, from whichever tree
                // opened last.
                if (baseTree != null) children = baseTree.listFiles();
            }
        } catch (Exception ignored) {
            return "";
        }

        try {
            final var nameBuilder = new TextBuffer();
            final var folderNameBuilder = new TextBuffer();
            final var remainderBuilder = new TextBuffer();

            int fileCount = 0;
            // If no listing was obtained, the loop throws, and the catch below returns "".
            for (var child : children) {
                if (child == null || child.getName() == null || child.getName().startsWith(".")) continue;
                else if (!child.isFile()) {
                    subDirCount++;
                    if (depth + 1 <= maxDepth && subDirCount <= maxFilesPerFolder) {
                        AppUtils.getFileName(AppUtils.trimTrailingSlash(scanTree(
                            ctx,
                            collect,
                            depth + 1,
                            StorageHelper.getMediaRwPath(ctx, child.getUri())
                        )));
                    }
                } else {
                    if (AppUtils.matchesExtension(child.getName(), imageExtensions)) {
                        final var entryPath = StorageHelper.getMediaRwPath(ctx, child.getUri());
                        final var entryName = child.getName();
                        if (entryPath == null || entryPath.isEmpty()) continue;

                        fileCount++;

                        var datatype = ThumbnailCache.resolveFileType(entryName);
                        if (datatype == FileType.NONE) continue;

                        if (fileCount > 100) break;

                        final var orderPrefix = datatype == FileType.IMAGE ? "0?" : "9?";
                        final var sortKeyRaw =
                            orderPrefix +
                                NaturalKeys.naturalKeyWithIndex(
                                    entryName,
                                    -1,
                                    true,
                                    nameBuilder,
                                    folderNameBuilder,
                                    remainderBuilder
                                ).toLowerCase();

                        var key = sortKeyRaw;
                        var fileEntry = FileRecord.fromEntryAuto(ctx, child);
                        if (fileEntry != null) {
                            var serialized = fileEntry.toString();
                            collect.put(key, serialized);
                        }

                        if (collect.size() > 100) break;
                    }
                }
            }
            if (collect.isEmpty()) return "";

            // Return the first collected entry
            return collect.entryAt(0);
        } catch (Exception ignored) {
            return "";
        }
    }

    // ===================================================================
    // Bitmap helpers
    // ===================================================================

    /**
     * Pads a bitmap taller than 1:2 or wider than 2:1 to exactly that ratio and halves its size
     * while the shorter side is above 729 pixels.
     * When {@code isDutch} is set, bitmaps that need no padding give null.
     */
    static public Bitmap adjustRatio(
        Context ctx,
        Bitmap bmp,
        boolean isDutch
    ) {
        if (bmp == null) return null;

        try {
            int w = bmp.getWidth();
            int h = bmp.getHeight();

            // Safety Net
            if (w <= 2 || h <= 2) return null;

            // Check ratio
            float ratio = (float) h / w;
            // For example, 600x1500 has a ratio of 2.5, so it is padded to 600x1200. Its shorter
            // side of 600 is at most 729, so no resize follows.
            if (ratio > 2.0f) {
                // Too tall - pad to twice the width in height
                final var bmpConf = bmp.getConfig();
                // The source is drawn at the top-left corner. The added area keeps the new
                // bitmap's initial pixels.
                var bmpY = Bitmap.createBitmap(w, w * 2, bmpConf);
                final var canvas = new Canvas(bmpY);
                canvas.drawBitmap(bmp, 0, 0, null);

                // Continue with the padded bitmap
                bmp = bmpY;
            } else if (ratio < 0.5f) {
                // Too wide - pad to twice the height in width
                final var bmpConf = bmp.getConfig();
                var bmpX = Bitmap.createBitmap(h * 2, h, bmpConf);
                final var canvas = new Canvas(bmpX);
                canvas.drawBitmap(bmp, 0, 0, null);

                bmp = bmpX;
            }
            // Else the ratio needs no padding
            else if (isDutch) {
                return null;
            }

            int destW = bmp.getWidth();
            int destH = bmp.getHeight();
            if (destW <= 0) destW = 1;
            if (destH <= 0) destH = 1;

            int minDim;
            if (destW > destH) {
                minDim = destH;
            } else {
                minDim = destW;
            }

            // Halve the size while the shorter side is above 729
            int scaleFactor = 1;
            // Each step halves both sides, so the aspect ratio holds up to integer rounding. For
            // example, 2000x3000 gives minDim 2000, then 1000, then 500: scaleFactor 4 and a
            // target of 500x750.
            while (minDim > 729) {
                minDim /= 2;
                destW /= 2;
                destH /= 2;
                scaleFactor *= 2;
            }
            if (scaleFactor > 1)
                bmp = BitmapUtils.resizeTo(
                    ctx,
                    bmp,
                    destW,
                    destH,
                    false
                );

            return bmp;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Decodes a file at reduced size for a thumbnail.
     *
     * Long images are decoded from a region with a 1:2 or 2:1 ratio; if that fails the whole
     * image is decoded with a sample size. Other files and failed decodes go through
     * {@link BitmapDecoder}.
     *
     * @return bitmap or null on failure
     */
    static public Bitmap decodeImage(
        Context ctx,
        String fullPath
    ) {
        try {
            Bitmap bmp = null;

            final var fType = FileType.fromPath(fullPath);
            final var fItem = new StorageEntry(ctx, fullPath);
            if (!fItem.exists()) return null;

            // Only IMAGE files take the region and sample-size path. Every other type is decoded
            // by BitmapDecoder alone.
            if (fType != FileType.IMAGE) return BitmapDecoder.decode(ctx, fullPath, true, 0);

            // Get image size for inSampleSize calculation
            var bounds = BitmapUtils.getImageSize(ctx, fullPath);
            if (bounds == null) return null;

            // Setup bitmap options with sample size
            var myOptions = new BitmapFactory.Options();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                OptionsCompat.apply(myOptions, BitmapConfigs.preferred());

            final var decodeOutW = 576;
            final var decodeOutH = 768;

            var inSample = 1;
            var sampleW = bounds.x;
            var sampleH = bounds.y;
            // The sample size doubles only while both sides are still above 576x768. For example,
            // 4000x3000 stops at 4 (1000x750), because 750 is no longer above 768.
            while (bounds.x / inSample > decodeOutW && bounds.y / inSample > decodeOutH) {
                inSample *= 2;
                sampleW /= 2;
                sampleH /= 2;
            }
            myOptions.outWidth = sampleW;
            myOptions.outHeight = sampleH;
            myOptions.inJustDecodeBounds = false;
            myOptions.inSampleSize = inSample;

            final var orientSize = BitmapUtils.getOrientation(bounds);
            if (orientSize != BitmapUtils.Orientation.NONE)
                try (var fis = new FileInputStream(fullPath);
                     var bis = new BufferedInputStream(fis)) {
                    final var decoder =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? BitmapRegionDecoder.newInstance(bis)
                            : BitmapRegionDecoder.newInstance(bis, false);

                    // Region to decode
                    int left, top, right, bottom;
                    if (orientSize == BitmapUtils.Orientation.VERT) {
                        // Top region, twice as tall as wide
                        left = 0;
                        top = 0;
                        right = bounds.x;
                        // For a vertical image this is the top square, doubled in height. For
                        // example, a 1000x5000 image gives the region 0,0-1000,2000, which
                        // inSampleSize 2 decodes as 500x1000.
                        bottom = bounds.x * 2;
                    } else {
                        // Left region, twice as wide as tall
                        left = 0;
                        top = 0;
                        right = bounds.y * 2;
                        bottom = bounds.y;
                    }

                    var rect = new Rect(left, top, right, bottom);
                    // Any exception from opening, region setup or decodeRegion leaves bmp null, so
                    // the whole-image decode below takes over.
                    try {
                        bmp = decoder.decodeRegion(rect, myOptions);
                    } finally {
                        decoder.recycle();
                    }
                } catch (final Exception ignored) {
                }

            if (bmp == null) {
                // Decode the whole image with a sample size
                int destW = bounds.x;
                int destH = bounds.y;
                var scaleFactor = 1;
                // Unlike the region loop, this one continues while either side is too large. For
                // example, 4000x3000 goes on to 8 (500x375) instead of stopping at 4.
                while (bounds.x / scaleFactor > decodeOutW || bounds.y / scaleFactor > decodeOutH) {
                    scaleFactor *= 2;
                    destW /= 2;
                    destH /= 2;
                }
                myOptions.outWidth = destW;
                myOptions.outHeight = destH;
                // Load bitmap
                myOptions.inJustDecodeBounds = false;
                myOptions.inSampleSize = scaleFactor;

                // The stream has a 160 KiB buffer.
                try (
                    var tmpFis = FileUtils.openInputStream(ctx, fullPath);
                    var bis = new BufferedInputStream(tmpFis, 163_840)
                ) {
                    bmp = BitmapFactory.decodeStream(bis, null, myOptions);
                } catch (final Exception ignored) {
                }
            }

            // This is the last fallback. Failed region and sample decodes both end here.
            if (bmp == null) bmp = BitmapDecoder.decode(
                ctx,
                fullPath,
                true,
                0
            );

            if (bmp == null) return null;

            return bmp;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Exceptions are swallowed, so the caller gets no signal when deletion fails.
     */
    static public void deleteFile(Context context, String filePath) {
        try {
            FileUtils.deleteDocument(context, filePath);
        } catch (Exception ignored) {
        }
    }

    /** Scans a plain file-system folder, starting at depth 0. */
    static private String findInFolder(
        Context ctx,
        AttributeMap itemFiles,
        String path
    ) {
        return scanFolder(
            ctx,
            itemFiles,
            0,
            path
        );
    }

    /**
     * Returns the path of the first file found in the folder, in the app's sort order.
     *
     * @return file path or ""
     */
    static public String findFirstFile(Context ctx, String filePath) {
        try {
            var parseFile = FileRecord.parse(filePath);
            if (parseFile == null) return "";

            var folderFiles = new AttributeMap();

            final var resolvedParent = StorageHelper.resolvePath(ctx, parseFile.getFileName());
            // The Storage Access Framework scan runs only for media-rw paths. The plain scan runs
            // for every other path and also when the tree scan collected nothing.
            if (StorageHelper.isMediaRwPath(resolvedParent)) {
                findInTree(ctx, folderFiles, resolvedParent);
            }
            if (folderFiles.isEmpty()) {
                findInFolder(ctx, folderFiles, resolvedParent);
            }
            if (folderFiles.isEmpty()) return "";

            List<FileRecord> folderItems = new ArrayList<>();
            // Values that FileRecord cannot parse are dropped.
            for (var f = 0; f < folderFiles.size(); f++) {
                var fItem = FileRecord.parse(folderFiles.valueAt(f));
                if (fItem != null) folderItems.add(fItem);
            }
            if (folderItems.isEmpty()) return "";

            var sortOrder = SortOrder.NAME;
            boolean doDesc = false;
            var sortSaved = MyApp.instance.getIconSort();
            // Only NAME_DESC and DATE_DESC sort descending. DATE_ASC sorts ascending by modify
            // date, and every other saved type sorts ascending by name.
            switch (sortSaved) {
                case NAME_DESC -> {
                    sortOrder = SortOrder.NAME;
                    doDesc = true;
                }
                case DATE_ASC -> sortOrder = SortOrder.MODIFY_DATE;
                case DATE_DESC -> {
                    sortOrder = SortOrder.MODIFY_DATE;
                    doDesc = true;
                }
                default -> sortOrder = SortOrder.NAME;
            }
            final var sorter = new FileSorter(sortOrder, true);
            sorter.sortItems(folderItems, doDesc);

            // The result comes from this sort of all collected entries. The entry the scan itself
            // returns is not used here.
            var item = folderItems.get(0);
            return item.getFileName();
        } catch (Exception ex) {
            return "";
        }
    }

    /** File type of a name, or NONE when thumbnails for that type are switched off. */
    static public FileType resolveFileType(String filename) {
        try {
            // Get Type
            var datatype = FileType.fromFileName(filename);
            // Check if a thumbnail is wanted for this type
            switch (datatype) {
                case ZIP:
                    // ZIP sets NONE and breaks instead of returning, which has the same result.
                    if (! MyApp.instance.isZipThumbEnabled()) datatype = FileType.NONE;
                    break;
                case EPUB:
                    if (! MyApp.instance.isEpubThumbnailEnabled()) return FileType.NONE;
                    break;
                case PDF:
                    if (! MyApp.instance.isPdfThumbEnabled()) return FileType.NONE;
                    break;
                case IMAGE:
                    if (! MyApp.instance.isThumbImageEnabled()) return FileType.NONE;
                    break;
                default:
                    if (! MyApp.instance.isTextThumbEnabled()) return FileType.NONE;
                    break;
            }
            return datatype;
        } catch (Exception ignored) {
        }
        // Any exception, for example when the settings cannot be read, gives NONE, just as if
        // thumbnails for the type were switched off.
        return FileType.NONE;
    }

    static public boolean hasThumb(
        Context ctx,
        String path,
        boolean isVirtual
    ) {
        try {
            var itemPath = ThumbnailCache.create(ctx)
                .forFile(path)
                .setTemporary(isVirtual)
                .buildThumbPath(true);

            // The builder is asked to check existence, so this is true only when the thumbnail
            // file is present.
            return ! itemPath.isEmpty();
        } catch (Exception ignored) {
        }
        return false;
    }

    /** Scans a Storage Access Framework folder, starting at depth 0. */
    static private String findInTree(
        Context ctx,
        AttributeMap folderFiles,
        String path
    ) {
        return scanTree(
            ctx,
            folderFiles,
            0,
            path
        );
    }

    // ===================================================================
    // Static thumb helpers
    // ===================================================================

    /**
     * Save a bitmap as thumbnail file after ratio adjustment and resize.
     * Without {@code overwrite} an existing file is only touched.
     *
     * @param ctx       android context
     * @param thumbPath destination thumbnail path
     * @param bitmap    source bitmap
     * @param overwrite replace an existing file
     * @return true if saved successfully
     */
    static public boolean saveBitmap(
        Context ctx,
        String thumbPath,
        Bitmap bitmap,
        boolean overwrite
    ) {
        if (bitmap == null) return false;

        try {
            if (!overwrite) {
                var file = new StorageEntry(ctx, thumbPath);
                if (file.exists()) {
                    FileUtils.touchFile(ctx, thumbPath);
                    // False here means "not written", not only "failed". An existing file is
                    // touched and left unchanged.
                    return false;
                }
            }

            // Adjust Ratio
            var bitmapFinal = adjustRatio(ctx, bitmap, false);
            // With isDutch false, adjustRatio gives null only on failure or for a bitmap of 2
            // pixels or less on a side. In that case the original bitmap is saved unchanged.
            if (bitmapFinal == null) bitmapFinal = bitmap;

            // Save the bitmap to the thumbnail file
            return BitmapUtils.saveBitmap(ctx, thumbPath, bitmapFinal, overwrite);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Ensure the folder thumbnail of an item exists.
     * Priority:
     * 1. Copy the item's own thumbnail if it exists
     * 2. Decode the item and save the bitmap as folder thumbnail
     *
     * @return true if the folder thumbnail was created
     */
    static public boolean ensureThumb(
        Context ctx,
        FileRecord parseFile
    ) {
        // Only files pass this check (a file's folder gets the thumbnail). setTemporary(! isFile())
        // below therefore always receives false, which overrides the isVirtual flag set by
        // forItem, so the cover path is the folder thumbnail of the parent.
        if (parseFile == null || !parseFile.isFile()) return false;

        try {
            var coverPath = ThumbnailCache.create(ctx)
                .forItem(parseFile)
                .setTemporary(! parseFile.isFile())
                .getFolderThumbPath();

            final var itemPath = ThumbnailCache.create(ctx)
                .forItem(parseFile)
                .setTemporary(! parseFile.isFile())
                .getThumbPathUnchecked();

            // Item thumbnail exists - copy it
            if (FileUtils.exists(ctx, itemPath))
                return FileUtils.copyFileContent(ctx, coverPath, itemPath, true);

            String filePath = StorageHelper.resolvePath(ctx, parseFile.getFileName());
            // Files that cannot be decoded get no cover.
            if (!FileType.isDecodable(filePath)) return false;

            Bitmap bmpCover = BitmapDecoder.decode(ctx, filePath, true, 0);
            if (bmpCover == null) return false;

            // The decoded bitmap is saved without the ratio adjustment that saveBitmap in this
            // class applies.
            return BitmapUtils.saveBitmap(ctx, coverPath, bmpCover, true);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Set the source path for thumbnail operations */
    public ThumbnailCache setPath(String p) {
        // The path is resolved and any trailing slash is trimmed, so "/a/b/" and "/a/b" give the
        // same thumbnail name.
        path = AppUtils.trimTrailingSlash(StorageHelper.resolvePath(context, p));
        return this;
    }

    /** Set temporary flag */
    public ThumbnailCache setTemporary(boolean temp) {
        temporary = temp;
        return this;
    }

    /** Set noCache flag — existing thumbnails are not reused, and must be created. */
    public ThumbnailCache setNoCache(boolean noCache) {
        this.noCache = noCache;
        return this;
    }

    /**
     * Decodes a file at reduced size for a thumbnail, like {@link #decodeImage}.
     *
     * @return bitmap or null on failure
     */
    public Bitmap decodeFile(String fullPath) {
        try {
            Bitmap bmp = null;

            final var fType = FileType.fromPath(fullPath);
            final var fItem = new StorageEntry(context, fullPath);
            if (!fItem.exists()) return null;

            // Same steps as decodeImage, using this instance's context.
            if (fType != FileType.IMAGE) return BitmapDecoder.decode(context, fullPath, true, 0);

            // Get image size for inSampleSize calculation
            var bounds = BitmapUtils.getImageSize(context, fullPath);
            if (bounds == null) return null;

            // Setup bitmap options with sample size
            var myOptions = new BitmapFactory.Options();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                OptionsCompat.apply(myOptions, BitmapConfigs.preferred());

            final var decodeOutW = 576;
            final var decodeOutH = 768;

            var inSample = 1;
            var sampleW = bounds.x;
            var sampleH = bounds.y;
            while (bounds.x / inSample > decodeOutW && bounds.y / inSample > decodeOutH) {
                inSample *= 2;
                sampleW /= 2;
                sampleH /= 2;
            }
            myOptions.outWidth = sampleW;
            myOptions.outHeight = sampleH;
            myOptions.inJustDecodeBounds = false;
            myOptions.inSampleSize = inSample;

            final var orientSize = BitmapUtils.getOrientation(bounds);
            if (orientSize != BitmapUtils.Orientation.NONE)
                try (var fis = new FileInputStream(fullPath);
                     var bis = new BufferedInputStream(fis)) {
                    final var decoder =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? BitmapRegionDecoder.newInstance(bis)
                            : BitmapRegionDecoder.newInstance(bis, false);

                    // Region to decode
                    int left, top, right, bottom;
                    if (orientSize == BitmapUtils.Orientation.VERT) {
                        // Top region, twice as tall as wide
                        left = 0;
                        top = 0;
                        right = bounds.x;
                        bottom = bounds.x * 2;
                    } else {
                        // Left region, twice as wide as tall
                        left = 0;
                        top = 0;
                        right = bounds.y * 2;
                        bottom = bounds.y;
                    }

                    var rect = new Rect(left, top, right, bottom);
                    try {
                        bmp = decoder.decodeRegion(rect, myOptions);
                    } finally {
                        decoder.recycle();
                    }
                } catch (final Exception ignored) {
                }

            if (bmp == null) {
                // Decode the whole image with a sample size
                int destW = bounds.x;
                int destH = bounds.y;
                var scaleFactor = 1;
                while (bounds.x / scaleFactor > decodeOutW || bounds.y / scaleFactor > decodeOutH) {
                    scaleFactor *= 2;
                    destW /= 2;
                    destH /= 2;
                }
                myOptions.outWidth = destW;
                myOptions.outHeight = destH;
                // Load bitmap
                myOptions.inJustDecodeBounds = false;
                myOptions.inSampleSize = scaleFactor;

                try (
                    var tmpFis = FileUtils.openInputStream(context, fullPath);
                    var bis = new BufferedInputStream(tmpFis, 163_840)
                ) {
                    bmp = BitmapFactory.decodeStream(bis, null, myOptions);
                } catch (final Exception ignored) {
                }
            }

            if (bmp == null) bmp = BitmapDecoder.decode(
                context,
                fullPath,
                true,
                0
            );

            if (bmp == null) return null;

            return bmp;
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Create thumbnail for a file, including the folder thumbnail */
    public boolean createThumb(String filePath) {
        return createThumbIfNeeded(filePath, true);
    }

    /**
     * Create thumbnail for a file
     *
     * @param filePath source file
     * @return true if thumbnail was created or already exists
     */
    public boolean createThumbIfNeeded(
        String filePath,
        boolean overwrite
    ) {
        try {
            Bitmap bitmap = null;

            // Handle app file
            if (FileType.isApk(filePath)) {
                // APK files skip the public-path and extension checks. They are saved through
                // saveThumb, so the instance path must already be set.
                var ico = AppUtils.getApkIcon(ContextUtils.getCurrentAppContext(), filePath);
                if (ico == null) return false;
                bitmap = BitmapUtils.toBitmap(ContextUtils.getCurrentAppContext(), ico, -12303292);
                if (bitmap == null) return false;

                return saveThumb(bitmap, overwrite);
            }

            // This checks the instance path set by setPath, forFile or forItem, not filePath.
            // Without a prior call, path is "".
            if (!StorageHelper.isPublicPath(context, path)) return false;

            // Check if file is a supported image format
            var imageXts = FileExtensions.getImageAllExtensions();
            if (!AppUtils.matchesExtension(filePath, imageXts)) return false;

            bitmap = decodeFile(filePath);
            if (bitmap == null) return false;

            return saveThumb(bitmap, overwrite);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Save a bitmap as thumbnail with ratio adjustment and resize applied.
     *
     * For non-temporary paths with {@code overwrite} set, the folder thumbnail is saved first.
     * The item thumbnail is only saved for public paths.
     */
    public boolean saveThumb(
        Bitmap bmp,
        boolean overwrite
    ) {
        if (bmp == null) return false;

        try {
            // The folder thumbnail is handled before the item thumbnail, and only when overwrite
            // is set and the item is not temporary. If it already exists and noCache is off, it is
            // kept as it is.
            if (!this.isTemporary() && overwrite) {
                final var pFolder = getFolderThumbPath();
                if (!pFolder.isEmpty()) {
                    if (!isNoCache() && FileUtils.exists(context, pFolder)) // already exists in cache
                    {
                        // For a non-public path, an existing or freshly saved folder thumbnail
                        // counts as success, and the item thumbnail is never written. A failed
                        // save falls through to the public-path check below and returns false.
                        if (!StorageHelper.isPublicPath(context, path)) return true;
                    } else {
                        // The folder thumbnail is written through saveBitmap, so it gets the same
                        // ratio adjustment as the item thumbnail.
                        if (saveBitmap(
                            context,
                            pFolder,
                            bmp,
                            true
                        )) {
                            FileUtils.touchFile(context, pFolder);
                            if (!StorageHelper.isPublicPath(context, path)) return true;
                        }
                    }
                }
            }

            // An item thumbnail is only written for public paths; every other path ends here
            // unless the folder branch above already returned.
            if (! StorageHelper.isPublicPath(context, path)) return false;

            // Normal path - save to cache
            var cPath = getThumbPathUnchecked();
            if (cPath.isEmpty()) return false;

            // Check if file already exists
            if (!isNoCache() && FileUtils.exists(context, cPath)) return true;

            // Create the Thumb & Save it
            if (saveBitmap(context, cPath, bmp, true)) {
                FileUtils.touchFile(context, cPath);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /** Thumbnail path, or "" if the file does not exist */
    public String getThumbFilePath() {
        return buildThumbPath(true);
    }

    /** Thumbnail path without checking that the file exists */
    public String getThumbPathUnchecked() {
        return buildThumbPath(false);
    }

    public String buildThumbPath(boolean checkExists) {
        // An empty path yields "". The same happens when forItem received null on a fresh
        // instance.
        if (path == null || path.isEmpty()) return "";

        try {
            var thumbPath = path;
            // Temporary items hash "<path>/_temp_" with the ".ez.thumb_folder" suffix.
            // buildFolderThumbPath builds the same name for a temporary path, so a temporary
            // item's own thumbnail and its folder thumbnail are one file, and writing either
            // replaces the other.
            var virtualPrefix = this.isTemporary() ? AppUtils.withTrailingSlash(thumbPath) +
                "_temp_" : "";

            // Lowercasing before hashing makes paths that differ only in letter case share one
            // thumbnail file. Changing the case rule or the hash input leaves every existing cache
            // entry unreachable.
            thumbPath = thumbPath.toLowerCase();
            virtualPrefix = virtualPrefix.toLowerCase();

            final var iconDir = ThumbCache.getDirForType(context, Protocol.ICON, false);
            var thumbName = AppUtils.hashString(thumbPath) + ".ez.thumb" + extension;

            // Temporary items use a folder-style thumbnail name
            if (! virtualPrefix.isEmpty())
                thumbName = AppUtils.hashString(
                    AppUtils.trimTrailingSlash(virtualPrefix)
                ) +
                    ".ez.thumb_folder" +
                    extension;

            var fullPath = AppUtils.joinPath(iconDir, thumbName);
            fullPath = ThumbCache.getCachedPath(context, fullPath);

            // With checkExists set, "" covers an empty path, a failure and a missing file alike.
            if (checkExists && !FileUtils.exists(context, fullPath)) return "";

            return fullPath;
        } catch (Exception ignored) {
        }
        return "";
    }

    /** Folder thumbnail path without checking that the file exists */
    public String getFolderThumbPath() {
        return buildFolderThumbPath(false);
    }

    /**
     * Build the folder thumbnail path: of the path itself when temporary, else of its parent.
     */
    public String buildFolderThumbPath(boolean checkExists) {
        if (path == null || path.isEmpty()) return "";

        try {
            var thumbPath = path;
            // A non-temporary path uses its parent folder, so every file in one folder maps to the
            // same folder thumbnail. For example, "/a/b/c.jpg" and "/a/b/d.png" both hash
            // "/a/b/_temp_".
            var fullPath = this.isTemporary()
                ? AppUtils.withTrailingSlash(thumbPath) + "_temp_"
                : AppUtils.withTrailingSlash(AppUtils.getParentPath(AppUtils.trimTrailingSlash(thumbPath))) +
                    "_temp_";

            fullPath = fullPath.toLowerCase();

            final var iconDir = ThumbCache.getDirForType(context, Protocol.ICON, false);
            fullPath = AppUtils.hashString(AppUtils.trimTrailingSlash(fullPath)) +
                ".ez.thumb_folder" +
                extension;
            fullPath = AppUtils.joinPath(iconDir, fullPath);
            fullPath = ThumbCache.getCachedPath(context, fullPath);

            if (checkExists && !FileUtils.exists(context, fullPath)) return "";

            return fullPath;
        } catch (Exception ignored) {
        }
        return "";
    }

    public boolean isTemporary() {
        return temporary;
    }

    public boolean isNoCache() {
        return noCache;
    }

    /** Set path from a plain file-system path string. */
    public ThumbnailCache forFile(String filePath) {
        return forItem(FileRecord.parse(filePath));
    }

    /** Set path from a FileRecord. */
    public ThumbnailCache forItem(FileRecord parseFile) {
        // A null record leaves the current path and temporary flag unchanged.
        if (parseFile == null) return this;
        setPath(parseFile.getFileName());
        setTemporary(parseFile.isVirtual());
        return this;
    }

    /** A folder's thumbnails are named from its own path (see temporary). */
    public ThumbnailCache setDirectory(boolean directory) {
        return setTemporary(directory);
    }

    /** The item thumbnail's path, whether or not the file exists yet. */
    public String getThumbPath() {
        return getThumbPathUnchecked();
    }

    /** The folder thumbnail the item's path maps to. */
    public String getCachePath() {
        return getFolderThumbPath();
    }


    /** Deletes the thumbnail kept for the file at path. */
    public static void remove(Context ctx, String path) {
        String thumb = create(ctx).forFile(path).buildThumbPath(false);
        if (!thumb.isEmpty()) FileUtils.deleteFile(ctx, thumb);
    }

    /** The item's thumbnail file, "" when none has been made. */
    public String getCachedPath() {
        return getThumbFilePath();
    }

    public boolean save(Bitmap bitmap, boolean overwrite) {
        return saveThumb(bitmap, overwrite);
    }
}

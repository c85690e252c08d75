/*
 * Wraps one storage path as either an Android DocumentFile or a plain java.io.File and offers the
 * same file operations for both. The constructor decides once. Paths that StorageHelper treats as
 * media-rw paths are looked up as a tree document, then as a single document; any other path, or a
 * lookup that finds nothing, becomes a File. Each method then branches on document first and file
 * second, and for documents maps URIs back to paths through StorageHelper. Child entries from
 * listFiles and deleteAll are new StorageEntry objects, so each child makes the same choice again.
 */
package app.files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.DosFileAttributeView;

import app.config.AppUtils;
import app.config.StorageHelper;

public class StorageEntry
{
    public Context context;
    public File file;
    public DocumentFile document;
    /**
     * Mirrors document != null and is set at the end of the constructor.
     */
    public boolean useDocument = false;
    /**
     * True for tree URIs and false only when the single-document fallback was used. mkdirs passes
     * it to createDirectories, which then works from the parent path.
     */
    public boolean usesTreeUri;
    /**
     * The URI the document was built from. getUri returns it, and isDirectory and mkdirs query it.
     */
    public Uri documentUri;

    /**
     * Asks FileUtils.getShareUri for a tree URI first and wraps it as a tree document; only when
     * that gives no document does it try a single-document URI. When both fail, the entry falls
     * back to a File on the same path.
     */
    public StorageEntry( Context context, String path)
    {
        this.context = context;
        this.documentUri = null;
        this.document = null;
        this.file = null;
        this.usesTreeUri = true;
        // isStorageApiAvailable returns true, so the choice rests on isMediaRwPath alone.
        if (isStorageApiAvailable() && StorageHelper.isMediaRwPath(path)) {
            documentUri = FileUtils.getShareUri(context, path, true);
            if (documentUri != null) {
                document = DocumentFile.fromTreeUri( context, documentUri);
            }

            if (document == null) {
                documentUri = FileUtils.getShareUri(context, path, false);
                if (documentUri != null) {
                    document = DocumentFile.fromSingleUri( context, documentUri);
                    usesTreeUri = false;
                }
            }
        }

        if( document != null )
            useDocument = true;
        else {
            useDocument = false;
            file = new File(path);
        }
    }

    public StorageEntry(Context context, String path, String name) {
        this(context, AppUtils.joinPath(path, name));
    }

    public StorageEntry(Context context, StorageEntry file, String name) {
        this(context, AppUtils.joinPath(file.getAbsolutePath(), name));
    }

    public static boolean isStorageApiAvailable()
    {
        return true;
    }

    public boolean delete()
    {
        // Uses the context given to the constructor.
        return delete( context);
    }

    /** Deletes the entry and, for a folder, everything in it. */
    public boolean deleteAll(Context context)
    {
        // Only File-backed folders are walked. Each child is deleted first, depth-first, because
        // File.delete fails on a non-empty folder. Listing errors are ignored, and the final
        // delete's result is returned, so a leftover child makes it false.
        try {
            if (document == null && file != null && file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) new StorageEntry(context, child.getPath()).deleteAll(context);
                }
            }
        } catch (Exception e) {
        }
        return delete(context);
    }

    public boolean deleteDocument(Context context, DocumentFile documentFile)
    {
        // Null input or an exception from DocumentFile.delete gives false.
        if (documentFile == null) return false;

        try {
            return documentFile.delete();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean delete( Context context)
    {
        // A File that no longer exists counts as deleted. The file is made writable first so a
        // read-only flag does not block deletion, and success is also judged by the file being
        // gone afterwards. Any exception gives false.
        try {
            if (document != null)
                return document.delete();
            if (file != null) {

                if (!file.exists()) return true;
                try {
                    file.setWritable(true);
                } catch (Exception e) {
                }
                boolean res = file.delete();
                if (res || !file.exists()) return true;
                // Only on Android 9 (P) does a failed File delete retry through the DocumentFile
                // that FileUtils.getDocumentFileOrFile finds. A file is retried once; a folder is
                // retried first with the folder flag and then with the file flag.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                    boolean isFile = file.isFile();
                    if( isFile) {
                        // retry through the document provider
                        DocumentFile documentFile = FileUtils.getDocumentFileOrFile( context, file.getAbsolutePath(), isFile, true);
                        if (documentFile != null) {
                            res = deleteDocument(context, documentFile);
                            if (res) {
                                return true;
                            }
                        }
                    }
                    if( !isFile) {
                        // retry through the document provider
                        {
                            DocumentFile documentFile = FileUtils.getDocumentFileOrFile( context, file.getAbsolutePath(), isFile, true);
                            if (documentFile != null) {
                                res = deleteDocument(context, documentFile);
                                if (res) {
                                    return true;
                                }
                            }
                        }
                        // retry, looking the entry up as a file
                        {
                            DocumentFile documentFile = FileUtils.getDocumentFileOrFile( context, file.getAbsolutePath(), true, true);
                            if( documentFile != null ) {
                                res = deleteDocument(context, documentFile);
                                if (res)
                                    return true;
                            }
                        }
                    }
                }
                return res;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean exists()
    {
        if( document != null )
            return document.exists();
        else if( file != null )
            return file.exists();

        return false;
    }

    public String getAbsolutePath()
    {
        // For documents, StorageHelper rebuilds the path from the document's URI; the result is ''
        // when neither backing is set.
        if( document != null)
            return StorageHelper.getMediaRwPathOf(context, document.getUri());
        else if( file != null)
            return file.getAbsolutePath();

        return "";
    }

    public String getName()
    {
        if( document != null)
            return document.getName();
        else if( file != null)
            return file.getName();

        return "";
    }

    /** Has the media scanner index this file or the files directly in this folder. */
    public void scan()
    {
        // Needs the File form, so document-backed entries, whose file is null, return here.
        // Subfolders are not descended into, and a folder is not passed itself. No MIME types or
        // callback are given, and nothing is sent when no paths were collected.
        if (context == null || file == null) return;
        java.util.List<String> paths = new java.util.ArrayList<>();
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isFile()) paths.add(child.getPath());
                }
            }
        } else {
            paths.add(file.getPath());
        }
        if (!paths.isEmpty())
            android.media.MediaScannerConnection.scanFile(context, paths.toArray(new String[0]), null, null);
    }

    public String getPath()
    {
        // Unlike getAbsolutePath, a File-backed entry returns File.getPath, which keeps the path
        // as it was given, relative or not.
        String path = "";
        if( document != null ) {
            return getAbsolutePath();
        }
        else if( file != null)
            return file.getPath();

        return path;
    }

    public Uri getUri() {
        if( document != null && documentUri != null)
            return documentUri;
        else if( file != null)
            return Uri.fromFile(file);
        return null;
    }

    public boolean isDirectory()
    {
        // For documents, it queries the document id of documentUri, builds a document URI under
        // the tree for the entry's media-rw path, and asks that DocumentFile. An empty cursor, a
        // null DocumentFile or any exception gives false. The try-with-resources closes the cursor
        // on every path.
        if( isStorageApiAvailable() && document != null)
        {
            try {
                Uri treeUri = documentUri;
                if( treeUri != null ) {
                    try(Cursor cursor = context.getContentResolver().query(treeUri,
                            new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID},
                            null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            String path = StorageHelper.getMediaRwPath(context, treeUri);
                            Uri uri = DocumentsContract.buildDocumentUriUsingTree(FileUtils.getTreeUri(context, path), cursor.getString(0));
                            DocumentFile docFile = DocumentFile.isDocumentUri( context, uri) ? DocumentFile.fromTreeUri(context, uri) : DocumentFile.fromSingleUri(context, uri);
                            if (docFile != null)
                                return docFile.isDirectory();
                        }
                        return false;
                    } catch (Exception e) {}
                }
            } catch (Exception e) {}
            return false;
        }
        else if( file != null)
            return file.isDirectory();

        return false;
    }

    public boolean isFile()
    {
        // For documents, anything isDirectory does not confirm as a folder counts as a file,
        // including an entry whose lookup failed.
        if( document != null)
            return !isDirectory();
        else if( file != null)
            return file.isFile();

        return false;
    }

    public long lastModified()
    {
        if( document != null)
            return document.lastModified();
        else if( file != null)
            return file.lastModified();

        return 0;
    }

    public long length()
    {
        if( document != null)
            return document.length();
        else if( file != null)
            return file.length();

        return 0;
    }

    public String[] list()
    {
        // Returns children as path strings: media-rw paths for documents, and bare names from
        // File.list for files. The result is null when the listing fails or neither backing is
        // set.
        if( document != null)
        {
            DocumentFile[] documentFiles = document.listFiles();
            if( documentFiles != null) {
                String[] files = new String[documentFiles.length];
                for (int i = 0; i < documentFiles.length; i++)
                    files[i] = StorageHelper.getMediaRwPathOf( context, documentFiles[i].getUri());
                return files;
            }
        }
        else if( file != null)
        {
            return file.list();
        }

        return null;
    }

    public StorageEntry[] listFiles()
    {
        // Each child becomes a new StorageEntry, so it redoes the tree/single URI lookup in its
        // own constructor. The result is null when the listing fails.
        if( document != null) {
            DocumentFile[] documentFiles = document.listFiles();
            if( documentFiles != null)
            {
                StorageEntry[] files = new StorageEntry[documentFiles.length];
                for (int i = 0; i < documentFiles.length; i++) {
                    files[i] = new StorageEntry( context, StorageHelper.getMediaRwPathOf( context, documentFiles[i].getUri()));
                }
                return files;
            }
        }
        else if( file != null)
        {
            File[] files = file.listFiles();
            if (files != null) {
                StorageEntry[] entryFiles = new StorageEntry[files.length];
                for (int i = 0; i < files.length; i++)
                    entryFiles[i] = new StorageEntry( context, files[i].getAbsolutePath());
                return entryFiles;
            }
        }

        return null;
    }

    public boolean mkdirs()
    {
        // Document entries go through createDirectories with the media-rw path of documentUri. For
        // files, success is judged by isDirectory afterwards, so an existing folder counts as
        // created. Exceptions give false.
        try {
            if (document != null) {
                String path = StorageHelper.getMediaRwPath(context, documentUri);
                boolean res = createDirectories(document, path, usesTreeUri);
                return res;
            }
            else if( file != null)
            {
                file.mkdir();
                file.mkdirs();
                return file.isDirectory();
            }
        } catch (Exception e) {}

        return false;
    }

    public boolean createDirectories(DocumentFile rn, String path, boolean isTreeUri) {
        // Builds the folder chain from the storage root down, one relative-path segment at a time;
        // rn is only checked for null. Example: root '/r' and relative path 'a/b' create 'a' in
        // '/r', then 'b' in '/r/a'. Returns false when the root or relative path is empty, on an
        // exception, or after a segment whose parent DocumentFile is not found.
        try {
            if (rn == null) return false;
            if (isTreeUri)
                path = AppUtils.trimTrailingSlash( AppUtils.getParentPath(path));
            String pathRoot = StorageHelper.getStorageRootFor(context, path);
            String relativePath = AppUtils.trimTrailingSlash(StorageHelper.getRelativePath(context, path));
            boolean bSuccess = true;
            if( pathRoot!=null && !pathRoot.isEmpty() && relativePath != null && !relativePath.isEmpty() ) {
                String[] pathNames = relativePath.split("/");

                // create each missing path segment below the storage root
                for (String relativePathEntry : pathNames) {
                    // An empty segment ends the walk, so 'a//b' only reaches 'a'.
                    if( relativePathEntry.isEmpty() ) break;
                    if (relativePathEntry.equals("/")) break;
                    DocumentFile rn1 = FileUtils.getDocumentFile( context, pathRoot, false);
                    if (rn1 == null) {
                        bSuccess = false;
                        break;
                    }
                    // A failing createDirectory is ignored and the walk moves on, so the result
                    // does not report it.
                    try {
                        rn1.createDirectory(relativePathEntry);
                    } catch (Exception er) {
                    }
                    pathRoot = AppUtils.joinPath( pathRoot, relativePathEntry);
                }
                return bSuccess;
            }
        } catch (Exception e) {}
        return false;
    }

    public boolean renameTo(StorageEntry entry) {
        return renameToInContext(context, entry);
    }

    public boolean renameToInContext(Context context, StorageEntry entry) {
        try {
            // A document is renamed in place to the last name segment of the target's path
            // (trailing slash trimmed), so the target's folder is not used. A File is moved with
            // File.renameTo to the target's file.
            if (document != null) {
                String path = entry.getAbsolutePath();
                path = AppUtils.getFileName( AppUtils.trimTrailingSlash( path));
                return document.renameTo(path);
            } else if (file != null) {
                return file.renameTo(entry.file);
            }
        } catch (Exception e) {}
        return false;
    }

    public boolean setLastModified(long lastModified) {
        // Always false for documents.
        if (document != null)
            return false;
        else if (file != null)
            return file.setLastModified(lastModified);

        return false;
    }

    public boolean setWritable(boolean writable) {
        // For documents on Android 8.0 (O) and up, it tries the DOS read-only attribute on the
        // path from toPath and ignores failures. For files, it returns File.setWritable's result.
        if (document != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    DosFileAttributeView attr = Files.getFileAttributeView(toPath(), DosFileAttributeView.class);
                    attr.setReadOnly(!writable);
                }
            } catch (Exception e) {
            }
        } else if (file != null)
            return file.setWritable(writable);
        return false;
    }

    public Path toPath() {
        // Needs Android 8.0 (O) for java.nio. Documents map to a File on their media-rw path. The
        // result is null below O or with neither backing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (document != null && documentUri != null) {
                String path = getAbsolutePath();
                return new File(path).toPath();
            } else if (file != null)
                return file.toPath();
        }
        return null;
    }


    /** The size in bytes: a file's length, a folder's files added up (all levels). */
    public long getTotalSize() {
        // Recurses through listFiles, so each level builds new child entries. A folder whose
        // listing fails adds 0.
        if (!isDirectory()) return length();
        long total = 0;
        StorageEntry[] children = listFiles();
        if (children != null) for (StorageEntry child : children) total += child.getTotalSize();
        return total;
    }

    /** The entry's path (its key in the lists). */
    @Override
    public String toString() {
        return getPath();
    }

    /** The name the entry is shown under: its file name without the extension. */
    public String getTitle() {
        String name = getName();
        if (name == null) return "";
        // 'notes.v2.txt' gives 'notes.v2'. '.nomedia' keeps its full name, because dot > 0
        // excludes a leading dot.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Sets the last access time of a file on the device; false where it cannot be set. */
    public boolean setLastAccessed(long time) {
        // Only File-backed entries on Android 8.0 (O) and up are handled. Any exception from
        // setting the attribute gives false.
        if (file == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try {
            java.nio.file.Files.setAttribute(file.toPath(), "lastAccessTime", java.nio.file.attribute.FileTime.fromMillis(time));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

/*
 * Downloads a URL straight to a file path chosen by the caller instead of the shared temporary
 * file. downloadFile reuses the base class's signature check, client setup and request fields, and
 * records the target folder and file for onResponse, which runs later on an OkHttp thread. The
 * written file is kept after the download ends. The streaming loop reports to the listener as the
 * base class does and runs until the body ends.
 */
package download;

import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.config.AppUtils;

/**
 * Downloads a file to a local path, creating its folder, with progress callbacks.
 */
public class FolderDownloader extends AbstractDownloader {

    /**
     * Computed in downloadFile and read later by onResponse on the OkHttp thread.
     */
    private File directory;
    private File targetFile;

    public FolderDownloader() {}

    public FolderDownloader(String user, String password, boolean anonymous) {
        super(user, password, anonymous);
    }

    /**
     * Download a file from fileURL and save it at outputPath.
     * @param fileURL the source URL
     * @param outputPath the full file path where to save (including filename)
     * @param callback typed DownloadCallback or null
     * @return true if download started successfully
     */
    public boolean downloadFile(String fileURL, String outputPath, DownloadCallback callback) {
        // Set before the signature check so that a failure in initClient can still be reported.
        listener = callback;

        if (signatureChanged(fileURL)) {
            reset();
        }

        if (!initClient()) {
            if (listener != null) listener.onError("error");
            return false;
        }

        try {
            listener = callback;
            // Only the paths are recorded here; the folder is created when the response arrives.
            String targetFolder = AppUtils.getParentPath(outputPath);
            directory = new File(targetFolder);
            targetFile = new File(outputPath);

            request = new Request.Builder().url(fileURL).build();
            httpClient.newCall(request).enqueue(this);
            return true;
        }
        catch (Exception ex) {
            if (listener != null) listener.onError("error");
            return false;
        }
    }

    @Override
    public void onResponse(okhttp3.Call call, Response response) {
        try {
            // mkdirs also creates any missing parent folders.
            if (!directory.exists()) {
                directory.mkdirs();
            }
            // An existing file is deleted and recreated empty, so an earlier download at this path
            // is replaced even if this one later fails.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            try {
                targetFile.createNewFile();
            }
            catch (IOException ioex) {
                // A file that cannot be created ends the download with a generic error after the
                // response is closed.
                if (response.body() != null) response.close();
                if (listener != null) listener.onError("error");
                return;
            }

            if (response.body() == null) {
                try {
                    if (listener != null) listener.onError("error");
                }
                catch (Exception ex) {}
                return;
            }

            try (InputStream inputStream = response.body().byteStream();
                 FileOutputStream outputStream = new FileOutputStream(targetFile);
                 BufferedOutputStream bufferedOutStream = new BufferedOutputStream(outputStream)) {

                // OkHttp gives -1 when the server sends no length, and the listener receives that
                // value unchanged.
                long contentLength = response.body().contentLength();
                long bytesRead;
                long totalBytesRead = 0;
                byte[] buffer = new byte[16384]; // 16KB buffer

                if (listener != null)listener.onStart(0, contentLength);

                // Example: a 20000-byte body read with full buffers reports progress 16384, then
                // 20000, then onComplete with 20000.
                while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    totalBytesRead += bytesRead;
                    bufferedOutStream.write(buffer, 0, (int)bytesRead);
                    if (listener != null)listener.onProgress(totalBytesRead, contentLength);
                }
                bufferedOutStream.flush();

                if (listener != null)listener.onComplete(totalBytesRead, contentLength);
                if (listener != null)listener.onFinish();
            }
            catch (Exception ex) {
                if (listener != null) listener.onError("error");
            }
        }
        catch (Exception ex) {
            if (listener != null) listener.onError("error");
        }
    }
}

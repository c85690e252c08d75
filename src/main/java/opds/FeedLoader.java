package opds;

import android.content.Context;

import java.io.File;
import java.util.List;

import app.config.Protocol;
import app.files.FileUtils;
import app.text.TextBuffer;
import download.DownloadCallback;
import download.FolderDownloader;

/**
 * Loads one OPDS feed over HTTP (with the catalogue's login, Basic or Digest as the server asks)
 * and hands on its entries. The catalogue form uses it to check an address before saving it.
 */
public class FeedLoader {

    /** Result of loading a catalogue's first page: its ROOT entry, or why it failed. */
    public interface LoadListener {
        void onLoaded(FeedEntry root);

        void onError(String message);
    }

    /** Result of fetching a feed: its entries (ROOT first), or why it failed. */
    public abstract static class FeedHandler {
        public abstract void onFeed(List<FeedEntry> entries);

        public void onError(String message) {
        }
    }

    private DictionaryItem item = null;
    private FolderDownloader downloader = null;

    public void setItem(DictionaryItem item) {
        this.item = item;
    }

    /** Only OPDS catalogues are read; a page that is not a feed is an error. */
    public boolean load(Context context, Protocol type, String url, final LoadListener listener) {
        if (type != Protocol.OPDS || url == null || url.isEmpty()) {
            if (listener != null) listener.onError("");
            return false;
        }
        String user = item != null ? item.getUserName() : "";
        String password = item != null ? item.getPassword() : "";
        boolean anonymous = item == null || item.getAuthType();
        downloader = fetch(context, url, user, password, anonymous, "catalog", new FeedHandler() {
            @Override
            public void onFeed(List<FeedEntry> entries) {
                for (FeedEntry entry : entries) {
                    if (entry.type == EntryType.ROOT) {
                        if (listener != null) listener.onLoaded(entry);
                        return;
                    }
                }
                if (listener != null) listener.onError("");
            }

            @Override
            public void onError(String message) {
                if (listener != null) listener.onError(message);
            }
        });
        return downloader != null;
    }

    public void cancel() {
        if (downloader != null) downloader.cancel();
    }

    /**
     * Downloads url into a scratch file named by tag in the app's cache, parses it as a feed and
     * removes the file. A page that is not a feed reaches onError.
     */
    public static FolderDownloader fetch(final Context context, final String url, String user, String password, boolean anonymous,
                                         String tag, final FeedHandler handler) {
        final String scratch = new File(context.getCacheDir(), "opds_" + Integer.toHexString(String.valueOf(tag).hashCode()) + "_"
                + System.nanoTime() + ".xml").getPath();
        FolderDownloader downloader = new FolderDownloader(user, password, anonymous);
        boolean started = downloader.downloadFile(url, scratch, new DownloadCallback() {
            @Override
            public void onComplete() {
                List<FeedEntry> entries = null;
                try {
                    TextBuffer buffer = new TextBuffer();
                    if (FileUtils.readTextInto(context, buffer, scratch)) {
                        OpdsParser.initMimeTypes(context);
                        entries = OpdsParser.parseFeed(context, buffer, url);
                    }
                } catch (Exception ignored) {
                }
                new File(scratch).delete();
                if (entries == null) handler.onError("");
                else handler.onFeed(entries);
            }

            @Override
            public void onError(String message) {
                new File(scratch).delete();
                handler.onError(message == null ? "" : message);
            }
        });
        return started ? downloader : null;
    }
}

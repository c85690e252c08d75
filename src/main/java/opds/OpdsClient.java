package opds;

import android.content.Context;

import java.util.List;

import download.DownloadCallback;
import download.FolderDownloader;

/** Reads a catalogue's first page and keeps its logo, for the catalogue list. */
public class OpdsClient {

    public abstract static class LoadCallback {
        public abstract void onResult(FeedEntry root);

        public void onError(String message) {
        }
    }

    /** The file the logo of the catalogue at url with this id is kept in. */
    public static String getLogoPath(Context context, String url, String id) {
        return IconPaths.buildIconPath(context, id, url);
    }

    /**
     * Loads the feed at url; its ROOT entry is handed on once the feed's icon (when it names one)
     * has been downloaded to getLogoPath.
     */
    public void loadFeed(final Context context, final String url, final String id, final LoadCallback callback) {
        FeedLoader.fetch(context, url, "", "", true, id, new FeedLoader.FeedHandler() {
            @Override
            public void onFeed(List<FeedEntry> entries) {
                FeedEntry root = null;
                for (FeedEntry entry : entries) {
                    if (entry.type == EntryType.ROOT) {
                        root = entry;
                        break;
                    }
                }
                if (root == null) {
                    callback.onError("");
                    return;
                }
                final FeedEntry result = root;
                if (root.icon == null || root.icon.isEmpty()) {
                    callback.onResult(result);
                    return;
                }
                String icon = OpdsParser.resolveUrl(url, root.icon);
                new FolderDownloader().downloadFile(icon, getLogoPath(context, url, id), new DownloadCallback() {
                    @Override
                    public void onComplete() {
                        callback.onResult(result);
                    }

                    @Override
                    public void onError(String message) {
                        callback.onResult(result);
                    }
                });
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }
}

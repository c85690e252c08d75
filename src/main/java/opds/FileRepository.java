package opds;

import android.content.Context;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alvario.easyview.MyApp;

import app.config.AppUtils;
import app.reader.settings.MessageCode;
import app.viewer.CacheManager;
import download.FolderDownloader;

/**
 * The pages of one OPDS catalogue for the browser: loads a page (from the OPDS cache when asked
 * and present, else from the server with the catalogue's login), runs searches through the
 * catalogue's search link, and names the local files its books and thumbnails are saved to.
 */
public class FileRepository {

    /** What a page load gives: its entries (ROOT first), or an error. */
    public abstract static class LoadCallback {
        /** A page that could not be loaded (no server, a refusal, no feed): the program's connection message, through the screen's handler. */
        public void onError(String message) {
            MyApp.app.postWithDelay(MessageCode.MSG_CONNECT_ERROR, 0);
        }

        public void onResult(List list) {
        }
    }

    /** The catalogue's search link, as its first page announced it ("" when it has none). */
    public String searchUrl = "";

    private DictionaryItem session = new DictionaryItem();
    private FolderDownloader loader = null;
    private final List<String> cachedKeys = new ArrayList<>();

    public void setSession(DictionaryItem session) {
        if (session != null) this.session = session;
        this.searchUrl = "";
    }

    /** A downloader with the catalogue's login, for one file (a book or a thumbnail). */
    public FolderDownloader getDownloader() {
        return new FolderDownloader(session.getUserName(), session.getPassword(), session.getAuthType());
    }

    public void load(final Context context, final String key, final String url, boolean checkCache, final LoadCallback callback) {
        if (checkCache) {
            List<FeedEntry> cached = readCache(context, key, url);
            if (cached != null && !cached.isEmpty()) {
                takeSearchLink(cached);
                callback.onResult(cached);
                return;
            }
        }
        cancel();
        loader = FeedLoader.fetch(context, url, session.getUserName(), session.getPassword(), session.getAuthType(), key,
                new FeedLoader.FeedHandler() {
                    @Override
                    public void onFeed(List<FeedEntry> entries) {
                        takeSearchLink(entries);
                        writeCache(context, key, url, entries);
                        callback.onResult(entries);
                    }

                    @Override
                    public void onError(String message) {
                        callback.onError(message);
                    }
                });
        if (loader == null) callback.onError("");
    }

    /**
     * Searches the catalogue for text. A search link holding {searchTerms} is filled in; one that
     * names an OpenSearch description is read first for its template.
     */
    public void search(final Context context, final String key, final String url, final String text, final boolean checkCache,
                       final LoadCallback callback) {
        if (url.contains("{searchTerms}")) {
            load(context, key, fillTemplate(url, text), checkCache, callback);
            return;
        }
        cancel();
        final String scratch = new java.io.File(context.getCacheDir(), "opds_search_" + System.nanoTime() + ".xml").getPath();
        loader = getDownloader();
        loader.downloadFile(url, scratch, new download.DownloadCallback() {
            @Override
            public void onComplete() {
                String template = "";
                try {
                    String xml = new String(java.nio.file.Files.readAllBytes(new java.io.File(scratch).toPath()), "UTF-8");
                    Matcher m = Pattern.compile("<Url[^>]*template=\"([^\"]*)\"[^>]*>").matcher(xml);
                    while (m.find()) {
                        String tag = m.group(0);
                        template = OpdsParser.unescapeAmp(m.group(1));
                        if (tag.contains("atom")) break;
                    }
                } catch (Exception ignored) {
                }
                new java.io.File(scratch).delete();
                if (template.isEmpty()) {
                    callback.onError("");
                    return;
                }
                load(context, key, fillTemplate(OpdsParser.resolveUrl(url, template), text), checkCache, callback);
            }

            @Override
            public void onError(String message) {
                new java.io.File(scratch).delete();
                callback.onError(message);
            }
        });
    }

    public void cancel() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }

    /** Forgets the cached pages of the catalogues this repository has loaded. */
    public void clearCache() {
        try {
            for (String key : cachedKeys) {
                CacheManager.getCacheStore().purgeOpdsSeq(null, CacheManager.getManager(), key);
            }
        } catch (Exception ignored) {
        }
        cachedKeys.clear();
    }

    /** Where the book of entry is saved: the catalogue's folder, named by its title and type. */
    public static String getFilePath(Context context, String key, FeedEntry entry) {
        String name = IconPaths.safeName(entry.title);
        String ext = entry.fileExt;
        if (ext == null || ext.isEmpty()) ext = AppUtils.getExtension(AppUtils.getFileName(entry.fileUrl));
        if (name.isEmpty()) name = IconPaths.safeName(AppUtils.getFileName(entry.fileUrl));
        else if (ext != null && !ext.isEmpty()) name = name + "." + ext;
        return AppUtils.joinPath(IconPaths.getCatalogFolder(context, key), name);
    }

    /** Where the thumbnail at url is kept. */
    public static String getThumbPath(Context context, String key, String url) {
        return AppUtils.joinPath(IconPaths.getThumbFolder(context, key), Integer.toHexString(url.hashCode()) + ".img");
    }

    private static String fillTemplate(String template, String text) {
        String terms = text;
        try {
            terms = URLEncoder.encode(text, "UTF-8");
        } catch (Exception ignored) {
        }
        return template.replace("{searchTerms}", terms).replaceAll("\\{[^}]*\\?\\}", "");
    }

    private void takeSearchLink(List<FeedEntry> entries) {
        if (entries.isEmpty() || entries.get(0).type != EntryType.ROOT || entries.get(0).menuLinks == null) return;
        for (FeedLink link : entries.get(0).menuLinks) {
            if (link.type == LinkType.MENU_SEARCH && !link.url.isEmpty()) {
                searchUrl = link.url;
                return;
            }
        }
    }

    private List<FeedEntry> readCache(Context context, String key, String url) {
        try {
            String data = CacheManager.getCacheStore().readOpdsCache(context, CacheManager.getManager(), key, url);
            if (data == null || data.isEmpty()) return null;
            List<FeedEntry> entries = new ArrayList<>();
            for (String line : data.split("\n")) {
                if (line.isEmpty()) continue;
                FeedEntry entry = OpdsParser.parseEntryString(context, line);
                if (entry != null) entries.add(entry);
            }
            return entries;
        } catch (Exception ignored) {
        }
        return null;
    }

    private void writeCache(Context context, String key, String url, List<FeedEntry> entries) {
        try {
            StringBuilder data = new StringBuilder();
            for (FeedEntry entry : entries) {
                data.append(OpdsParser.serializeEntry(context, entry).replace("\n", " ")).append('\n');
            }
            if (CacheManager.getCacheStore().saveOpdsEntry(context, CacheManager.getManager(), key, url, data.toString())
                    && !cachedKeys.contains(key)) {
                cachedKeys.add(key);
            }
        } catch (Exception ignored) {
        }
    }
}

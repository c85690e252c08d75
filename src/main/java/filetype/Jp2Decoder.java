package filetype;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.files.TitleMode;

/**
 * The find screen's name search: walks a folder on a worker thread and reports the paths whose
 * names hold the search words. Results come in batches through the callback, with each folder
 * entered and the end of the walk; stopAll ends every running search.
 */
public class Jp2Decoder {

    /** Receives the search's results on the worker thread. */
    public abstract static class SearchCallback {
        public abstract AppCompatActivity getActivity();

        /** A batch of found paths (strings; a folder as its record, which marks it a folder). */
        public abstract void onFound(Jp2Decoder finder, List list);

        /** The folder the walk has entered. */
        public abstract void onFolder(Jp2Decoder finder, String folder);

        /** The walk ended: all of it was seen, the limit was reached or the search was stopped. */
        public abstract void onDone(Jp2Decoder finder);
    }

    /** Raised by stopAll; every running walk checks it and ends. */
    private static volatile boolean stopped = false;

    private int limit = 0;
    private TitleMode condition = TitleMode.ALL;
    private boolean includeFolders = true;
    private boolean subfolders = true;
    private boolean extraOption = false;
    private boolean recursive = true;
    private int foundCount = 0;
    private Thread worker = null;

    /** Ends every running search. */
    public static void stopAll() {
        stopped = true;
    }

    /** Ends every running search as its screen closes. */
    public static void release() {
        stopAll();
    }

    /** Lets new searches run again after stopAll. */
    public static void reset() {
        stopped = false;
    }

    /** Forgets the count of the last search's results. */
    public void clear() {
        foundCount = 0;
    }

    /** At most this many results (0: no limit). */
    public Jp2Decoder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    /** Which files are matched: all (ALL, FILENAME) or none (FOLDER); folders as setIncludeFolders says. */
    public Jp2Decoder setCondition(TitleMode condition) {
        this.condition = condition == null ? TitleMode.ALL : condition;
        return this;
    }

    /** Whether matching folders are reported too. */
    public Jp2Decoder setIncludeFolders(boolean include) {
        this.includeFolders = include;
        return this;
    }

    /** Whether the folders below the start folder are searched. */
    public Jp2Decoder setSubfolders(boolean subfolders) {
        this.subfolders = subfolders;
        return this;
    }

    /** Whether hidden entries (names starting with '.') are searched too. */
    public Jp2Decoder setExtraOption(boolean extra) {
        this.extraOption = extra;
        return this;
    }

    /** Whether the walk goes down more than one level below the start folder. */
    public Jp2Decoder setRecursive(boolean recursive) {
        this.recursive = recursive;
        return this;
    }

    /**
     * Starts the search of folder for query on a worker thread. With allWords every word of the
     * query must be in a name, in any order; otherwise the query is matched as one piece. Case is
     * ignored.
     */
    public void start(Context context, String folder, boolean allWords, String query, SearchCallback callback) {
        if (worker != null && worker.isAlive()) worker.interrupt();
        foundCount = 0;
        final String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        final List<String> words = new ArrayList<>();
        if (allWords) {
            for (String w : q.split("\\s+")) if (!w.isEmpty()) words.add(w);
        } else if (!q.isEmpty()) {
            words.add(q);
        }
        worker = new Thread(() -> {
            List<String> batch = new ArrayList<>();
            long[] lastFlush = {System.currentTimeMillis()};
            try {
                if (folder != null && !folder.isEmpty() && !words.isEmpty()) {
                    walk(new File(folder), 0, words, batch, lastFlush, callback);
                }
            } catch (Exception ignored) {
            } finally {
                if (!Thread.currentThread().isInterrupted()) flush(batch, callback);
                try {
                    if (callback != null) callback.onDone(this);
                } catch (Exception ignored) {
                }
            }
        }, "find");
        worker.start();
    }

    private boolean full() {
        return limit > 0 && foundCount >= limit;
    }

    private void walk(File dir, int depth, List<String> words, List<String> batch, long[] lastFlush, SearchCallback callback) {
        if (stopped || full() || Thread.currentThread().isInterrupted()) return;
        File[] children = dir.listFiles();
        if (children == null) return;
        try {
            if (callback != null) callback.onFolder(this, dir.getAbsolutePath());
        } catch (Exception ignored) {
        }
        for (File child : children) {
            if (stopped || full() || Thread.currentThread().isInterrupted()) return;
            String name = child.getName();
            if (!extraOption && name.startsWith(".")) continue;
            boolean folder = child.isDirectory();
            boolean wanted = folder ? includeFolders : condition != TitleMode.FOLDER;
            if (wanted && matches(name.toLowerCase(Locale.ROOT), words)) {
                batch.add(folder ? app.files.FileRecord.fromFileChecked(child, false).toString() : child.getAbsolutePath());
                foundCount++;
                if (batch.size() >= 50 || System.currentTimeMillis() - lastFlush[0] > 300) {
                    flush(batch, callback);
                    lastFlush[0] = System.currentTimeMillis();
                }
            }
            if (folder && subfolders && (recursive || depth == 0)) {
                walk(child, depth + 1, words, batch, lastFlush, callback);
            }
        }
    }

    private static boolean matches(String name, List<String> words) {
        for (String w : words) if (!name.contains(w)) return false;
        return true;
    }

    private void flush(List<String> batch, SearchCallback callback) {
        if (batch.isEmpty()) return;
        List<String> out = new ArrayList<>(batch);
        batch.clear();
        try {
            if (callback != null) callback.onFound(this, out);
        } catch (Exception ignored) {
        }
    }
}

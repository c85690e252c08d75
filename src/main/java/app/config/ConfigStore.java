/*
 * Keeps configuration values in memory as "section.key" entries and raw text blocks keyed
 * "@section". Once the preferences are opened, it also mirrors every put into Android
 * SharedPreferences, and it reads and writes the values as a bracketed-section text file. load
 * checks for a "config_version" preference; if there is none, loadFile reads the named file, tries
 * a zip entry first and then plain text, decodes the text with TextUtils2.decodeEz, and rebuilds
 * the store through parseText and parseLines. toString turns the store back into sections, and
 * save writes that text and zips the file in place. The typed getters and setters all go through
 * getString and putString.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import app.files.FileUtils;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.text2.TextDecoder;
import textutil.TextUtils2;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfigStore {

    private final AttributeMap store;
    public boolean loaded = false;
    private String configName = "";
    public long lastUpdated = 0;
    /**
     * Counts puts; it is reset by a successful loadFile, a successful save, and clear.
     */
    private int changeCount = 0;

    /**
     * Stays null until openPrefs succeeds; while it is null, persist and removeKey do nothing and
     * getPref returns an empty string.
     */
    private SharedPreferences prefs = null;

    public ConfigStore() {
        store = new AttributeMap();
    }
    public void initialize(Context ctx) {
    }
    @Override
    protected void finalize() {
    }
    public void setEnabled(boolean yes)
    {
    }
    public void setConfigName(String name) {
        configName = name;
    }

    /**
     * When AppUtils.getDebuggable returns true, toString writes raw blocks as they are instead of
     * passing them through encodeEz.
     */
    private boolean isPlain() {
        return AppUtils.getDebuggable();
    }
    /**
     * True only with four or more entries, so three entries give false.
     */
    public boolean isPopulated() {
        return (store.size() > 3);
    }

    public int getCount() {
        return store.size();
    }

    /**
     * loadFile on a missing absolute path sets loaded but leaves the store empty, so this stays
     * false in that case.
     */
    public boolean isReady() {
        return (loaded && store.size() > 0);
    }

    @Override
    public String toString() {
        StringBuilder cfg_data = new StringBuilder();

        try {
            String cur_pfx = "";

            // Each line is split by shape: "@notes=abc" gives prefix "@notes" and raw value "abc";
            // "net.port=80" gives prefix "net", key "port" and value "80".
            String[] lines = store.lines();
            if (lines == null)
                return "";

            for (String x : lines)
            {
                if (x.isEmpty())
                    continue;

                String pfx;
                String key;
                String val;
                boolean is_raw = false;
                int p = x.indexOf("@");
                if (p == 0) {
                    is_raw = true;
                    int q = x.indexOf("=");
                    if (q > 0) {
                        pfx = x.substring(0,q);
                        val = x.substring(q + 1);
                        key = "";
                    }
                    else
                        continue;
                }
                else {
                    // Lines with no dot, or with a dot at index 0, have no section and are
                    // dropped.
                    p = x.indexOf(".");
                    if (p <= 0)
                        continue;

                    pfx = x.substring(0, p);
                    p += 1;
                    // The "=" is searched only after the dot, and q > p guarantees a key of at
                    // least one character.
                    int q = x.indexOf("=", p);
                    if (q > p) {
                        key = x.substring(p, q);
                        val = x.substring(q + 1).trim();
                        if (key.isEmpty())
                            continue;
                    }
                    else
                        continue;
                }

                // Entries with an empty value are never written, so they are lost after a save and
                // reload.
                if (pfx.isEmpty() || val.isEmpty())
                    continue;

                // Start a new section header whenever the prefix changes
                if (cur_pfx.isEmpty() || !cur_pfx.equals(pfx)) {
                    // A blank line separates sections, but not before the first one. Only adjacent
                    // lines with the same prefix share a header, so the grouping follows the order
                    // that lines() returns.
                    if (!cur_pfx.isEmpty())
                        cfg_data.append("\n");

                    if (pfx.startsWith("@"))
                        is_raw = true;

                    cfg_data.append("[").append(pfx).append("]\n");
                    cur_pfx = pfx;
                }

                // Raw blocks go out without a key, passed through encodeEz unless isPlain is true;
                // parseLines later runs each block through decodeEz.
                if (is_raw) {
                    if (isPlain())
                        cfg_data.append(val).append("\n");
                    else
                        cfg_data.append(TextUtils2.encodeEz(val)).append("\n");
                }
                else {
                    cfg_data.append(key).append("=").append(val).append("\n");
                }
            }
            return cfg_data.toString();
        }
        catch (OutOfMemoryError | Exception re)
        {
            // Any failure, including running out of memory, gives an empty string, and save would
            // then write an empty file.
            return "";
        }
    }
    public void copyFrom(ConfigStore srcStore) {
        if (srcStore == null)
            return;

        try {
            // Source entries overwrite entries with the same key; nothing is persisted and
            // changeCount is left unchanged.
            store.putAll(srcStore.store);
        }
        catch (Exception ce) {
        }
    }
    public boolean openPrefs(Context ctx) {
        if (ctx == null)
            return false;

        // Opens only once; the file name is the lower-cased config name.
        if (prefs != null)
            return true;

        try {
            String file_name = AppUtils.getFileName(getConfigName()).toLowerCase();
            prefs = ctx.getSharedPreferences(file_name, Context.MODE_PRIVATE);
            return (prefs != null);
        }
        catch (Exception oe) {
            return false;
        }
    }
    /**
     * When a config_version preference exists, this returns true without reading the file and
     * without setting loaded; reads then rely on the preference fallback in getString.
     */
    public synchronized boolean load(Context ctx) {
        if (!hasStoredVersion(ctx))
            return loadDefault(ctx);

        return true;
    }
    public boolean loadDefault(Context ctx) {
        return loadFile(ctx, configName);
    }

    public boolean loadFile(Context ctx,String cfg_file_name)
    {
        if (cfg_file_name.isEmpty())
            return false;
        // No file yet (a first start): the store starts empty and may be saved as the new file.
        if (cfg_file_name.startsWith("/") && !new java.io.File(cfg_file_name).exists()) { loaded = true; return false; }

        try {
            // The first attempt treats the file as a zip with a 64 KiB block; the fallback reads
            // it as text with 2 MiB blocks.
            TextBuffer buff = new TextBuffer(65536);
            if (!FileUtils.readZipFirstEntryInto(ctx, buff, cfg_file_name)) {
                // Fall back to reading the file as text with a larger buffer
                try {
                    buff.setBlockSize(2097152);
                    if (!TextDecoder.loadFileText(ctx, buff, cfg_file_name))
                        return false;
                }
                catch (Exception le) {
                    return false;
                }
            }

            String temp = buff.asString();
            // The whole text is decoded once here, and raw blocks are decoded again inside
            // parseLines. A failed parse leaves the store as parseLines left it, and loaded is not
            // set.
            if (temp != null && !temp.isEmpty() && parseText(TextUtils2.decodeEz(temp))) {
                loaded = true;
                lastUpdated = System.currentTimeMillis();
                // The puts made while parsing raised changeCount, so it is reset here to mark the
                // store as matching the file.
                changeCount = 0;
                return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }

    public boolean hasStoredVersion(Context ctx)
    {
        try {
            if (!openPrefs(ctx))
                return false;

            // Any non-empty value counts as a stored version; lastUpdated is set to the current
            // time, not to this value.
            String parsedDate = getPref("config_version", "");
            if (!parsedDate.isEmpty())
                lastUpdated = System.currentTimeMillis();

            return !parsedDate.isEmpty();
        }
        catch (Exception e) {
            return false;
        }
    }

    private boolean parseText(String cfg_inp)
    {
        if (cfg_inp == null || cfg_inp.isEmpty())
            return false;

        // Splits only on "\n"; a trailing "\r" is removed later by the trim in parseLines.
        String[] xx = cfg_inp.split("\\n");
        List<String> lines = new ArrayList<>();
        Collections.addAll(lines, xx);

        return parseLines(lines);
    }
    private boolean parseLines(List<String> lines)
    {
        try {
            // Clearing comes before the null check, so a null list also leaves the store empty.
            store.clear();

            if (lines == null)
                return false;

            String cur_pfx = "";
            String key = "";
            String value = "";
            boolean raw_par = false;
            StringBuilder raw_buff = new StringBuilder();

            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                if (line.isEmpty())
                    continue;

                // Handle prefixed sections
                if (line.startsWith("[")) {
                    // A new header ends the current raw section, and its collected lines are
                    // stored as one block before the prefix changes.
                    if (raw_par && !cur_pfx.isEmpty()) {
                        if (!raw_buff.toString().isEmpty())
                            putBlock(cur_pfx, TextUtils2.decodeEz(raw_buff.toString()));
                    }
                    // Every bracket is removed and the rest trimmed, so "[ @notes ]" becomes
                    // "@notes".
                    line = line.replace("[", "");
                    cur_pfx = line.replace("]", "");
                    cur_pfx = cur_pfx.trim();
                    raw_par = cur_pfx.startsWith("@");
                    raw_buff = new StringBuilder();
                    continue;
                }

                // Lines that come before the first header are ignored.
                if (cur_pfx.isEmpty())
                    continue;

                // For raw text blocks
                if (raw_par) {
                    // Raw lines lose their indentation through the trim above and are joined again
                    // with "\n".
                    raw_buff.append(line).append("\n");
                    continue;
                }

                // pI > 0 rejects lines that begin with "="; the value is everything after the
                // first "=", so "url=a=b" gives key "url" and value "a=b".
                int pI = line.indexOf('=');
                if (pI > 0) {
                    key = TextUtils2.substringSafe(line, 0, pI);
                    pI += 1;
                    value = TextUtils2.substringFrom(line, pI);
                    if (key.isEmpty() || value.isEmpty())
                        continue;

                    // putString trims both parts, bumps changeCount and persists the entry when
                    // the preferences are open.
                    putString(cur_pfx, key, value);
                }
            }

            String raw_text = raw_buff.toString();
            // The last raw section has no following header, so its block is stored here.
            if (raw_par && !cur_pfx.isEmpty() && !raw_text.isEmpty())
                putBlock(cur_pfx, TextUtils2.decodeEz(raw_buff.toString()));

            return true;
        }
        catch (OutOfMemoryError | Exception oe){
            return false;
        }
    }
    public String getConfigName() {
        return configName;
    }

    public String getPref(String key, String def_val) {
        if (prefs == null)
            return "";

        try {
            String temp = prefs.getString(key, def_val);
            // A stored empty string is treated like a missing key and gives the default.
            return (temp == null || temp.isEmpty()) ? def_val : temp;
        }
        catch (Exception e) {
            return def_val;
        }
    }
    public void putRaw(String key, String data_val) {
        // Stored under the exact key given, with no trimming, no persisting and no change count.
        store.put(key, data_val);
    }
    public void putInt(String section, String key, int value) {
        putString(section, key, String.valueOf(value));
    }
    public void putLong(String section, String key, long value) {
        putString(section, key, String.valueOf(value));
    }
    public void putFloat(String section, String key, float value) {
        putString(section, key, String.valueOf(value));
    }
    public void putBoolean(String section, String key, boolean value) {
        // Booleans are stored as "1" or "0", the numeric form that getBoolean checks first.
        String x = (value == true) ? "1" : "0";
        putString(section, key, x);
    }
    public boolean getBoolean(String section, String key, boolean def)
    {
        String rv = getString(section, key, "");
        if (rv.isEmpty())
            return def;

        // If digitsOnly leaves the text unchanged, any value except "0" is true, so "2" and "00"
        // both give true.
        if (TextUtils2.digitsOnly(rv).equals(rv))
            return !rv.equals("0");

        boolean bres;
        try {
            // parseBoolean gives true only for "true" in any case and false for other text. The
            // value is rewritten as "1" or "0" so later reads take the numeric path.
            bres = Boolean.parseBoolean(rv);
            putBoolean(section,key,bres);
        }
        catch (Exception e) {
            bres = def;
        }
        return bres;
    }
    /**
     * Here key is the section and val the entry name; text that does not parse, such as "12a",
     * gives defo. getLong and getFloat work the same way.
     */
    public int getInt(String key, String val, int defo) {
        String rv = getString(key, val, "");
        if (rv.isEmpty())
            return defo;

        int int_val;
        try {
            int_val = Integer.parseInt(rv);
        }
        catch (Exception e)
        {
            int_val = defo;
        }
        return int_val;
    }
    public long getLong(String key, String val, long defo) {
        String rv = getString(key, val, "");
        if (rv.isEmpty())
            return defo;

        long int_val;
        try {
            int_val = Long.parseLong(rv);
        }
        catch (Exception e)
        {
            int_val = defo;
        }
        return int_val;
    }
    public float getFloat(String key, String val, float defo) {
        String rv = getString(key, val, "");
        if (rv.isEmpty())
            return defo;

        float float_val;
        try {
            float_val = Float.parseFloat(rv);
        }
        catch (Exception e)
        {
            float_val = defo;
        }
        return float_val;
    }
    public String getString(String key, String val, String def)
    {
        try {
            key = key.trim();
            val = val.trim();
            if (key.isEmpty() || val.isEmpty())
                return def;

            // A leading "@" is dropped from the section, so "@net" and "net" both address
            // "net.port".
            String r_key = key.startsWith("@") ? TextUtils2.substringFrom(key,1) : key;
            String k = r_key + "." + val;
            String rv = store.get(k);
            if (rv.isEmpty()) {
                // If the value in memory is empty, the preference under the same combined key is
                // tried, since persist writes it under that key.
                rv = getPref(k, def);
                if (rv.isEmpty())
                    return def;

                return rv;
            }
            return rv.isEmpty() ? def : rv;
        }
        catch (Exception e) {
            return "";
        }
    }
    /**
     * Returns false only when the section or the key trims to empty, and true in every other case,
     * even if the put throws. An empty value is stored, and persist removes its preference.
     */
    public boolean putString(String key, String val, String sval) {
        try {
            key = key.trim();
            val = val.trim();
            sval = sval.trim();
            if (key.isEmpty() || val.isEmpty())
                return false;

            String r_key = key.startsWith("@") ? TextUtils2.substringFrom(key,1) : key;
            key = r_key + "." + val;
            store.put(key, sval);
            changeCount++;
            persist(key, sval);
        }
        catch (Exception ex) {
        }
        return true;
    }
    public boolean putBlock(String key, String data) {
        key = key.trim();
        data = data.trim();
        if (key.isEmpty())
            return false;

        boolean is_raw = key.startsWith("@");
        if (!is_raw)
            key = "@" + key;

        store.put(key, data);
        changeCount++;
        persist(key, data);
        return true;
    }

    public String getKeyAt(int ix) {
        try {
            // An out-of-range index gives an empty string instead of an exception; getValueAt and
            // getEntryAt do the same.
            if (ix >= 0 && ix < getCount())
                return store.keyAt(ix);
        } catch (Exception e) {
        }
        return "";
    }

    public String getValueAt(int ix) {
        try {
            if (ix >= 0 && ix < getCount())
                return store.valueAt(ix);
        } catch (Exception e) {
        }
        return "";
    }

    public String getEntryAt(int ix) {
        try {
            if (ix >= 0 && ix < getCount())
                return store.entryAt(ix);
        } catch (Exception e) {
        }
        return "";
    }
    public boolean removeAt(int ix)
    {
        try {
            if (ix >=0 && ix < getCount()) {
                // The key is read before removeAt because the index no longer points to it
                // afterwards; the preference with that key is then dropped as well.
                String value = store.keyAt(ix);
                store.removeAt(ix);
                removeKey(value);
                return true;
            }
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    public void removeKey(String key) {
        if (prefs == null)
            return;

        try {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.remove(key);
                edit.apply();
            }
        }
        catch (Exception ed) {
        }
    }
    /**
     * Returns null for an empty name or an empty block; otherwise returns the block's lines split
     * on "\n".
     */
    public String[] getLines(String key) {
        key = key.trim();
        if (key.isEmpty())
            return null;

        if (!key.startsWith("@"))
            key = "@" + key;

        String rv = store.get(key).trim();
        if (rv.isEmpty())
            return null;

        return rv.split("\\n");
    }
    public void persist(String key, String value) {
        if (prefs == null)
            return;

        try {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit == null)
                return;

            // An empty value removes the preference rather than storing "", which matches how
            // getPref treats empty strings.
            if (!value.isEmpty())
                edit.putString(key, value);
            else
                edit.remove(key);

            // apply commits in memory at once and writes to disk in the background.
            edit.apply();
        }
        catch (Exception ed) {
        }
    }
    public boolean save(Context ctx, String store_cfg) {
        // An empty name falls back to the configured path; if that is also empty, nothing is
        // written.
        if (store_cfg.isEmpty())
            store_cfg = configName;

        if (store_cfg.isEmpty())
            return false;

        String parent = AppUtils.getParentPath(store_cfg);
        // The file name keeps its case to match what loadFile expects.
        String file = AppUtils.getFileName(store_cfg);
        String file_path = AppUtils.joinPath(parent, file);

        String conf_data = toString();
        boolean result = false;
        try (OutputStream raw = FileUtils.openOutputStream(ctx, file_path);
             OutputStream os = new BufferedOutputStream(raw)) {
            if (raw == null)
                return false;

            result = FileUtils.writeBytesToStream(ctx, os, conf_data.getBytes());
            if (result) {
                lastUpdated = System.currentTimeMillis();
                changeCount = 0;
            }
        } catch (Exception ioe) {
        }
        if (result) {

            // The file is zipped only after both streams have closed, because it lies outside the
            // try; loadFile reads this zip entry first.
            FileUtils.zipFileInPlace(ctx, file_path);
        }
        return result;
    }
    public void setString(String section, String key, String value) {
        putString(section, key, value);
    }

    public void setInt(String section, String key, int value) {
        putInt(section, key, value);
    }

    public void setFloat(String section, String key, float value) {
        putFloat(section, key, value);
    }

    public void setBoolean(String section, String key, boolean value) {
        putBoolean(section, key, value);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** The config file this store reads and saves when no other is named. */
    public String getDefaultPath() {
        return configName;
    }

    /** How many values were put since the store was last saved to its file. */
    public int getChangeCount() {
        return changeCount;
    }

    /** Names the config file and reads it as load(Context) does. */
    public synchronized boolean load(Context ctx, String path) {
        // A new path drops the preferences handle, so openPrefs reopens it under the new file
        // name.
        if (path != null && !path.isEmpty() && !path.equals(configName)) {
            configName = path;
            prefs = null;
        }
        return load(ctx);
    }

    /** Names the config file that the next load and save use. */
    public void loadFrom(String path) {
        // Only the name changes; an open preferences handle is kept, unlike load(Context, String).
        if (path != null && !path.isEmpty()) configName = path;
    }

    /** Drops every value, in memory and in the preferences. */
    public void clear(Context ctx) {
        store.clear();
        loaded = false;
        changeCount = 0;
        // Opening the preferences here lets clear wipe them even if nothing opened them before.
        if (openPrefs(ctx)) {
            try {
                prefs.edit().clear().apply();
            } catch (Exception e) {
            }
        }
    }
}

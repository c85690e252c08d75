/*
 * Process-wide, in-memory archive passwords in two static maps, keyed by a normalized path.
 * Primary entries are set, looked up and cleared directly. The fallback map is filled only by
 * copying from the primary map. All methods swallow exceptions and return null or do nothing.
 */
package archive;

import app.config.StorageHelper;
import app.text.AttributeMap;

public abstract class PasswordStore {

    /**
     * Both maps use keys from normalizeKey, so paths differing only in case share an entry.
     */
    private static final AttributeMap primaryStore = new AttributeMap();
    private static final AttributeMap fallbackStore = new AttributeMap();

    /**
     * A null or empty password clears the primary entry instead of storing it.
     */
    public static void storePassword(String path, String password) {
        try {
            // 入力チェック
            if (password == null || password.isEmpty()) {
                clearPassword(path);
                return;
            }
            String k = normalizeKey(path);
            if (k == null || k.isEmpty()) return;
            primaryStore.put(k, password);
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the current primary password into the fallback map only when no fallback exists yet,
     * so the first copy stays.
     */
    public static void storeFallbackPassword(String path) {
        try {
            String p = findPassword(path);
            if (p == null || p.isEmpty()) return;
            String exist = findFallbackPassword(path);
            if (exist != null) return;
            String k = normalizeKey(path);
            if (k == null || k.isEmpty()) return;
            fallbackStore.put(k, p);
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses StorageHelper.trimPath when it gives a non-empty result, otherwise the raw path, then
     * lowercases it. Null, empty or failing input gives "", which every caller treats as no key.
     */
    private static String normalizeKey(String path) {
        // キー正規化
        String key = "";
        try {
            if (path == null || path.isEmpty()) return "";
            // 可能ならトリムした正規化パスを使う。失敗したら元のパスを使う
            String trimmed = StorageHelper.trimPath(null, path);
            key = (trimmed == null || trimmed.isEmpty()) ? path : trimmed;
            key = key.toLowerCase();
        } catch (Exception ignored) {
            key = "";
        }
        return key;
    }

    /**
     * An empty stored value is reported as null, the same as absent.
     */
    public static String findPassword(String path) {
        // キーの正規化
        String p = null;
        try {
            String k = normalizeKey(path);
            if (k == null || k.isEmpty()) return null;
            p = primaryStore.get(k);
            if (p == null || p.isEmpty()) return null;
        } catch (Exception ignored) {
            return null;
        }
        return p;
    }

    /**
     * Returns a fresh char array of the primary password, or null when none is stored.
     */
    public static char[] findPasswordChars(String path) {
        // 見つからなければ null
        try {
            String p = findPassword(path);
            if (p == null || p.isEmpty()) return null;
            return p.toCharArray();
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String findFallbackPassword(String path) {
        // フォールバックレイヤー
        String p = null;
        try {
            String k = normalizeKey(path);
            if (k == null || k.isEmpty()) return null;
            p = fallbackStore.get(k);
            if (p == null || p.isEmpty()) return null;
        } catch (Exception ignored) {
            return null;
        }
        return p;
    }

    /**
     * Only the primary map is cleared; the fallback copy remains.
     */
    public static void clearPassword(String path) {
        // キーを同一の正規化方式で削除
        try {
            String k = normalizeKey(path);
            if (k == null || k.isEmpty()) return;
            primaryStore.remove(k);
        } catch (Exception ignored) {
        }
    }
}

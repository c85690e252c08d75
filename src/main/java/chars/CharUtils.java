package chars;

/** Character width classes as East Asian text uses them. */
public final class CharUtils {
    private CharUtils() {
    }

    /** A character drawn two cells wide: Hangul, kana, CJK ideographs and full-width forms. */
    public static boolean isFullWidth(char c) {
        return c >= '\u1100' && c <= '\u115f'
                || c >= '\u2e80' && c <= '\ua4cf' && c != '\u303f'
                || c >= '\uac00' && c <= '\ud7a3'
                || c >= '\uf900' && c <= '\ufaff'
                || c >= '\ufe30' && c <= '\ufe4f'
                || c >= '\uff00' && c <= '\uff60'
                || c >= '\uffe0' && c <= '\uffe6';
    }
}

package app.html;

/**
 * One style property of a text run as the style markers carry it: NONE leaves the property as it
 * was; the others are written into a marker as the digit of their code.
 */
public enum StyleFlag {
    NONE(-1), FALSE(0), TRUE(1), BIG_SIZE(2), SMALL_SIZE(3), HIDE(4), UNDERLINE(5), OVERLINE(6);

    private final int code;

    StyleFlag(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    public static StyleFlag fromCode(int code) {
        for (StyleFlag flag : values()) {
            if (flag.code == code) {
                return flag;
            }
        }
        return NONE;
    }
}

/*
 * Converts a stored input gesture into BUTTON, TOUCH or LONG_PRESS by ordinal code or by string.
 * Unknown input gives BUTTON.
 */
package app.reader.settings;

public enum InputGesture {
    BUTTON,         // ボタン
    TOUCH,          // タッチ
    LONG_PRESS;     // LongPress

    public int getCode() {
        return ordinal();
    }

    public static InputGesture fromCode(int code) {
        for (InputGesture m : InputGesture.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return InputGesture.BUTTON;
    }

    /**
     * Names are matched case-sensitively, so "LONG_PRESS" matches but "long_press" falls through
     * to the digit table and then to BUTTON.
     */
    public static InputGesture parse(String str) {
        if (str == null || str.isEmpty())
            return InputGesture.BUTTON;

        for (InputGesture m : InputGesture.values()) {
            if (str.equals(m.name())) {
                return m;
            }
        }
        switch (str) {
            case "0":
                return InputGesture.BUTTON;
            case "1":
                return InputGesture.TOUCH;
            case "2":
                return InputGesture.LONG_PRESS;
        }
        return InputGesture.BUTTON;
    }
}

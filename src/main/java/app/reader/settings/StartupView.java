/*
 * Converts a stored startup view into OPEN, LIST or FOLDER by ordinal code or by string. OPEN is
 * the fallback for unknown, null or empty input.
 */
package app.reader.settings;

public enum StartupView {
    OPEN,           // 開く
    LIST,           // 一覧
    FOLDER;         // フォルダ

    public int getCode() {
        return ordinal();
    }

    public static StartupView fromCode(int code) {
        for (StartupView m : StartupView.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return StartupView.OPEN;
    }

    /**
     * Names are matched case-sensitively, then digits "0" to "2" in ordinal order. For example,
     * "list" matches neither and returns OPEN.
     */
    public static StartupView parse(String str) {
        if (str == null || str.isEmpty())
            return StartupView.OPEN;

        for (StartupView m : StartupView.values()) {
            if (str.equals(m.name())) {
                return m;
            }
        }
        switch (str) {
            case "0":
                return StartupView.OPEN;
            case "1":
                return StartupView.LIST;
            case "2":
                return StartupView.FOLDER;
        }
        return StartupView.OPEN;
    }
}

package markup;

/** A rule a style draws along its line: none (FALSE), above (TOP) or below (BOTTOM). */
public enum LineMark {
    FALSE(0),
    TOP(1),
    BOTTOM(2);

    private final int value;

    LineMark(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

/*
 * Touch policies with explicit integer codes and a reverse lookup by code.
 */
package touch;

public enum TouchPolicy {
    DEFAULT(0),
    NEVER(1),
    ALWAYS(2),
    CACHED(3);

    public final int value;

    TouchPolicy(int value) {
        this.value = value;
    }

    public static TouchPolicy fromValue(int value) {
        for (TouchPolicy policy : values()) {
            if (policy.value == value) {
                return policy;
            }
        }
        // Unknown codes are rejected with IllegalArgumentException rather than mapped to a
        // default.
        throw new IllegalArgumentException("Not a valid TouchPolicy :"+value);
    }
}

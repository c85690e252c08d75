/*
 * Holds one process-wide error code in a static volatile field; every setter alias stores through
 * setCode and both getters read through getCode, so readers on any thread see the latest write.
 */
package app.config;

/** The code of the last error an operation reported; 0 when it succeeded. */
public class ErrorCodeHolder {
    private static volatile int code = 0;

    private ErrorCodeHolder() {
    }

    public static void setCode(int value) {
        code = value;
    }

    public static int getCode() {
        return code;
    }

    public static void set(int value) { setCode(value); }
    public static void setError(int value) { setCode(value); }
    public static void setErrorCode(int value) { setCode(value); }
    public static void reportErrorCode(int value) { setCode(value); }
    public static void setLastError(int value) { setCode(value); }
    /**
     * Stores the value it is given, like the other setters; it does not write 0 by itself.
     */
    public static void setSuccess(int value) { setCode(value); }
    public static int get() { return getCode(); }
    public static int getLastError() { return getCode(); }
}

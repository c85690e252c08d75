/*
 * Refresh levels; getCode is the ordinal, from NONE 0 through RELOAD 4.
 */
package app.browser;

public enum RefreshMode {
    NONE(),
    INVALIDATE(),
    PATH_INVALIDATE(),
    FORCE_INVALIDATE(),
    RELOAD();

    public int getCode() {
        return this.ordinal();
    }

}

/*
 * Holds two fixed integer identifiers, assigned once in a static initializer.
 */
package app.dimens;

public abstract class DimenIds {
    public static final int smallPadding;
    public static final int largePadding;
    static {

        smallPadding = 2131165287;
        largePadding = 2131165288;
    }
}

/*
 * Access check that returns true for any context and flag.
 */
package app.config;

import android.content.Context;

public abstract class ContextCheck
{
    public static boolean checkAccess(Context ctx, boolean allowed) {
        return true;
    }
}

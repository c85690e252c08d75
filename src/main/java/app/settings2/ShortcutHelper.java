/*
 * Creates a platform ShortcutInfo.Builder for the given context and shortcut id.
 */
package app.settings2;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutHelper {
    public static ShortcutInfo.Builder createBuilder(Context ctx, String key) {
        return new ShortcutInfo.Builder(ctx, key);
    }
}

/*
 * Static font initialization hook whose init accepts a Context and does nothing.
 */
package app.viewer;

import android.content.Context;

abstract public class FontInit
{
    static public void init(Context context)
    {
    }
}

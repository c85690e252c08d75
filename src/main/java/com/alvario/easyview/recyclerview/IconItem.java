/*
 * Name and path pair for an IconAdapter row, with the icon looked up lazily from the path.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.config.AppUtils;

public class IconItem {
    private String name;
    private String path;
    private Drawable icon;

    public IconItem(String name, String path) {
        this.name = name;
        this.path = path;
        this.icon = null;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon(Context context) {
        try {
            // Only a non-null result is kept, so a null or failed lookup is retried on the next
            // call; an exception returns null.
            if (icon == null) icon = AppUtils.getAppIcon(context, path);
            return icon;
        }
        catch (Exception ex) {
            return null;
        }
    }

    public String getPath() {
        return path;
    }
}

package com.alvario.easyview.ezview;

import android.content.Context;

import app.files.FileRecord;

/** Checks the image viewer makes when it opens a file over the one it shows. */
public final class EzViewHelper {
    private EzViewHelper() {
    }

    /** True when nothing was open before or path names the same file as oldPath (so nothing has to be closed). */
    public static boolean canOpenFile(Context context, String path, String oldPath) {
        if (oldPath == null || oldPath.isEmpty()) return true;
        FileRecord now = FileRecord.parse(path);
        FileRecord before = FileRecord.parse(oldPath);
        if (now == null || before == null) return false;
        return now.getFirstSegment().equalsIgnoreCase(before.getFirstSegment());
    }
}

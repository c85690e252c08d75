package com.alvario.easyview.ezview;

import android.content.Context;

import app.files.FileRecord;

/** Compares the files two viewer paths name. */
final class ViewerFiles {
    private ViewerFiles() {
    }

    /** Both name the same file (same record path), or are both empty. */
    static boolean isSameFile(Context context, String first, String second) {
        if (first == null || first.isEmpty() || second == null || second.isEmpty()) {
            return (first == null || first.isEmpty()) == (second == null || second.isEmpty());
        }
        FileRecord a = FileRecord.parse(first), b = FileRecord.parse(second);
        if (a == null || b == null) {
            return first.equals(second);
        }
        return a.toString().equals(b.toString());
    }
}

package com.alvario.easyview.ezview;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.files.FileType;
import app.text.TextBuffer;

/**
 * Shows the pictures a text names in the image viewer: every line (or, with tags, every src="..."
 * of an image tag) that names a picture file on the device; sorted by name when asked.
 */
public class GalleryOpener {
    private final boolean sorted;
    private final boolean tags;

    public GalleryOpener(boolean sorted, boolean tags) {
        this.sorted = sorted;
        this.tags = tags;
    }

    public List<String> findPictures(TextBuffer text) {
        List<String> found = new ArrayList<>();
        if (text == null) return found;
        for (String line : text.toString().split("\n")) {
            String path = line.trim();
            if (tags) {
                int i = path.indexOf("src=\"");
                if (i < 0) continue;
                int j = path.indexOf('"', i + 5);
                if (j < 0) continue;
                path = path.substring(i + 5, j);
            }
            if (FileType.fromName(path) == FileType.IMAGE && new java.io.File(path).isFile() && !found.contains(path)) {
                found.add(path);
            }
        }
        if (sorted) Collections.sort(found, String.CASE_INSENSITIVE_ORDER);
        return found;
    }

    /** False when the text names no picture. */
    public boolean open(Context context, TextBuffer text) {
        List<String> pictures = findPictures(text);
        if (pictures.isEmpty()) return false;
        Intent intent = new Intent(context, com.alvario.easyview.actViewImage.class);
        intent.putExtra(com.alvario.easyview.actMain.EXTRA_OPEN_PATH, pictures.get(0));
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}

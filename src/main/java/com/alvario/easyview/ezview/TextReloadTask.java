package com.alvario.easyview.ezview;

import tts.text.TextSplitMode;

/**
 * Holds the arguments fixed at construction, so TEzViewText.drawRunAlt can be deferred to whoever
 * runs this Runnable and still see the same values.
 */
public final class TextReloadTask implements Runnable {
    public final TEzViewText view;
    public final String text;
    public final int index;
    public final String filePath;
    public final String reason;
    public final TextSplitMode splitMode;

    public TextReloadTask(TEzViewText view, String text, int index, String filePath, String reason, TextSplitMode splitMode) {
        this.view = view;
        this.text = text;
        this.index = index;
        this.filePath = filePath;
        this.reason = reason;
        this.splitMode = splitMode;
    }

    @Override
    public final void run() {
        TEzViewText.drawRunAlt(this.view, this.text, this.index, this.filePath, this.reason, this.splitMode);
    }
}

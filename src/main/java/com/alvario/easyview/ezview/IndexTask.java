/*
 * Snapshots the text length and each LineInfo's start at construction, then execute writes them on
 * a new thread to a UTF-8 file: the length on the first line, then one start per line.
 */
package com.alvario.easyview.ezview;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.text.TextBuffer;
import tts.text.LineInfo;

/**
 * Writes a laid-out text's line starts to an index file in the background, one per line, so the
 * file can be shown again without laying it out.
 */
final class IndexTask {
    private final int textLength;
    private final List<Integer> starts = new ArrayList<>();
    private final String indexFile;

    /**
     * lines is a raw list; entries that are not LineInfo are skipped.
     */
    IndexTask(TextBuffer text, List lines, String indexFile) {
        this.textLength = text == null ? 0 : text.size();
        if (lines != null) {
            for (Object line : lines) {
                if (line instanceof LineInfo) starts.add(((LineInfo) line).start);
            }
        }
        this.indexFile = indexFile;
    }

    void execute() {
        // Without a file name or any line start nothing is written and no thread starts.
        if (indexFile == null || indexFile.isEmpty() || starts.isEmpty()) {
            return;
        }
        new Thread(() -> {
            // A failure to open or write is swallowed; try-with-resources closes the writer either
            // way.
            try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(indexFile), StandardCharsets.UTF_8))) {
                w.write(Integer.toString(textLength));
                w.newLine();
                for (int start : starts) {
                    w.write(Integer.toString(start));
                    w.newLine();
                }
            } catch (Exception ignored) {
            }
        }, "text-index").start();
    }
}

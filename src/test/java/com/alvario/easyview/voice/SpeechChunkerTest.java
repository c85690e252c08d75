/*
 * Reads a two-sentence page through the chunker, starting each read where the last chunk ended. It
 * checks that the chunks come out one sentence each and in order, that the end position always
 * moves forward, and that a read from the final position gives empty text.
 */
package com.alvario.easyview.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvario.easyview.actMain;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.text.TextBuffer;
import tts.text.SpeechChunker;

/** Read-aloud takes a page sentence by sentence, in order, to its end. */
@RunWith(RobolectricTestRunner.class)
public class SpeechChunkerTest {

    @Test
    public void pageIsReadSentenceBySentenceInOrder() {
        Context ctx = Robolectric.buildActivity(actMain.class).setup().get();
        TextBuffer page = new TextBuffer().setString("The cat sat on the mat.\nThe dog ran far away.\n");
        SpeechChunker chunker = SpeechChunker.create().setSource(page);
        List<String> said = new ArrayList<>();
        int pos = 0;
        // Ten rounds cap the loop in case the chunker never advances; the empty string ends the
        // page.
        for (int i = 0; i < 10; i++) {
            String s = chunker.readText(ctx, page, pos);
            if (s.isEmpty()) break;
            said.add(s.trim());
            // The end must lie past the start, or the same sentence would be read again.
            assertTrue(chunker.getEnd() > pos);
            pos = chunker.getEnd();
        }
        assertEquals(2, said.size());
        assertTrue(said.get(0).contains("cat") && !said.get(0).contains("dog"));
        assertTrue(said.get(1).contains("dog"));
        assertFalse(chunker.readText(ctx, page, pos).length() > 0);
    }
}

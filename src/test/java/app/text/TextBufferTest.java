package app.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The backward search the reader's chapter search uses (previous hit): a word the text starts with
 * is found too.
 */
public class TextBufferTest {
    @Test
    public void backwardSearchFindsAHitAtTheStart() {
        TextBuffer text = new TextBuffer("Chapter one begins. Chapter two follows.");
        char[] word = "chapter".toCharArray();
        int second = text.toString().lastIndexOf("Chapter");
        assertEquals(second, TextBuffer.lastIndexOf(text, text.size() - 1, word, true, false));
        // from just before the second hit, the one at the start of the text is the previous hit
        assertEquals(0, TextBuffer.lastIndexOf(text, second - 1, word, true, false));
    }
}

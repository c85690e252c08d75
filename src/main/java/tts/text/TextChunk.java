/*
 * Holds one parsed piece: its CharType, text, starting text length and pos.
 */
package tts.text;

public class TextChunk {
    String text;
    int length = 0;
    int pos = 0;
    CharType type = CharType.NONE;

    public TextChunk(CharType t, String d) {
        this.type = t;
        this.text = d;
        this.length = d.length();
    }
}

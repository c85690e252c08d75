package tts.text;

/** A tag's place in the text: the character offset its marker starts at. */
public class TagPos {
    public int offset;

    public TagPos(int offset) {
        this.offset = offset;
    }
}

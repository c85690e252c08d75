package tts.text;

import java.util.Locale;

import app.text.TextBuffer;

/** Prepares a page's text to be read aloud: symbols and numbers left out as set. */
public final class TextSpeechBuilder {
    private boolean skipSymbols;
    private boolean skipNumbers;
    private boolean speakAll = true;
    private Locale locale = Locale.getDefault();

    private TextSpeechBuilder() {
    }

    public static TextSpeechBuilder builder() {
        return new TextSpeechBuilder();
    }

    public TextSpeechBuilder setSkipSymbols(boolean skip) {
        skipSymbols = skip;
        return this;
    }

    public TextSpeechBuilder setSkipNumbers(boolean skip) {
        skipNumbers = skip;
        return this;
    }

    public TextSpeechBuilder setLocale(Locale l) {
        if (l != null) locale = l;
        return this;
    }

    /** Everything is read, Latin words in a non-English reading too. */
    public TextSpeechBuilder setSpeakAll(boolean all) {
        speakAll = all;
        return this;
    }

    /** Rewrites the buffer: symbols become pauses, numbers and (unless all is read) foreign words drop out. */
    public TextBuffer build(TextBuffer buffer) {
        if (buffer == null) return null;
        SpeechTextFilter.create().spec(skipSymbols).english(speakAll).locale(locale).apply(buffer);
        if (skipNumbers) buffer.setString(buffer.asString().replaceAll("\\p{Nd}+", " "));
        return buffer;
    }
}

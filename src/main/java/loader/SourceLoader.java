package loader;

import android.content.Context;

import ruby.RubySource;

/** Gives the text view its reading source, made once. */
public final class SourceLoader {
    private SourceLoader() {
    }

    public static RubySource load(Context context, RubySource current) {
        return current != null ? current : new RubySource(context);
    }
}

package loader;

import android.content.Context;

import ruby.RubySource;

/** Gives the text view its reading source, made once. */
public final class SourceLoader {
    private SourceLoader() {
    }

    public static RubySource load(Context context, RubySource current) {
        if (current != null) return current;
        RubySource source = new RubySource(context);
        com.alvario.easyview.ezview.ImageCache.register(source);
        return source;
    }
}

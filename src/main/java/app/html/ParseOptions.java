package app.html;

import java.util.ArrayList;
import java.util.List;

/**
 * The styles HtmlParser saves as elements open, so that closing one restores the style that held
 * before it. Entries are keyed by lower-case tag name; a pop takes the newest entry of that name.
 */
public class ParseOptions {
    private final List<String> names = new ArrayList<>();
    private final List<ComputedStyle> styles = new ArrayList<>();

    public void pushTag(HtmlTag tag, ComputedStyle style) {
        pushNamed(tag.name(), style);
    }

    public ComputedStyle popTag(HtmlTag tag) {
        return popNamed(tag.name());
    }

    public void pushNamed(String name, ComputedStyle style) {
        names.add(name.toLowerCase());
        styles.add(new ComputedStyle(style));
    }

    /** The saved style of the newest open name, or null when none is open. */
    public ComputedStyle popNamed(String name) {
        String key = name.toLowerCase();
        for (int i = names.size() - 1; i >= 0; i--) {
            if (names.get(i).equals(key)) {
                names.remove(i);
                return styles.remove(i);
            }
        }
        return null;
    }

    public void clear() {
        names.clear();
        styles.clear();
    }
}

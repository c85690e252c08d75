package app.html;

import app.text.AttributeMap;

import java.util.ArrayList;
import java.util.List;

/**
 * What converting a book's pages gathers: image entries and their ids (ids: entry to id, paths:
 * id to entry, targets: id to the extracted file, order: entries as first met), the name index
 * of anchors and sections, ruby texts and link targets by marker key.
 */
public class BookContext {
    public final AttributeMap rubyTexts = new AttributeMap();
    public final AttributeMap links = new AttributeMap();
    public boolean hasRuby = false;
    public boolean hasLinks = false;
    public int rubyCount = 0;
    public int linkCount = 0;
    public boolean stale = false;

    private final AttributeMap nameIndex = new AttributeMap();
    private final AttributeMap ids = new AttributeMap();
    private final AttributeMap paths = new AttributeMap();
    private final AttributeMap targets = new AttributeMap();
    private final List<String> order = new ArrayList<>();
    private final List<String> images = new ArrayList<>();
    private boolean hasImages = false;
    private int lastId = 0;

    public void clear() {
        rubyTexts.clear();
        links.clear();
        hasRuby = false;
        hasLinks = false;
        rubyCount = 0;
        linkCount = 0;
        stale = false;
        nameIndex.clear();
        images.clear();
        hasImages = false;
        clearIds();
        clearOrder();
        lastId = 0;
    }

    public void resetAll() {
        clear();
    }

    public void resetCounts() {
        rubyCount = 0;
        linkCount = 0;
    }

    public void clearRubyTexts() {
        rubyTexts.clear();
    }

    public void clearIds() {
        ids.clear();
        paths.clear();
        targets.clear();
    }

    public void clearOrder() {
        order.clear();
    }

    /** Anchor names and sections ("@@~" + path) to their numbers. */
    public AttributeMap getNameIndex() {
        return nameIndex;
    }

    public int nextId() {
        return ++lastId;
    }

    /** A new id for an entry; putting it in the maps is the caller's. */
    public String newId(String path) {
        return String.valueOf(nextId());
    }

    /** The id an image (or a table, "<" + its rows) is shown by, registering the entry when new. */
    public String registerImage(String path) {
        String id = ids.get(path);
        if (id.isEmpty()) {
            id = newId(path);
            ids.put(path, id);
            paths.put(id, path);
        }
        if (!order.contains(path)) {
            order.add(path);
        }
        return id;
    }

    public AttributeMap getIds() {
        return ids;
    }

    public AttributeMap getPaths() {
        return paths;
    }

    public AttributeMap getTargets() {
        return targets;
    }

    public AttributeMap getImageMap() {
        return targets;
    }

    public AttributeMap getImageNames() {
        return paths;
    }

    public List<String> getOrder() {
        return order;
    }

    public List<String> getImages() {
        return images;
    }

    /** Ruby texts by marker key (saved with the book's cache). */
    public AttributeMap getRubyTexts() {
        return rubyTexts;
    }

    /** Link targets by marker key (saved with the book's cache). */
    public AttributeMap getLinks() {
        return links;
    }

    public boolean hasImages() {
        return hasImages;
    }

    public void setHasImages(boolean hasImages) {
        this.hasImages = hasImages;
    }

    /** The book sets its own colours / asks the screen to stay on; read once by the viewer. */
    private boolean bookColor = false;
    private boolean keepAwake = false;
    /** Note texts by note id. */
    private final Notes notes = new Notes();

    /** The targets of the book's link (comment) markers by marker key: the links map. */
    public final class Notes {
        public String getNoteText(String id) {
            return links.get(id);
        }
    }

    public Notes getNotes() {
        return notes;
    }

    public boolean hasBookColor() {
        return bookColor;
    }

    public void setBookColor(boolean bookColor) {
        this.bookColor = bookColor;
    }

    public boolean isKeepAwake() {
        return keepAwake;
    }

    public void setKeepAwake(boolean keepAwake) {
        this.keepAwake = keepAwake;
    }

    /** Sections of the text: anchor and section names to their numbers. */
    public AttributeMap getSection() {
        return nameIndex;
    }

    /** Link markers by the "#id" of their element (a link's own id names its marker key). */
    public AttributeMap getAnchors() {
        return links;
    }

    /** The images of the book: ids to extracted files. */
    public AttributeMap getAttributeMap() {
        return targets;
    }

    /** Registers an image shown by key. */
    public void add(String key, String path) {
        ids.put(path, key);
        paths.put(key, path);
        if (!order.contains(path)) {
            order.add(path);
        }
        hasImages = true;
    }
}

package opds;

/** An author of a feed entry. */
public class FeedAuthor {
    public final String name;
    public final String uri;

    public FeedAuthor(String name, String uri) {
        this.name = name == null ? "" : name;
        this.uri = uri == null ? "" : uri;
    }
}

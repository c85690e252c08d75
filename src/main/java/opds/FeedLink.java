package opds;

/** A menu link of a feed (self, search, start). */
public class FeedLink {
    public LinkType type = LinkType.NONE;
    public String url = "";
    public String title = "";
}

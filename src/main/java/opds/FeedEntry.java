package opds;

import java.util.List;

/**
 * One entry of an OPDS feed as OpdsParser builds it: its texts, authors, menus and the links it
 * carries (navigation, download, pictures, feed pages).
 */
public class FeedEntry {
    public EntryType type = EntryType.ENTRY;
    public String id = "";
    public String title = "";
    public String content = "";
    public String updated = "";
    public String language = "";
    public String summary = "";
    public String icon = "";
    public String searchUrl = "";
    public List<FeedAuthor> authors = null;
    public String authorNames = "";
    public String authorUri = "";
    public List<FeedLink> menuLinks = null;
    public LinkType linkType = LinkType.NONE;
    public String linkUrl = "";
    public String fileUrl = "";
    public String fileExt = "";
    public String upUrl = "";
    public String firstUrl = "";
    public String lastUrl = "";
    public String prevUrl = "";
    public String nextUrl = "";
    public String imageUrl = "";
    public String thumbUrl = "";
    /** The second line a row shows: the author names. */
    public String subtitle = "";
    /** The third line a row shows: the downloadable file's type. */
    public String extra = "";
    /** The feed's start link: the catalogue's root the Root button returns to. */
    public String startPath = "";
    /** The feed's self link: the address this page was served under. */
    public String selfUrl = "";
}

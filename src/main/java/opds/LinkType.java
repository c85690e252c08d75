package opds;

/**
 * What a link of an OPDS entry leads to: a navigation or download link, a picture, a page of
 * the feed, or one of the catalogue's menus.
 */
public enum LinkType {
    NONE,
    LINK,
    DOWN,
    IMAGE,
    IMAGE_THUMB,
    LINK_UP,
    LINK_FIRST,
    LINK_LAST,
    LINK_PREV,
    LINK_NEXT,
    MENU_SELF,
    MENU_SEARCH,
    MENU_START;

    /** An unknown or empty name gives NONE. */
    public static LinkType fromString(String name) {
        try {
            return valueOf(name);
        } catch (Exception e) {
            return NONE;
        }
    }
}

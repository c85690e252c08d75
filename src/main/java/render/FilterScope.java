package render;

/** Which part of a page an image filter works on. */
public enum FilterScope {
    ALL
}

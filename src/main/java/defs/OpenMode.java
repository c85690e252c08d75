package defs;

/** How a file is opened: AUTO lets its type pick the viewer. */
public enum OpenMode {
    AUTO
}

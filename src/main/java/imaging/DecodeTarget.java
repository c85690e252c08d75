package imaging;

/** What a decoded image is for: a page of the viewer (NONE), a thumbnail, or the background. */
public enum DecodeTarget {
    NONE,
    THUMBNAIL,
    BACKGROUND
}

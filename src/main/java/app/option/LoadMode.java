package app.option;

/** How pages are loaded: NORMAL, or FAST (fewer checks while paging). */
public enum LoadMode {
    NORMAL, FAST
}

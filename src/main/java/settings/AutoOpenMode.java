package settings;

/** Whether the browser opens the next file on its own: NONE never, NEXT when the setting is on. */
public enum AutoOpenMode {
    NONE,
    NEXT,
}

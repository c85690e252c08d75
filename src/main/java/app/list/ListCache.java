package app.list;

/** A list cache the settings object keeps; nothing reads it yet. */
public class ListCache {
}

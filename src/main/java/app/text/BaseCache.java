package app.text;

/** An entry kept in a LockedCache. */
public abstract class BaseCache {
}

package app.stats;

/** A reading statistic the settings object keeps; nothing reads it yet. */
public class PageStats {
}

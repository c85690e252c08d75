/*
 * Three file sort orders, used as plain constants without conversions.
 */
package app.viewer.option;

public enum SortOrder {
    NAME,
    RANDOM,
    SYSTEM,
    ;
}

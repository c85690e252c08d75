/*
 * Three display conditions, used as plain constants without conversions.
 */
package app.viewer.option;

public enum DisplayCondition {
    NONE,
    TEXT,
    ALWAYS
}

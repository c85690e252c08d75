package app.viewer.option;

/**
 * The gesture handler a viewer hands to its read-aloud controller when it creates it; the
 * controller keeps it with its page type. A viewer with no gestures of its own passes a plain one.
 */
public abstract class GestureSetting {
}

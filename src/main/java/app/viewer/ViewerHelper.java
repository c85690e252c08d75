package app.viewer;

import app.viewer.option.DisplayCondition;

/** Checks for the viewer screens. */
public final class ViewerHelper {
    private ViewerHelper() {
    }

    /** Whether read-aloud may run under the display condition. */
    public static boolean apply(DisplayCondition condition) {
        return TtsController.isVoiceSupported(condition);
    }
}

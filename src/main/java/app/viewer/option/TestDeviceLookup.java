package app.viewer.option;

/** The settings a read-aloud controller is made with (actViewImage.createDefaultSetting gives them); it reads none yet. */
public final class TestDeviceLookup {
}

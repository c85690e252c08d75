package app.viewer;

/** The image viewer's automatic effect switch ("EasyView"): on or off. */
public class EasyView {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

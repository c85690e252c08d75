/*
 * Holds nine public backup flags, all true except backupDevicePasswords under the no-argument
 * constructor, and a second constructor can switch that one on. copyFrom overwrites every flag
 * from another instance. The getShow* accessors each return one backup flag under a display name:
 * getShowDate returns backupText and getShowTitle returns backupApp, for example.
 * backupDevicePasswords has no such accessor.
 */
package app.viewer;

/**
 * Which parts of the settings a backup holds ("Config.Backup.*"); all but the device passwords by default.
 */
public class DisplayOptions {
    public boolean backupApp = true;
    public boolean backupText  = true;
    public boolean backupImage  = true;
    public boolean backupHistory  = true;
    public boolean backupFavorites  = true;
    public boolean backupBookmarks  = true;
    public boolean backupDictionaries = true;
    public boolean backupDevices = true;
    public boolean backupDevicePasswords = false;

    public DisplayOptions() {
    }
    /**
     * With the flag the device passwords are backed up too. All other flags keep their defaults.
     */
    public DisplayOptions(boolean withDevicePasswords) {
        // A false argument leaves the field at its default false, so both constructors then build
        // equal options.
        if (withDevicePasswords) {
            backupDevicePasswords = true;
        }
    }

    /**
     * Copies all nine flags, backupDevicePasswords included; a null src throws
     * NullPointerException at the first read.
     */
    public void copyFrom(DisplayOptions src) {
        this.backupApp = src.backupApp;
        this.backupText  = src.backupText;
        this.backupImage  = src.backupImage;
        this.backupHistory  = src.backupHistory;
        this.backupFavorites  = src.backupFavorites;
        this.backupBookmarks = src.backupBookmarks;
        this.backupDictionaries  = src.backupDictionaries;
        this.backupDevices  = src.backupDevices;
        this.backupDevicePasswords = src.backupDevicePasswords;
    }

    public boolean getShowDate() {
        return backupText;
    }
    public boolean getShowSize() {
        return backupImage;
    }

    public boolean getShowType() {
        return backupHistory;
    }
    public boolean getShowPath() {
        return backupFavorites;
    }

    public boolean getShowIcon() {
        return backupDictionaries;
    }

    public boolean getShowTags() {
        return backupDevices;
    }
    public boolean getShowPages() {
        return backupBookmarks;
    }

    public boolean getShowTitle() {
        return backupApp;
    }
}

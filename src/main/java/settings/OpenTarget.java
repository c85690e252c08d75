package settings;

import app.files.FileRecord;

/** The record a file opens at, as the settings resolved it (its reading position). */
public class OpenTarget {

    public final FileRecord record;

    public OpenTarget(FileRecord record) {
        this.record = record;
    }
}

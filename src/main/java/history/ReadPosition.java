package history;

import app.files.FileRecord;

/** The page a stored path names. */
public final class ReadPosition {
    private final int page;

    private ReadPosition(int page) {
        this.page = page;
    }

    /** The position in a record path; null when the path does not parse. */
    public static ReadPosition parse(String path) {
        FileRecord record = FileRecord.parse(path);
        return record == null ? null : new ReadPosition(record.getCurrentPage());
    }

    public int getPage() {
        return page;
    }
}

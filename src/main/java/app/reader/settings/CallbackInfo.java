package app.reader.settings;

import app.files.FileRecord;

/**
 * The reading progress of one list entry: the entry's record, the record its reading position
 * comes from (the history or bookmark entry) and the last read record, with the page text, the
 * percent read (as text, "" when unknown) and the time it was read.
 */
public class CallbackInfo {
    public FileRecord record = null;
    public FileRecord readRecord = null;
    public FileRecord lastRecord = null;
    public String pageInfo = "";
    public String percent = "";
    public long readTime = 0L;
}

package app.html;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.TextView;

import app.doc.ReaderSession;

/** Draws an embedded entry (a table's row text, see EmbeddedImage) into a bitmap with HtmlTable. */
public class EmbeddedImageDecoder {
    private final Context context;
    private final ReaderSession session;
    private TextView view = null;
    private HtmlTable table = null;
    private Bitmap data = null;

    public EmbeddedImageDecoder(Context context, ReaderSession session) {
        this.context = context;
        this.session = session;
    }

    public void setView(TextView view) {
        this.view = view;
    }

    public void prepare() {
        table = new HtmlTable(context, session);
        table.setTextView(view);
        data = null;
    }

    /** rows is the text after the leading '<'. */
    public boolean decode(String rows) {
        if (table == null) {
            prepare();
        }
        table.parseRows(rows);
        data = table.render();
        return data != null;
    }

    public Bitmap getData() {
        return data;
    }
}

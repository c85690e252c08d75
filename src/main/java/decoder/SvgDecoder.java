package decoder;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import app.files.FileRecord;

/**
 * An SVG document the reader shows beside its text: made for a file whose name ends in .svg, it
 * holds the page the reader is on. An SVG is one page.
 */
public class SvgDecoder {
    private final SVG svg;
    private int page;

    private SvgDecoder(SVG svg) {
        this.svg = svg;
    }

    /** The decoder of the SVG file the record text names; null for any other file or a bad SVG. */
    public static SvgDecoder create(String name) {
        try {
            FileRecord record = FileRecord.parse(name);
            String path = record != null ? record.getFileName() : name;
            if (path == null || !path.toLowerCase().endsWith(".svg") || !new File(path).isFile()) return null;
            try (InputStream in = new FileInputStream(path)) {
                return new SvgDecoder(SVG.getFromInputStream(in));
            }
        } catch (Exception e) {
            return null;
        }
    }

    public void setPage(int page) {
        this.page = Math.max(0, Math.min(page, getPageCount() - 1));
    }

    public int getPage() {
        return page;
    }

    public int getPageCount() {
        return 1;
    }

    public SVG getSvg() {
        return svg;
    }
}

package archive;

import java.io.InputStream;

public class EggArchive extends ArchiveReader {

    public EggArchive(ArchiveExtractor context, boolean verifyId) {
        super(context, verifyId);
        super.setFormat(ArchiveType.EGG);
    }

    public EggArchive(ArchiveExtractor context, boolean verifyId, InputStream stream, String path, boolean allowMultipleImages) throws Exception {
        this(context, verifyId);
        boolean opened = openStream(stream, path, allowMultipleImages);
        // A failed open always throws; with hasPasswordError() set the message is the password
        // variant, so the two cases stay distinguishable.
        if (!opened) {
            if (hasPasswordError()) {
                throw new Exception("zip.open.password error");
            }
            throw new Exception("zip.open error");
        }
    }


}

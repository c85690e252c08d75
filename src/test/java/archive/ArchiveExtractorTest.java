/*
 * Runs ArchiveExtractor on archives the test builds itself: ZIPs with zip4j, a 7z with
 * 7-Zip-JBinding, a .tar.gz with Commons Compress, and RARs from hand-written blocks. Most tests
 * go through assertPages, which opens an archive, compares its sorted entry names and extracts the
 * first entry. Other tests cover the password path through PasswordStore and
 * ReaderSession.pendingText, and extraction into a folder. The rest cover listing one folder,
 * concurrent reads from one RAR reader, and the static ZIP-writing calls.
 */
package archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import app.config.ContextUtils;
import app.doc.ReaderSession;
import com.alvario.easyview.actMain;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.sf.sevenzipjbinding.IOutCreateArchive7z;
import net.sf.sevenzipjbinding.IOutCreateCallback;
import net.sf.sevenzipjbinding.IOutItem7z;
import net.sf.sevenzipjbinding.ISequentialInStream;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.OutItemFactory;
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream;
import net.sf.sevenzipjbinding.util.ByteArrayStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * The program's archive layer lists and extracts the pages of a ZIP, a password ZIP, a RAR,
 * a 7z and a .tar.gz, refuses a wrong password and a broken archive, and builds a ZIP of a folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveExtractorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private final byte[] page1 = png(1);
    private final byte[] page2 = png(2);

    @Before
    public void start() {
        // The activity is set up in full and registered as the primary activity before any archive
        // call uses the context.
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        ContextUtils.setPrimaryActivity(main);
        context = main;
    }

    /**
     * Only the first four bytes follow the start of the PNG signature; the rest is filler (byte i
     * is i * seed), enough to tell the 301- and 302-byte pages apart, not a decodable image.
     */
    private static byte[] png(int seed) {
        byte[] data = new byte[300 + seed];
        data[0] = (byte) 0x89; data[1] = 'P'; data[2] = 'N'; data[3] = 'G';
        for (int i = 4; i < data.length; i++) data[i] = (byte) (i * seed);
        return data;
    }

    /**
     * name is relative to the temporary root and may include folders, which are created first.
     */
    private File write(String name, byte[] data) throws Exception {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** Opens like the viewer: the entries it pages through, and the bytes of each page. */
    private void assertPages(String archivePath, String... names) throws Exception {
        // Only names[0] is extracted and compared with page1, so every archive passed in must hold
        // page1 under its first name in sorted order. The output path includes the archive's file
        // name, so calls for different archives do not write to the same file.
        ArchiveExtractor extractor = new ArchiveExtractor(true);
        assertTrue(extractor.openArchive(context, archivePath));
        List<String> entries = new ArrayList<>(extractor.getEntries());
        Collections.sort(entries);
        assertEquals(List.of(names), entries);
        File out = new File(tmp.getRoot(), "pages/" + new File(archivePath).getName() + "/" + names[0]);
        assertTrue(extractor.extractEntry(context, out.getPath(), names[0]));
        assertArrayEquals(page1, Files.readAllBytes(out.toPath()));
        extractor.closeArchive();
    }

    @Test
    public void zipPagesAreListedAndExtracted() throws Exception {
        File zip = new File(tmp.getRoot(), "comic.zip");
        try (ZipFile z = new ZipFile(zip)) {
            // addFile stores each file under its own name without the src folder, which is why the
            // entries are p01.png and p02.png.
            z.addFile(write("src/p01.png", page1));
            z.addFile(write("src/p02.png", page2));
        }
        assertPages(zip.getPath(), "p01.png", "p02.png");
    }

    @Test
    public void passwordZipAsksForThePasswordAndOpensWithTheRightOne() throws Exception {
        File zip = new File(tmp.getRoot(), "locked.zip");
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        // AES: ZipCrypto's one-byte password check lets a wrong password through 1 time in 256 (then a bad-data error, not the password's)
        params.setEncryptionMethod(EncryptionMethod.AES);
        try (ZipFile z = new ZipFile(zip, "secret".toCharArray())) {
            z.addFile(write("src/p01.png", page1), params);
        }
        String path = zip.getPath();
        File out = new File(tmp.getRoot(), "page.png");

        // Neither a missing password nor a wrong one may give the page. Each must leave the
        // password error set, name this archive in pendingText and write no file. pendingText is
        // cleared every round so a value left from the round before cannot pass the check.
        for (String password : new String[] {null, "wrong"}) {
            ReaderSession.pendingText = "";
            PasswordStore.storePassword(path, password);
            ArchiveExtractor extractor = new ArchiveExtractor(true);
            // The && skips extraction when opening fails, so either step may be the one that
            // refuses.
            assertFalse(extractor.openArchive(context, path) && extractor.extractEntry(context, out.getPath(), "p01.png"));
            // the password dialog is asked for this archive
            assertTrue(extractor.hasPasswordError());
            assertEquals(path, ReaderSession.pendingText);
            assertFalse(out.exists());
        }

        PasswordStore.storePassword(path, "secret");
        assertPages(path, "p01.png");
    }

    @Test
    public void rarPagesAreListedAndExtracted() throws Exception {
        File rar = write("comic.rar", storedRar("p01.png", page1, "p02.png", page2));
        assertPages(rar.getPath(), "p01.png", "p02.png");
    }

    /** Two threads reading the pages of one RAR through its junrar reader each get their own page. */
    @Test
    public void rarPagesReadFromTwoThreadsAreEachTheirPage() throws Exception {
        File rar = write("comic.rar", storedRar("p01.png", page1, "p02.png", page2));
        // One reader is shared by both threads. Each thread reads its own page 50 times and adds
        // any mismatch to an AtomicInteger, since both threads update the count.
        RarArchive reader = new RarArchive(new ArchiveExtractor(true), true, null, rar.getPath(), true);
        java.util.concurrent.atomic.AtomicInteger wrong = new java.util.concurrent.atomic.AtomicInteger();
        Thread other = new Thread(() -> { for (int i = 0; i < 50; i++) if (!java.util.Arrays.equals(page2, reader.readBytes("p02.png"))) wrong.incrementAndGet(); });
        other.start();
        for (int i = 0; i < 50; i++) if (!java.util.Arrays.equals(page1, reader.readBytes("p01.png"))) wrong.incrementAndGet();
        other.join();
        assertEquals(0, wrong.get());
    }

    @Test
    public void sevenZipPagesAreListedAndExtracted() throws Exception {
        File file = new File(tmp.getRoot(), "comic.7z");
        make7z(file, new String[] {"p01.png", "p02.png"}, new byte[][] {page1, page2});
        assertPages(file.getPath(), "p01.png", "p02.png");
    }

    @Test
    public void tarGzHoldsTheTarOfThePages() throws Exception {
        // The tar is built in memory first so that its exact bytes can be compared with what comes
        // back out of the gzip.
        ByteArrayOutputStream tarBytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(tarBytes)) {
            for (String name : new String[] {"p01.png", "p02.png"}) {
                byte[] data = name.equals("p01.png") ? page1 : page2;
                TarArchiveEntry entry = new TarArchiveEntry(name);
                entry.setSize(data.length);
                tar.putArchiveEntry(entry);
                tar.write(data);
                tar.closeArchiveEntry();
            }
        }
        File tgz = new File(tmp.getRoot(), "comic.tar.gz");
        try (OutputStream out = new GzipCompressorOutputStream(new FileOutputStream(tgz))) {
            out.write(tarBytes.toByteArray());
        }
        ArchiveExtractor gz = new ArchiveExtractor(true);
        assertTrue(gz.openArchive(context, tgz.getPath()));
        // The gzip layer lists one entry, named after the file without its .gz. Extracting that
        // entry yields the tar itself, which is then opened as an archive of its own.
        assertEquals(List.of("comic.tar"), gz.getEntries());
        File tar = new File(tmp.getRoot(), "out/comic.tar");
        assertTrue(gz.extractEntry(context, tar.getPath(), "comic.tar"));
        assertArrayEquals(tarBytes.toByteArray(), Files.readAllBytes(tar.toPath()));
        assertPages(tar.getPath(), "p01.png", "p02.png");
    }

    @Test
    public void truncatedArchiveGivesNoPageAndAsksNoPassword() throws Exception {
        byte[] whole = storedRar("p01.png", page1);
        // Drops the last 150 bytes (301 / 2 in integer division): the 7-byte closing block and 143
        // bytes of the stored page, so the archive breaks inside the data rather than in a header.
        byte[] half = new byte[whole.length - page1.length / 2];
        System.arraycopy(whole, 0, half, 0, half.length);
        File broken = write("broken.rar", half);
        File out = new File(tmp.getRoot(), "page.png");
        ReaderSession.pendingText = "";
        ArchiveExtractor extractor = new ArchiveExtractor(true);
        assertFalse(extractor.openArchive(context, broken.getPath()) && extractor.extractEntry(context, out.getPath(), "p01.png"));
        // A damaged archive must not be taken for a locked one: there is no password error, and
        // pendingText stays empty.
        assertFalse(extractor.hasPasswordError());
        assertEquals("", ReaderSession.pendingText);
        assertFalse(out.exists());
    }

    @Test
    public void extractingUnpacksIntoAFolderNamedAfterTheArchiveAndStopsAtAnEscapingEntry() throws Exception {
        File zip = new File(tmp.getRoot(), "comic.zip");
        try (ZipFile z = new ZipFile(zip)) {
            z.addFile(write("src/p01.png", page1));
        }
        File dest = tmp.newFolder("dest");
        // The listener may be null here; the page lands in a folder named after the archive
        // without its .zip.
        assertTrue(ArchiveExtractor.extractArchive(context, dest.getPath(), zip.getPath(), null));
        assertArrayEquals(page1, Files.readAllBytes(new File(dest, "comic/p01.png").toPath()));

        File evil = new File(tmp.getRoot(), "evil.zip");
        try (ZipFile z = new ZipFile(evil)) {
            ZipParameters params = new ZipParameters();
            // This entry name climbs out of the target folder: extracted as written, it would land
            // at dest/escaped.png.
            params.setFileNameInZip("../escaped.png");
            z.addStream(new java.io.ByteArrayInputStream(page2), params);
        }
        int[] failed = new int[1];
        assertFalse(ArchiveExtractor.extractArchive(context, dest.getPath(), evil.getPath(), new ArchiveExtractor.ExtractListener() {
            @Override
            public void onFailed(int total, int index) {
                failed[0]++;
            }
        }));
        // onFailed is called once, for the single entry, and nothing is written outside the
        // folder.
        assertEquals(1, failed[0]);
        assertFalse(new File(dest, "escaped.png").exists());
    }

    @Test
    public void aFolderListsOnlyItsOwnPagesNotThoseOfAFolderWithALongerName() throws Exception {
        File zip = new File(tmp.getRoot(), "chapters.zip");
        try (ZipFile z = new ZipFile(zip)) {
            // addFolder keeps the folder name, so the entries are ch1/p01.png and ch10/p01.png.
            // ch1 is a prefix of ch10, and a plain starts-with test on the names would count
            // ch10's page as one of ch1's.
            z.addFolder(new File(write("ch1/p01.png", page1).getParent()));
            z.addFolder(new File(write("ch10/p01.png", page2).getParent()));
        }
        // the reader the webtoon viewer lists a chapter folder with
        ArchiveReader reader = viewer.ArchiveManager.getInstance().openReader(context, zip.getPath());
        assertEquals(List.of("ch1/p01.png"), reader.listEntries(context, "ch1"));
    }

    @Test
    public void folderIsCompressedToZip() throws Exception {
        write("book/p01.png", page1);
        write("book/p02.png", page2);
        File zip = new File(tmp.getRoot(), "book.zip");
        // The static ZIP writer is used in the order open, add folder, close, and it is closed
        // before the file is read back. The folder name stays at the front of each entry.
        assertTrue(ArchiveExtractor.openZipFile(zip.getPath(), false));
        assertTrue(ArchiveExtractor.addToZipFile(new File(tmp.getRoot(), "book").getPath()));
        ArchiveExtractor.closeZip();
        assertPages(zip.getPath(), "book/p01.png", "book/p02.png");
    }

    /**
     * Writes a 7z with entry names[i] holding data[i], so both arrays must be the same length
     * because the callback indexes them together.
     */
    public static void make7z(File file, String[] names, byte[][] data) throws Exception {
        // the native library goes where the program puts it, not into the temp folder other runs share
        if (SevenZip.isAutoInitializationWillOccur()) {
            SevenZip.initSevenZipFromPlatformJAR(RuntimeEnvironment.getApplication().getCacheDir());
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            IOutCreateArchive7z out = SevenZip.openOutArchive7z();
            // For each index the callback first gives the entry's path and size and then a stream
            // of its bytes; the progress callbacks do nothing.
            out.createArchive(new RandomAccessFileOutStream(raf), names.length, new IOutCreateCallback<IOutItem7z>() {
                public void setOperationResult(boolean ok) { }
                public void setTotal(long total) { }
                public void setCompleted(long complete) { }
                public IOutItem7z getItemInformation(int index, OutItemFactory<IOutItem7z> factory) {
                    IOutItem7z item = factory.createOutItem();
                    item.setDataSize((long) data[index].length);
                    item.setPropertyPath(names[index]);
                    return item;
                }
                public ISequentialInStream getStream(int index) {
                    return new ByteArrayStream(data[index], true);
                }
            });
            out.close();
        }
    }

    /** A RAR 2.9 archive whose files are stored uncompressed. */
    public static byte[] storedRar(Object... nameAndData) throws Exception {
        // Arguments alternate a String name and its byte[] data, and an odd count fails at i + 1.
        // The layout is the fixed 7-byte signature, then a block with a six-byte zero body. Each
        // file then gets a block holding the fields below, followed directly by its raw bytes. A
        // closing block with no body ends the archive.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        out.write(block(0x73, 0x0000, new byte[6]));
        for (int i = 0; i < nameAndData.length; i += 2) {
            byte[] name = ((String) nameAndData[i]).getBytes("US-ASCII");
            byte[] data = (byte[]) nameAndData[i + 1];
            CRC32 crc = new CRC32();
            crc.update(data);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The packed and unpacked sizes are equal because the data is stored, not compressed.
            le(body, data.length, 4);          // packed size
            le(body, data.length, 4);          // unpacked size
            body.write(0);                     // host OS
            le(body, crc.getValue(), 4);       // file CRC
            le(body, 0x5A210000L, 4);          // DOS time
            body.write(29);                    // version to unpack
            body.write(0x30);                  // method: store
            le(body, name.length, 2);
            le(body, 0x20, 4);                 // attributes
            body.write(name);
            // For p01.png the body is 32 bytes (25 bytes of fields plus the 7-byte name), so
            // block() writes a size of 39.
            out.write(block(0x74, 0x8000, body.toByteArray()));
            out.write(data);
        }
        out.write(block(0x7B, 0x4000, new byte[0]));
        return out.toByteArray();
    }

    private static byte[] block(int type, int flags, byte[] body) throws Exception {
        // A block is a 2-byte CRC followed by type, 2-byte flags, 2-byte size and body. The size
        // counts all of these, hence 7 + body length. The CRC covers everything after itself, and
        // only its low 16 bits are kept.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(type);
        le(head, flags, 2);
        le(head, 7 + body.length, 2);
        head.write(body);
        byte[] h = head.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, crc.getValue() & 0xFFFF, 2);
        out.write(h);
        return out.toByteArray();
    }

    private static void le(OutputStream out, long value, int bytes) throws Exception {
        // Little-endian: the lowest byte goes first, so 39 in two bytes is written as 0x27, 0x00.
        for (int i = 0; i < bytes; i++) out.write((int) (value >>> (8 * i)) & 0xFF);
    }
}

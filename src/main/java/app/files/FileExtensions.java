/*
 * Holds the app's semicolon-delimited file-extension lists and sorts file names into types with
 * them. Each entry is written as ';.ext;' so that a search for one entry cannot match part of
 * another, and lists are often joined with an extra ';' between parts. initExtensions trims the
 * mutable lists once to what the device and the optional image and archive readers support, and
 * addCustomExtensions rebuilds the text list from the user's extensions. The getters, getFileType
 * and getDocumentType read whatever those two methods left behind, so their results depend on
 * whether and in what order those methods ran. All state is static.
 */
package app.files;

import archive.ArjArchive;
import archive.Bzip2Archive;
import archive.CabArchive;
import archive.ChmArchive;
import archive.GzipArchive;
import archive.IsoArchive;
import archive.LzhArchive;
import archive.RarArchive;
import archive.SevenZipArchive2;
import archive.TarArchive;
import archive.TarGzArchive;
import archive.WimArchive;
import archive.XarArchive;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import app.config.AppUtils;
import app.image.Jp2Support;
import app.image.PdfThumbnailProvider;
import app.image.PsdThumbnailProvider;
import app.image.SvgThumbnailProvider;
import app.image.Picker;
import app.text.TextBuffer;

public abstract class FileExtensions
{
    /**
     * User extensions separated by ';'. They are put at the front of the text lists as those lists
     * are built, and addCustomExtensions splits them into entries.
     */
    public static String customExtensions = "";
    /**
     * When set, getFilteredExtensions and getAllowedExtensions with noCredits return only the
     * marker string, which filterRestricted maps to an empty list.
     */
    public static boolean restricted = false;
    /**
     * Selects the alternate image list, which has no .pdf. In that mode .pdf is added to the text
     * and all-extension lists instead.
     */
    public static boolean useAlternate = false;
    /**
     * Makes initExtensions run its trimming once per process. Later calls return at once, even if
     * customExtensions has changed since.
     */
    private static boolean initialized = false;
    /**
     * Mutable. initExtensions puts customExtensions in front of it, and addCustomExtensions
     * rebuilds it from the fixed base list.
     */
    private static String textExtensions = ";.txt;.smi;.ass;.s2k;.srt;.csv;.url;.nfo;.cmd;.bat;.hwp;.md;.ini;.inf;";
    /**
     * Holds .pdf and .tif/.tiff next to the picture types. initExtensions drops them when PDF or
     * TIFF support is missing and then collapses the empty entries (';;') around .psd and .tif.
     */
    private static String imageExtensions = ";.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic;.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;;.tif;.tiff;;.pdf;";
    /**
     * Same as imageExtensions but without .pdf; used while useAlternate is set.
     */
    private static String imageExtensionsAlt = ";.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic;.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;;.tif;.tiff;";
    private static String htmlExtensions = ";.htm;.html;.xhtml;.xhtml;";
    /**
     * initExtensions cuts the block ';.mobi;;.mobi;.azw;.azw3;.azw4;' out as one exact string on
     * x86 and x64 devices, so this text must stay as it is for that replace to match.
     */
    private static String ebookExtensions = ";.epub;;.mobi;;.mobi;.azw;.azw3;.azw4;;.fb2;";
    private static String chmExtensions = ";.chm;";
    /**
     * Emptied by initExtensions when PDF thumbnails are unsupported. The type checks test isEmpty
     * before matching against it.
     */
    private static String pdfExtensions = ";.pdf;";
    private static String tiffExtensions = ";.tif;.tiff;";
    /**
     * Trimmed per available archive reader by initExtensions. Removing .rar also removes the .cbr
     * comic entry.
     */
    private static String archiveExtensions = ";.zip;.7z;.rar;.bz2;.lha;.lzh;.gz;.tgz;.tar.gz;.tar;.jar;.lhz;.iso;.arj;.xar;.cab;.wim;.ezvthumb;;.cbz;.cbr;";

    // returns an empty string when the extensions carry the restriction marker
    public static String filterRestricted(String extensions) {
        // A null list counts as empty, so the result is never null. Any list that holds the marker
        // anywhere, even joined with real entries, becomes empty.
        if( extensions == null ) extensions = "";
        return !extensions.contains("@_$$_") ? extensions : "";
    }

    public static String getPdfExtensions() {return pdfExtensions;}
    public static String getPdfOnly() {return  ";.pdf;";}
    public static String getPsdExtensions() {return  ";.psd;";}
    public static String getSvgExtensions() {return ";.svg;";}
    public static String getAllExtensions(boolean includeArchive) {
        // Joins text (with the custom entries), .iss, html, ebook and chm lists. The extra ';'
        // between parts keeps each part's edge entries delimited even when a part is empty.
        String ext = ";" + customExtensions + ";" + textExtensions + ";;.iss;;" + htmlExtensions + ";" + ebookExtensions + ";" + chmExtensions;
        if( includeArchive ) ext += ";" + archiveExtensions;
        // In alternate mode .pdf opens as a document, so it joins this list; the alternate image
        // list leaves it out.
        if( useAlternate ) ext += ";;.pdf;";
        return ext;
    }
    public static String getTextAndHtmlExtensions() { String ext =  ";" + customExtensions + ";" + textExtensions + ";" + htmlExtensions + ";;.iss;";
        if( useAlternate ) ext += ";;.pdf;";
        return ext;}
    /**
     * Built from the fixed base list on each call rather than from textExtensions. Entries merged
     * by addCustomExtensions from a passed list are therefore not included; only customExtensions
     * is.
     */
    public static String getTextExtensions() {return ";" + customExtensions + ";;.txt;.smi;.ass;.s2k;.srt;.csv;.url;.nfo;.cmd;.bat;.hwp;.md;.ini;.inf;";}
    public static String getTiffExtensions() {return tiffExtensions;}
    public static String getArchiveExtensions() {return archiveExtensions;}
    public static String getTiffPdfExtensions() { return getTiffPdfJp2Extensions(false); }
    /**
     * A fixed list that ignores what initExtensions removed. excludeAvif only drops the leading
     * .avif entry.
     */
    public static String getTiffPdfJp2Extensions(boolean excludeAvif) {
        return ( excludeAvif) ? ";.tif;.tiff;.pdf;.jp2;" : ";.avif;.tif;.tiff;.pdf;.jp2;";
    }

    /**
     * The first match wins, so branch order settles overlaps: a type listed in customExtensions is
     * TEXT even if it is also an image or archive type. The local image list stops before .pdf and
     * .tif, so those fall through to the PDF and TIFF branches.
     */
    public static FileType getFileType(String fileName) {
        String imageExt = ";.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic;.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;";
        if( AppUtils.matchesExtension( fileName, ";" + customExtensions + ";;.txt;.smi;.ass;.s2k;.srt;.csv;.url;.nfo;.cmd;.bat;.hwp;.md;.ini;.inf;") ) {
            return FileType.TEXT;
        } else if( AppUtils.matchesExtension( fileName, htmlExtensions) ) {
            return FileType.TEXT;
        } else if( AppUtils.matchesExtension( fileName, imageExt) ) {
            return FileType.IMAGE;
        } else if( AppUtils.matchesExtension( fileName, ebookExtensions) ) {
            return FileType.EPUB;
        } else if( AppUtils.matchesExtension( fileName, chmExtensions) ) {
            return FileType.EPUB;
        } else if( !pdfExtensions.isEmpty() && AppUtils.matchesExtension( fileName, pdfExtensions) ) {
            return FileType.PDF;
        } else if( !tiffExtensions.isEmpty() && AppUtils.matchesExtension( fileName, tiffExtensions) ) {
            return FileType.TIFF;
        } else if( AppUtils.matchesExtension( fileName, archiveExtensions) ) {
            return FileType.ZIP;
        }

        return FileType.NONE;
    }

    /**
     * Uses the same lists as getFileType but in a different order. PDF and TIFF are checked first,
     * so they win over a custom text extension. .fb2 is tested before the ebook list that also
     * holds it, which gives FB2 instead of EPUB.
     */
    public static FileType getDocumentType(String fileName) {
        String imageExt = ";.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic;.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;";
        if( !pdfExtensions.isEmpty() && AppUtils.matchesExtension( fileName, pdfExtensions) ) {
            return FileType.PDF;
        } else if( !tiffExtensions.isEmpty() && AppUtils.matchesExtension( fileName, tiffExtensions) ) {
            return FileType.TIFF;
        } else if( AppUtils.matchesExtension( fileName, ";" + customExtensions + ";;.txt;.smi;.ass;.s2k;.srt;.csv;.url;.nfo;.cmd;.bat;.hwp;.md;.ini;.inf;") ) {
            return FileType.TEXT;
        } else if( AppUtils.matchesExtension( fileName, htmlExtensions) ) {
            return FileType.HTML;
        } else if( AppUtils.matchesExtension( fileName, imageExt) ) {
            return FileType.IMAGE;
        } else if( AppUtils.matchesExtension( fileName, ";.fb2;") ) {
            return FileType.FB2;
        } else if( AppUtils.matchesExtension( fileName, ebookExtensions) ) {
            return FileType.EPUB;
        } else if( AppUtils.matchesExtension( fileName, chmExtensions) ) {
            return FileType.CHM;
        } else if( AppUtils.matchesExtension( fileName, archiveExtensions) ) {
            return FileType.ZIP;
        } else
            return FileType.NONE;
    }

    /**
     * Call this only after customExtensions is set. textExtensions takes its value here once, and
     * the guard stops later calls from refreshing it.
     */
    public static void initExtensions() {
        if( initialized )
            return;
        initialized = true;

        textExtensions = ";" + customExtensions + ";;.txt;.smi;.ass;.s2k;.srt;.csv;.url;.nfo;.cmd;.bat;.hwp;.md;.ini;.inf;";

        String abis[] = Build.SUPPORTED_ABIS;
        // Supported ABIs are matched by name, ignoring case. On an x86 or x64 device the whole
        // .mobi/.azw block leaves the ebook list.
        if( AppUtils.indexOfIgnoreCase(abis, "x86") >= 0 || AppUtils.indexOfIgnoreCase(abis, "x64") >= 0 ) {
            ebookExtensions = ebookExtensions.replace(";.mobi;;.mobi;.azw;.azw3;.azw4;", "");
        }

        // Each removal replaces ';.ext;' with a single ';' so the neighbours keep their shared
        // separator. For example, ';.cur;.ani;.heic;' becomes ';.cur;.heic;', whereas replacing
        // with an empty string would merge it into ';.cur.heic;'.
        imageExtensions = imageExtensions.replace(";.ani;", ";");
        imageExtensionsAlt = imageExtensionsAlt.replace(";.ani;", ";");

        imageExtensions = imageExtensions.replace(";.heif;", ";");
        imageExtensionsAlt = imageExtensionsAlt.replace(";.heif;", ";");

        // AVIF stays only from Android 12 (S) on. HEIC, HEIF and AVIF are also dropped below
        // Android 9 (P) and whenever AppUtils.isEdgeToEdgeDisabled() is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            imageExtensions = imageExtensions.replace(";.avif;", ";");
            imageExtensionsAlt = imageExtensionsAlt.replace(";.avif;", ";");
        }

        if( AppUtils.isEdgeToEdgeDisabled()) {
            imageExtensions = imageExtensions.replace(";.heic;", ";").replace(";.heif;", ";").replace(";.avif;", ";");
            imageExtensionsAlt = imageExtensionsAlt.replace(";.heic;", ";").replace(";.heif;", ";").replace(";.avif;", ";");
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            imageExtensions = imageExtensions.replace(";.heic;", ";").replace(";.heif;", ";").replace(";.avif;", ";");
            imageExtensionsAlt = imageExtensionsAlt.replace(";.heic;", ";").replace(";.heif;", ";").replace(";.avif;", ";");
        }

        // Without PDF thumbnail support, .pdf leaves both image lists and pdfExtensions is
        // emptied, which also turns off the PDF branches of both type checks.
        if( !PdfThumbnailProvider.isSupported() ) {
            imageExtensions = imageExtensions.replace(";.pdf;", ";");
            imageExtensionsAlt = imageExtensionsAlt.replace(";.pdf;", ";");
            pdfExtensions = "";
        }

        // Same for TIFF when Picker reports no support. .tif and .tiff are removed separately, and
        // tiffExtensions is emptied.
        if( !Picker.isSupported() ) {
            imageExtensions = imageExtensions.replace(";.tif;", ";").replace(";.tiff;", ";");
            imageExtensionsAlt = imageExtensionsAlt.replace(";.tif;", ";").replace(";.tiff;", ";");
            tiffExtensions ="";
        }

        if( !Jp2Support.isAvailable()) {
            imageExtensions = imageExtensions.replace(";.jp2;", ";");
            imageExtensionsAlt = imageExtensionsAlt.replace(";.jp2;", ";");
        }

        if( !SvgThumbnailProvider.isAvailable()) {
            imageExtensions = imageExtensions.replace(";.svg;", ";");
            imageExtensionsAlt = imageExtensionsAlt.replace(";.svg;", ";");
        }

        // Only the main image list is trimmed for PSD; imageExtensionsAlt keeps .psd.
        if( !PsdThumbnailProvider.isAvailable()) {
            imageExtensions = imageExtensions.replace(";.psd;", ";");
        }

        // Collapses empty entries left by the starting lists and by removals next to them, e.g.
        // ';.avif;;.psd;' becomes ';.avif;.psd;'.
        imageExtensions = imageExtensions.replace(";;", ";");
        imageExtensionsAlt = imageExtensionsAlt.replace(";;", ";");

        // Each archive type is removed when its reader's availability or SDK check fails. The
        // leading ';' in each pattern keeps ';.gz;' from matching inside ';.tar.gz;'.
        if( !SevenZipArchive2.isAvailable()) {
            archiveExtensions = archiveExtensions.replace(";.7z;", ";");
        }

        if( !RarArchive.isAvailable()) {
            archiveExtensions = archiveExtensions.replace(";.rar;", ";").replace(";.cbr;", ";");
        }

        // Applied to the segment ';.gz;.tgz;.tar.gz;.tar;', the three replaces leave ';.tar;'.
        if( !GzipArchive.isSdkSupported()) {
            archiveExtensions = archiveExtensions.replace(";.tgz;", ";").replace(";.tar.gz;", ";").replace(";.gz;", ";");
        }

        // TarGz support is checked on its own, so .tgz and .tar.gz can go while plain .gz stays.
        if( !TarGzArchive.isSdkSupported()) {
            archiveExtensions = archiveExtensions.replace(";.tgz;", ";").replace(";.tar.gz;", ";");
        }

        if( !TarArchive.isAvailable()) {
            archiveExtensions = archiveExtensions.replace(";.tar;", ";");
        }

        if( !ArjArchive.isAvailable()) {
            archiveExtensions = archiveExtensions.replace(";.arj;", ";");
        }

        if( !IsoArchive.isAvailable()) {
            archiveExtensions = archiveExtensions.replace(";.iso;", ";").replace(";.isz;", ";");
        }

        if( !LzhArchive.isAvailable()) {
            archiveExtensions = archiveExtensions.replace(";.lzh;", ";");
        }

        if( !Bzip2Archive.isAvailable()) {
            archiveExtensions = archiveExtensions.replace(";.bz2;", ";");
        }

        if( !XarArchive.isAvailable()) {
            archiveExtensions = archiveExtensions.replace(";.xar;", ";");
        }

        if( !CabArchive.isAvailable()) {
            archiveExtensions = archiveExtensions.replace(";.cab;", ";");
        }

        // A missing CHM reader also empties chmExtensions. This removes .chm from the ebook-style
        // lists and from the CHM branches of the type checks.
        if( !ChmArchive.isAvailable()) {
            archiveExtensions = archiveExtensions.replace(";.chm;", ";");
            chmExtensions = "";
        }

        if( !WimArchive.isAvailable()) {
            archiveExtensions = archiveExtensions.replace(";.wim;", ";");
        }

        // Same clean-up of empty entries as for the image lists.
        archiveExtensions = archiveExtensions.replace(";;", ";");
    }

    /**
     * Merges the entries of customExtensions (split on ';') into extList, which is changed in
     * place when given. It then rebuilds textExtensions from the fixed base list plus every
     * non-empty entry. With no custom extensions and a null or empty list, textExtensions stays
     * unchanged.
     */
    public static void addCustomExtensions( List<String> extList)
    {
        if( !customExtensions.isEmpty() ) {
            try {
                // Any exception from the split is swallowed, so a malformed custom string leaves
                // only the passed list to merge.
                List< String > extensions = AppUtils.splitToList( customExtensions, (int) ';');
                if (extensions != null && !extensions.isEmpty()) {
                    if( extList == null )
                        extList = new ArrayList<String>();
                    extList.addAll( extensions);
                }
            } catch (Exception e) {}
        }

        if (extList != null && !extList.isEmpty() ) {
            TextBuffer buf = new TextBuffer(";.txt;.smi;.ass;.s2k;.srt;.csv;.url;.nfo;.cmd;.bat;.hwp;.md;.ini;.inf;");
            for( String ext: extList ) {
                if( ext == null || ext.isEmpty() ) continue;
                // Entries get a leading '.' if missing, so 'log' and '.log' both become ';.log;'.
                if( !ext.startsWith(".") )
                    ext = "." + ext;
                ext = ";" + ext + ";";

                // Searches the whole buffer for the delimited form, so an entry already in the
                // base list or added earlier is skipped.
                if( buf.indexOfStringFrom( 0, ext, false) < 0 )
                    buf.appendString( ext);
            }
            // Appending ';.log;' after the base list's closing ';' gives ';.inf;;.log;', and this
            // collapses it to ';.inf;.log;'.
            buf.replaceAllStrings(0, ";;", ";", false, false);
            textExtensions = buf.asString();
        }
    }

    public static String getExtensions() { return getFilteredExtensions(true); }

    public static String getFilteredExtensions(boolean noCredits)
    {
        // Returns the marker instead of any list; filterRestricted maps it to an empty string.
        // getExtensions always passes true, so it gets the marker in restricted mode.
        if( noCredits && restricted) return "@_$$_";

        // Joins every current list, as trimmed by initExtensions, with ';' between parts.
        return ";" + customExtensions + ";" + imageExtensions + ";" + textExtensions + ";;.iss;;" + htmlExtensions + ";" + ebookExtensions + ";" + chmExtensions + ";" + pdfExtensions + ";" + tiffExtensions + ";" + archiveExtensions;
    }

    public static String getAllowedExtensions(boolean noCredits)
    {
        if( noCredits && restricted) return "@_$$_";
        // Image types and .pdf are written out here rather than read from the trimmed lists, so
        // types removed by initExtensions still count as allowed. The text, html, ebook, chm, tiff
        // and archive parts are the current lists.
        return ";" + customExtensions + ";;.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic;.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;;" + textExtensions + ";;.iss;;" + htmlExtensions + ";" + ebookExtensions + ";" + chmExtensions + ";;.pdf;;" + tiffExtensions + ";" + archiveExtensions;
    }

    /** Files whose pages or entries the lists never count: text, system files and fonts. */
    public static String getNoCountExtensions() {
        return getTextExtensions() + getSystemFileExtensions() + getFontExtensions();
    }

    /** Files that get no thumbnail: system files, fonts and certificates, and with withText the text files. */
    public static String getNoThumbExtensions(boolean withText) {
        String res = getSystemFileExtensions() + getFontExtensions() + getCertExtensions();
        if (withText) res += getTextExtensions();
        return res;
    }

    /** Files the lists show no book or archive details for: system files, fonts and certificates. */
    public static String getNoInfoExtensions() {
        return getSystemFileExtensions() + getFontExtensions() + getCertExtensions();
    }

    public static String getCertExtensions() {return ";.cert;.crt;.der;.pem;";}

    public static String getEmptyExtensions() {return "";}
    public static String getEbookAndChmExtensions() {return ebookExtensions + ";" + chmExtensions;}
    public static String getCbzExtensions() {return ";.cbz;.cbr;";};
    public static String getChmExtensions() {return chmExtensions;};
    public static String getEbookExtensions() {return ebookExtensions;}
    public static String getFb2Extensions() {return ";.fb2;";}
    public static String getMobiExtensions() {return ";.mobi;;.mobi;.azw;.azw3;" + "" + "" + ".azw4;";}
    public static String getFontExtensions() { return ";.ttf;" + ".otf;"; }
    public static String getSystemFileExtensions() {return ";.db;.ion;.dat;.url;.lnk;.ini;.nfo;" + ".sh;";}
    public static String getHtmlExtensions(boolean withArchive) { String res = htmlExtensions + ";.fb2;"; if( withArchive ) res += ";" + archiveExtensions; return res;};
    /**
     * Normally the image list plus the PDF and TIFF lists. In alternate mode it is the alternate
     * image list plus TIFF only, so .pdf stays out. Archives are appended last when asked for.
     */
    public static String getImageAndPdfExtensions(boolean withArchive) {String res = imageExtensions + ";" + pdfExtensions + ";" + tiffExtensions; if( useAlternate) res = imageExtensionsAlt + ";" + tiffExtensions; if( withArchive ) res += ";" + archiveExtensions; return res; }
    /**
     * Starts from the active image list, which itself holds .pdf and .tif/.tiff, and appends the
     * requested parts. It then strips any PDF and TIFF entries that were not asked for, since the
     * image list would otherwise let them through. Example: withPdf false and withTiff true in
     * normal mode give the image list without .pdf, plus the TIFF list.
     */
    public static String getExtensionsFor(boolean withArchive, boolean withPdf, boolean withTiff)
    {
        String ext = "";
        if( useAlternate ) ext = imageExtensionsAlt;
        else ext = imageExtensions;

        if( withArchive ) ext += ";" + archiveExtensions;
        if( withPdf && !useAlternate ) ext += ";" + pdfExtensions;
        if( withTiff ) ext += ";" + tiffExtensions;

        if( !withPdf || useAlternate ) ext = ext.replace(";.pdf;", ";");
        if( !withTiff ) ext = ext.replace(";.tiff;", ";").replace(";.tif;", ";");

        return ext;
    }

    public static String getGifExtensions() {return ";.gif;.webp;.wbp";}

    public static String getImageExtensions() {
        if( useAlternate ) return imageExtensionsAlt;
        return imageExtensions; }

    /**
     * Trimmed main image list minus .pdf, whatever useAlternate says.
     */
    public static String getImageNoPdfExtensions() { return imageExtensions.replace(";.pdf;", ";"); }

    public static String getImageNoPdf() { return ";.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic;.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;".replace( ";.pdf;", ";"); }
    public static String getImageNoPdfNoTiff() { return imageExtensions.replace(";.pdf;", ";").replace(";.tiff;", ";").replace(";.tif;", ";"); }
    public static String getImageOnlyExtensions() { return ";.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic;.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;".replace(";.pdf;", ";").replace(";.tiff;", ";").replace(";.tif;", ";"); }
    /**
     * The fixed image list, untouched by initExtensions.
     */
    public static String getImageAllExtensions() { return ";.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic;.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;"; }
    /**
     * Fixed image types and .pdf with the current TIFF list, followed by the archive list when
     * withArchive is set.
     */
    public static String getImageAndArchive(boolean withArchive) { String ext = ";.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic;.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;;;.pdf;;" + tiffExtensions; if( withArchive ) ext += ";" + archiveExtensions; return ext; }
    public static String getIssExtensions() {return ";.iss;";}
    public static String getJp2Extensions() { return ";.jp2;"; }
}

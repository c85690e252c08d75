/*
 * Holds a fixed table of symbol sizes, built once when the class loads, and finds the entry that
 * matches a symbol's module rows and columns. Each entry records its overall grid, the size of its
 * data regions and its error-correction layout. The constructor derives the total codeword count
 * from that layout. The region size and block layout each entry exposes tell how its grid and its
 * codewords divide.
 */
package app.qrcode;

import com.google.zxing.FormatException;

/**
 * One of the symbol sizes of the 2D code: its module grid, the size of each data region and how
 * its codewords are split into error-correction blocks.
 */
final class Version {

    /**
     * Built by buildVersions during class initialisation; getVersionForDimensions scans it in
     * order.
     */
    private static final Version[] VERSIONS = buildVersions();

    private final int versionNumber;
    private final int rows;
    private final int columns;
    /**
     * Rows and columns of one data region. The symbol's side is a whole number of (region + 2)
     * spans: for the 32x32 size the region is 14, and 32 = 2 × (14 + 2).
     */
    private final int blockRows;
    private final int blockColumns;
    private final ECBlocks ecBlocks;
    private final int totalCodewords;

    private Version(int versionNumber, int rows, int columns, int blockRows, int blockColumns,
                    ECBlocks ecBlocks) {
        this.versionNumber = versionNumber;
        this.rows = rows;
        this.columns = columns;
        this.blockRows = blockRows;
        this.blockColumns = blockColumns;
        this.ecBlocks = ecBlocks;

        // Every block holds its own data codewords plus the version's shared number of correction
        // codewords, so the total sums count × (data + correction) over the groups. Version 1
        // gives 1 × (3 + 5) = 8, and version 24 gives 8 × (156 + 62) + 2 × (155 + 62) = 2178.
        int total = 0;
        int ecCodewords = ecBlocks.getECCodewordsPerBlock();
        for (ECB ecBlock : ecBlocks.getECBlocks()) {
            total += ecBlock.getCount() * (ecBlock.getDataCodewords() + ecCodewords);
        }
        this.totalCodewords = total;
    }

    /** The version number (1..48); 24 is the 144x144 symbol with its uneven block split. */
    int getDimension() {
        return versionNumber;
    }

    int getRows() {
        return rows;
    }

    int getColumns() {
        return columns;
    }

    int getBlockRows() {
        return blockRows;
    }

    int getBlockColumns() {
        return blockColumns;
    }

    int getTotalCodewords() {
        return totalCodewords;
    }

    /**
     * Each size has one correction layout, so this returns the layout the entry was built with.
     */
    ECBlocks getECBlocksForLevel() {
        return ecBlocks;
    }

    static Version getVersionForDimensions(int numRows, int numColumns) throws FormatException {
        // Odd dimensions are rejected before the scan; every table entry has even rows and
        // columns.
        if ((numRows & 0x01) != 0 || (numColumns & 0x01) != 0) {
            throw FormatException.getFormatInstance();
        }
        // Both rows and columns must match, since rectangular sizes share row counts: 8 rows fit
        // eight entries, from 8x18 up to 8x144.
        for (Version version : VERSIONS) {
            if (version.rows == numRows && version.columns == numColumns) {
                return version;
            }
        }
        // A size not in the table, such as 10x12, fails as a format error.
        throw FormatException.getFormatInstance();
    }

    @Override
    public String toString() {
        return String.valueOf(versionNumber);
    }

    /** The error-correction codewords per block and the groups of blocks. */
    static final class ECBlocks {
        /**
         * Correction codewords in each block, the same for every group of this version.
         */
        private final int ecCodewords;
        private final ECB[] ecBlocks;

        /**
         * Most sizes have a single group; only the 144x144 entry has two, 8 blocks of 156 and 2
         * blocks of 155 data codewords.
         */
        private ECBlocks(int ecCodewords, ECB... ecBlocks) {
            this.ecCodewords = ecCodewords;
            this.ecBlocks = ecBlocks;
        }

        int getECCodewordsPerBlock() {
            return ecCodewords;
        }

        ECB[] getECBlocks() {
            return ecBlocks;
        }
    }

    /** A group of count blocks holding dataCodewords data codewords each. */
    static final class ECB {
        private final int count;
        private final int dataCodewords;

        private ECB(int count, int dataCodewords) {
            this.count = count;
            this.dataCodewords = dataCodewords;
        }

        int getCount() {
            return count;
        }

        int getDataCodewords() {
            return dataCodewords;
        }
    }

    /** The ECC 200 symbol sizes, square, rectangular and the rectangular extensions. */
    private static Version[] buildVersions() {
        // Versions 1 to 24 are square and 25 to 48 rectangular. Each entry gives its number, rows,
        // columns, region rows, region columns and correction codewords per block, then groups of
        // block count and data codewords.
        return new Version[]{
            new Version(1, 10, 10, 8, 8, new ECBlocks(5, new ECB(1, 3))),
            new Version(2, 12, 12, 10, 10, new ECBlocks(7, new ECB(1, 5))),
            new Version(3, 14, 14, 12, 12, new ECBlocks(10, new ECB(1, 8))),
            new Version(4, 16, 16, 14, 14, new ECBlocks(12, new ECB(1, 12))),
            new Version(5, 18, 18, 16, 16, new ECBlocks(14, new ECB(1, 18))),
            new Version(6, 20, 20, 18, 18, new ECBlocks(18, new ECB(1, 22))),
            new Version(7, 22, 22, 20, 20, new ECBlocks(20, new ECB(1, 30))),
            new Version(8, 24, 24, 22, 22, new ECBlocks(24, new ECB(1, 36))),
            new Version(9, 26, 26, 24, 24, new ECBlocks(28, new ECB(1, 44))),
            new Version(10, 32, 32, 14, 14, new ECBlocks(36, new ECB(1, 62))),
            new Version(11, 36, 36, 16, 16, new ECBlocks(42, new ECB(1, 86))),
            new Version(12, 40, 40, 18, 18, new ECBlocks(48, new ECB(1, 114))),
            new Version(13, 44, 44, 20, 20, new ECBlocks(56, new ECB(1, 144))),
            new Version(14, 48, 48, 22, 22, new ECBlocks(68, new ECB(1, 174))),
            new Version(15, 52, 52, 24, 24, new ECBlocks(42, new ECB(2, 102))),
            new Version(16, 64, 64, 14, 14, new ECBlocks(56, new ECB(2, 140))),
            new Version(17, 72, 72, 16, 16, new ECBlocks(36, new ECB(4, 92))),
            new Version(18, 80, 80, 18, 18, new ECBlocks(48, new ECB(4, 114))),
            new Version(19, 88, 88, 20, 20, new ECBlocks(56, new ECB(4, 144))),
            new Version(20, 96, 96, 22, 22, new ECBlocks(68, new ECB(4, 174))),
            new Version(21, 104, 104, 24, 24, new ECBlocks(56, new ECB(6, 136))),
            new Version(22, 120, 120, 18, 18, new ECBlocks(68, new ECB(6, 175))),
            new Version(23, 132, 132, 20, 20, new ECBlocks(62, new ECB(8, 163))),
            new Version(24, 144, 144, 22, 22, new ECBlocks(62, new ECB(8, 156), new ECB(2, 155))),
            new Version(25, 8, 18, 6, 16, new ECBlocks(7, new ECB(1, 5))),
            new Version(26, 8, 32, 6, 14, new ECBlocks(11, new ECB(1, 10))),
            new Version(27, 12, 26, 10, 24, new ECBlocks(14, new ECB(1, 16))),
            new Version(28, 12, 36, 10, 16, new ECBlocks(18, new ECB(1, 22))),
            new Version(29, 16, 36, 14, 16, new ECBlocks(24, new ECB(1, 32))),
            new Version(30, 16, 48, 14, 22, new ECBlocks(28, new ECB(1, 49))),
            new Version(31, 8, 48, 6, 22, new ECBlocks(15, new ECB(1, 18))),
            new Version(32, 8, 64, 6, 14, new ECBlocks(18, new ECB(1, 24))),
            new Version(33, 8, 80, 6, 18, new ECBlocks(22, new ECB(1, 32))),
            new Version(34, 8, 96, 6, 22, new ECBlocks(28, new ECB(1, 38))),
            new Version(35, 8, 120, 6, 18, new ECBlocks(32, new ECB(1, 49))),
            new Version(36, 8, 144, 6, 22, new ECBlocks(36, new ECB(1, 63))),
            new Version(37, 12, 64, 10, 14, new ECBlocks(27, new ECB(1, 43))),
            new Version(38, 12, 88, 10, 20, new ECBlocks(36, new ECB(1, 64))),
            new Version(39, 16, 64, 14, 14, new ECBlocks(36, new ECB(1, 62))),
            new Version(40, 20, 36, 18, 16, new ECBlocks(28, new ECB(1, 44))),
            new Version(41, 20, 44, 18, 20, new ECBlocks(34, new ECB(1, 56))),
            new Version(42, 20, 64, 18, 14, new ECBlocks(42, new ECB(1, 84))),
            new Version(43, 22, 48, 20, 22, new ECBlocks(38, new ECB(1, 72))),
            new Version(44, 24, 48, 22, 22, new ECBlocks(41, new ECB(1, 80))),
            new Version(45, 24, 64, 22, 14, new ECBlocks(46, new ECB(1, 108))),
            new Version(46, 26, 40, 24, 18, new ECBlocks(38, new ECB(1, 70))),
            new Version(47, 26, 48, 24, 22, new ECBlocks(42, new ECB(1, 90))),
            new Version(48, 26, 64, 24, 14, new ECBlocks(50, new ECB(1, 118)))
        };
    }
}

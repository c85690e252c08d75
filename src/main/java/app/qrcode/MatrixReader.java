/*
 * Turns a code's bit matrix into the raw codeword bytes that QrDecoder corrects and parses. The
 * constructor checks the height, looks up the Version from the matrix dimensions and copies each
 * data region out of its one-module frame into the compact dataMatrix. readMask starts clear and
 * records every module read. readCodewords walks dataMatrix in diagonal sweeps, building one byte
 * from each eight-module group and taking four fixed corner patterns at most once each. It fails
 * unless it collects exactly the version's codeword count.
 */
package app.qrcode;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.FormatException;

/**
 * Extracts the data region and version from a code's bit matrix.
 */
final class MatrixReader {

    private final BitMatrix dataMatrix;
    private final BitMatrix readMask;
    private final Version version;

    MatrixReader(BitMatrix image) throws FormatException {
        int height = image.getHeight();
        // Heights from 8 to 144 that are even pass; for example 9 or 146 throws FormatException
        // before any version lookup.
        if (height < 8 || height > 144 || (height & 0x01) != 0) {
            throw FormatException.getFormatInstance();
        }
        // version must be assigned before unmirrorMatrix runs, because that method reads the
        // version's rows, columns and block sizes.
        version = readVersion(image);
        dataMatrix = unmirrorMatrix(image);
        readMask = new BitMatrix(dataMatrix.getWidth(), dataMatrix.getHeight());
    }

    /**
     * Each region (rowBlock, columnBlock) is read from input position (xStart, yStart) and written
     * at (xOffset, yOffset), which skips the frame rows and columns. With blockRows 8, region row
     * 0 reads input rows 1 to 8, and region row 1 reads rows 11 to 18 into output rows 8 to 15.
     * Only set bits are copied, because the new matrix starts clear.
     */
    private BitMatrix unmirrorMatrix(BitMatrix matrix) {
        int height = version.getRows();
        int width = version.getColumns();
        if (matrix.getHeight() != height) {
            throw new IllegalArgumentException(
                    "Dimension of bitMatrix must match the version size");
        }
        int blockRows = version.getBlockRows();
        int blockColumns = version.getBlockColumns();
        int rows = height / blockRows;
        int columns = width / blockColumns;
        BitMatrix newMatrix = new BitMatrix(columns * blockColumns, rows * blockRows);
        for (int rowBlock = 0; rowBlock < rows; rowBlock++) {
            int yOffset = rowBlock * blockRows;
            int yStart = (blockRows + 2) * rowBlock + 1;
            for (int columnBlock = 0; columnBlock < columns; columnBlock++) {
                int xOffset = columnBlock * blockColumns;
                int xStart = (blockColumns + 2) * columnBlock + 1;
                for (int y = 0; y < blockRows; y++) {
                    int yOut = y + yOffset;
                    int yIn = y + yStart;
                    for (int x = 0; x < blockColumns; x++) {
                        int xIn = x + xStart;
                        if (matrix.get(xIn, yIn)) {
                            int xOut = x + xOffset;
                            newMatrix.set(xOut, yOut);
                        }
                    }
                }
            }
        }
        return newMatrix;
    }

    /**
     * Used when the walk reaches row == height at column 0. It packs eight modules, first read as
     * the most significant bit: columns 0 to 2 of the bottom row, column width-2 of the top row,
     * then rows 0 to 3 of the last column.
     */
    private int readCornerBitsA(int height, int width) {
        int bits = 0;

        int hM1 = height - 1;
        if (readModuleBit(hM1, 0, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(hM1, 1, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(hM1, 2, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(0, width - 2, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        int wM1 = width - 1;
        if (readModuleBit(0, wM1, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(1, wM1, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(2, wM1, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(3, wM1, height, width)) {
            bits |= 1;
        }

        return bits;
    }

    /**
     * Packs, most significant bit first, rows height-3 to height-1 of column 0, columns width-4 to
     * width-1 of the top row, then row 1 of the last column.
     */
    private int readCornerBitsB(int height, int width) {
        int bits = 0;

        int hM3 = height - 3;
        if (readModuleBit(hM3, 0, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        int hM2 = height - 2;
        if (readModuleBit(hM2, 0, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        int hM1 = height - 1;
        if (readModuleBit(hM1, 0, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(0, width - 4, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(0, width - 3, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(0, width - 2, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        int wM1 = width - 1;
        if (readModuleBit(0, wM1, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(1, wM1, height, width)) {
            bits |= 1;
        }

        return bits;
    }

    /**
     * Packs the bottom-left and bottom-right modules, then the last three columns of rows 0 and 1.
     */
    private int readCornerBitsC(int height, int width) {
        int bits = 0;

        int hM1 = height - 1;
        if (readModuleBit(hM1, 0, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        int wM1 = width - 1;
        if (readModuleBit(hM1, wM1, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        int wM3 = width - 3;
        if (readModuleBit(0, wM3, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        int wM2 = width - 2;
        if (readModuleBit(0, wM2, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(0, wM1, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(1, wM3, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(1, wM2, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(1, wM1, height, width)) {
            bits |= 1;
        }

        return bits;
    }

    /**
     * Packs rows height-3 to height-1 of column 0, the last two columns of the top row, then rows
     * 1 to 3 of the last column.
     */
    private int readCornerBitsD(int height, int width) {
        int bits = 0;

        int hM3 = height - 3;
        if (readModuleBit(hM3, 0, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        int hM2 = height - 2;
        if (readModuleBit(hM2, 0, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        int hM1 = height - 1;
        if (readModuleBit(hM1, 0, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        int wM2 = width - 2;
        if (readModuleBit(0, wM2, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        int wM1 = width - 1;
        if (readModuleBit(0, wM1, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(1, wM1, height, width)) {
            bits |= 1;
        }

        bits <<= 1;
        if (readModuleBit(2, wM1, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(3, wM1, height, width)) {
            bits |= 1;
        }

        return bits;
    }

    /**
     * Reads dataMatrix at row i, column j, wrapping positions that fall off an edge, and marks the
     * module in readMask so the diagonal walk skips it later. A negative row wraps to the bottom
     * and shifts the column by 4 - ((height + 4) & 7). With height 12 that shift is 4, so (-1, 2)
     * becomes (11, 6). BitMatrix takes the column first, hence the (y, x) order.
     */
    private boolean readModuleBit(int i, int j, int height, int width) {
        int x = i;
        int y = j;
        if (x < 0) {
            x += height;
            y += 4 - ((height + 4) & 0x07);
        }
        if (y < 0) {
            y += width;
            x += 4 - ((width + 4) & 0x07);
        }
        if (x >= height) {
            x -= height;
        }
        readMask.set(y, x);
        return dataMatrix.get(y, x);
    }

    /**
     * Packs, most significant bit first, the group whose lower-right module is (i, j): columns j-2
     * and j-1 of row i-2, then columns j-2 to j of rows i-1 and i. Positions above or left of the
     * matrix are wrapped by readModuleBit.
     */
    private int readUtilityBits(int i, int j, int height, int width) {
        int bits = 0;
        int jM2 = j - 2;
        int jM1 = j - 1;

        bits = readModuleBit(i - 2, jM2, height, width) ? 1 : 0;

        int iM1 = i - 1;
        bits <<= 1;
        if (readModuleBit(i - 2, jM1, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(iM1, jM2, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(iM1, jM1, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(iM1, j, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(i, jM2, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(i, jM1, height, width)) {
            bits |= 1;
        }
        bits <<= 1;
        if (readModuleBit(i, j, height, width)) {
            bits |= 1;
        }

        return bits;
    }

    private static Version readVersion(BitMatrix matrix) throws FormatException {
        int height = matrix.getHeight();
        int width = matrix.getWidth();
        return Version.getVersionForDimensions(height, width);
    }

    Version getVersion() {
        return version;
    }

    /**
     * Starts at row 4, column 0 and alternates an up-right sweep with a down-left sweep, stepping
     * two rows and two columns. Before each pair of sweeps it tests the corner positions. The B
     * and D tests cannot both hold, because width & 3 != 0 rules out width & 7 == 4.
     */
    byte[] readCodewords() throws FormatException {

        byte[] result = new byte[version.getTotalCodewords()];
        int resultOffset = 0;

        int row = 4;
        int column = 0;

        int height = dataMatrix.getHeight();
        int width = dataMatrix.getWidth();
        boolean corner1Read = false;
        boolean corner2Read = false;
        boolean corner3Read = false;
        boolean corner4Read = false;
        // Read all of the codewords
        do {
            // Check the four corner cases
            if ((row == height) && column == 0 && !corner1Read) {
                result[resultOffset++] = (byte) readCornerBitsA(height, width);
                row -= 2;
                column += 2;
                corner1Read = true;
            } else if ((row == height - 2) && column == 0 && ((width & 0x03) != 0)
                    && !corner2Read) {

                result[resultOffset++] = (byte) readCornerBitsB(height, width);
                row -= 2;
                column += 2;
                corner2Read = true;
            } else if ((row == height + 4) && column == 2 && ((width & 0x07) == 0)
                    && !corner3Read) {

                result[resultOffset++] = (byte) readCornerBitsC(height, width);
                row -= 2;
                column += 2;
                corner3Read = true;
            } else if ((row == height - 2) && column == 0 && ((width & 0x07) == 4)
                    && !corner4Read) {

                result[resultOffset++] = (byte) readCornerBitsD(height, width);
                row -= 2;
                column += 2;
                corner4Read = true;
            } else { // We need to walk up or down
                // Sweep diagonally up and to the right

                while (true) {
                    // Groups whose anchor module is already marked, by a corner or an earlier
                    // group, are skipped. Positions outside the matrix are not read but still
                    // advance the walk.
                    if (row < height && column >= 0 && !readMask.get(column, row)) {
                        result[resultOffset++] = (byte) readUtilityBits(row, column, height, width);
                    }

                    row -= 2;
                    column += 2;

                    if (row < 0 || column >= width) {
                        break;
                    }
                }
                // The first sweep from (4, 0) reads (4, 0), (2, 2) and (0, 4), then stops at (-2,
                // 6). This step moves to (-1, 9), which is outside the matrix, so the down-left
                // sweep begins reading at (1, 7).
                row += 1;
                column += 3;

                // Then sweep diagonally down and to the left
                while (true) {
                    if (row >= 0 && column < width && !readMask.get(column, row)) {
                        result[resultOffset++] = (byte) readUtilityBits(row, column, height, width);
                    }

                    row += 2;
                    column -= 2;

                    if (row >= height || column < 0) {
                        break;
                    }
                }
                row += 3;
                column += 1;

            }
        } while (row < height || column < width);
        // A different count means the module layout did not fit this version.
        if (resultOffset != version.getTotalCodewords()) {
            throw FormatException.getFormatInstance();
        }
        return result;
    }

}

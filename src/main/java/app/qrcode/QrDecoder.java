/*
 * Decodes a bit matrix into a DecoderResult. MatrixReader extracts the version and raw codewords,
 * and DataBlock splits them into error-correction blocks. Each block is Reed-Solomon corrected
 * over GenericGF.DATA_MATRIX_FIELD_256. The corrected data bytes are then interleaved back into
 * one array for BitStreamParser, and the total number of corrected errors is stored on the result.
 */
package app.qrcode;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

public final class QrDecoder {

    private final ReedSolomonDecoder rsDecoder;

    public QrDecoder() {
        rsDecoder = new ReedSolomonDecoder(GenericGF.DATA_MATRIX_FIELD_256);
    }

    public DecoderResult decode(BitMatrix bits) throws ChecksumException, FormatException {

        MatrixReader matrixParser = new MatrixReader(bits);
        Version version = matrixParser.getVersion();

        byte[] codewords = matrixParser.readCodewords();

        DataBlock[] dataBlocks = DataBlock.splitIntoBlocks(codewords, version);

        int totalBytes = 0;
        for (DataBlock db : dataBlocks) {
            totalBytes += db.getNumDataCodewords();
        }
        byte[] resultBytes = new byte[totalBytes];

        int totalErrors = 0;
        int numDataCodewords;
        int dataBlocksCount = dataBlocks.length;
        for (int i = 0; i < dataBlocksCount; i++) {
            DataBlock dataBlock = dataBlocks[i];
            byte[] codewordBytes = dataBlock.getCodewords();
            numDataCodewords = dataBlock.getNumDataCodewords();
            totalErrors += correctBlock(codewordBytes, numDataCodewords);
            for (int j = 0; j < numDataCodewords; j++) {
                // Data bytes are interleaved across blocks. With 2 blocks of 3 data bytes, block 0
                // fills indexes 0, 2 and 4, and block 1 fills indexes 1, 3 and 5.
                resultBytes[j * dataBlocksCount + i] = codewordBytes[j];
            }
        }

        DecoderResult result = BitStreamParser.parse(resultBytes);
        result.setErrorsCorrected(totalErrors);
        return result;
    }

    /**
     * Masks each byte to 0–255 for the decoder and copies back only the corrected data part. An
     * uncorrectable block becomes a ChecksumException, which aborts the whole decode.
     */
    private int correctBlock(byte[] codewordBytes, int numDataCodewords) throws ChecksumException {
        int[] codewordsInts = new int[codewordBytes.length];
        for (int i = 0; i < codewordBytes.length; i++) {
            codewordsInts[i] = codewordBytes[i] & 0xFF;
        }
        int numECCodewords = codewordBytes.length - numDataCodewords;
        try {
            int errorsCorrected = rsDecoder.decodeWithECCount(codewordsInts, numECCodewords);
            for (int i = 0; i < numDataCodewords; i++) {
                codewordBytes[i] = (byte) codewordsInts[i];
            }
            return errorsCorrected;
        } catch (ReedSolomonException rse) {
            throw ChecksumException.getChecksumInstance();
        }
    }

}

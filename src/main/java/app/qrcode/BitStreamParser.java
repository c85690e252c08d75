package app.qrcode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.google.zxing.FormatException;
import com.google.zxing.common.DecoderResult;

/**
 * Turns the corrected data codewords into text. The mode decoding (ASCII, C40, Text, X12,
 * EDIFACT, Base 256, ECI) is the served ZXing library's own, which it keeps package-private, so it
 * is reached by reflection.
 */
final class BitStreamParser {

    private static final String PARSER = "com.google.zxing.datamatrix.decoder.DecodedBitStreamParser";

    private BitStreamParser() {
    }

    static DecoderResult parse(byte[] bytes) throws FormatException {
        try {
            Method decode = Class.forName(PARSER).getDeclaredMethod("decode", byte[].class);
            decode.setAccessible(true);
            return (DecoderResult) decode.invoke(null, (Object) bytes);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof FormatException) {
                throw (FormatException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

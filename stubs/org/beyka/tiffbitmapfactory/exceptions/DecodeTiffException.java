// Stand-in for the TIFF decoder library's exception of this name (the library is not served by
// Maven Central); thrown by the stand-in TiffBitmapFactory beside it.
package org.beyka.tiffbitmapfactory.exceptions;

public class DecodeTiffException extends RuntimeException {
    public DecodeTiffException(String message) {
        super(message);
    }
}

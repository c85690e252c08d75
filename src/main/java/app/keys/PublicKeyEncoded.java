/*
 * Public key kept as one encoded byte array, copied on construction and on each getEncoded call so
 * the stored bytes are never shared.
 */
package app.keys;

import org.bouncycastle.util.Arrays;

public class PublicKeyEncoded
        extends PublicKeyBase
{
    private final byte[] encoded;

    public PublicKeyEncoded(PublicKeyLayout params, byte[] encoded)
    {
        super(false, params);

        this.encoded = Arrays.clone(encoded);
    }

    public byte[] getEncoded()
    {
        return Arrays.clone(encoded);
    }
}

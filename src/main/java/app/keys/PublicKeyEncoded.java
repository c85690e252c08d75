package app.keys;

import util.ByteArrays;

public class PublicKeyEncoded
        extends PublicKeyBase
{
    private final byte[] encoded;

    public PublicKeyEncoded(PublicKeyLayout params, byte[] encoded)
    {
        super(false, params);

        this.encoded = ByteArrays.copy(encoded);
    }

    public byte[] getEncoded()
    {
        return ByteArrays.copy(encoded);
    }
}

package crypto.qtesla;

/**
 * Holds a qTESLA public key whose byte length has been checked against its security category when
 * it was built.
 */
public final class QTeslaPublicKey
    extends crypto.params.KeyParameters
{
    private int securityCategory;
    private byte[] keyBytes;

    public QTeslaPublicKey(int securityCategory, byte[] keyBytes)
    {
        super(false);

        // A null keyBytes throws NullPointerException here. An unknown category throws from
        // publicKeySize before any field is set.
        if (keyBytes.length != QTeslaSecurityCategories.publicKeySize(securityCategory))
        {
            throw new IllegalArgumentException("invalid key size for security category");
        }

        this.securityCategory = securityCategory;
        this.keyBytes = crypto.util.ByteArrays.copy(keyBytes);
    }

    public byte[] getKeyBytes()
    {
        return crypto.util.ByteArrays.copy(keyBytes);
    }

    public int getSecurityCategory()
    {
        return securityCategory;
    }
}

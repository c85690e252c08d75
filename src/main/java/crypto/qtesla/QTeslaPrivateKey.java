/*
 * Wraps private key bytes with their security category; the constructor rejects a length that does
 * not match that category's private key size, and the bytes are cloned both on the way in and on
 * the way out.
 */
package crypto.qtesla;

public final class QTeslaPrivateKey
    extends org.bouncycastle.crypto.params.AsymmetricKeyParameter
{
    private int securityCategory;
    private byte[] keyBytes;

    public QTeslaPrivateKey(int securityCategory, byte[] keyBytes)
    {
        // True marks this as the private half of the key pair.
        super(true);

        if (keyBytes.length != QTeslaSecurityCategories.privateKeySize(securityCategory))
        {
            throw new IllegalArgumentException("invalid key size for security category");
        }

        this.securityCategory = securityCategory;
        this.keyBytes = org.bouncycastle.util.Arrays.clone(keyBytes);
    }

    public byte[] getKeyBytes()
    {
        return org.bouncycastle.util.Arrays.clone(keyBytes);
    }

    public int getSecurityCategory()
    {
        return securityCategory;
    }
}

/*
 * Wraps a SPHINCS-256 private key as a java.security PrivateKey built on Bouncy Castle. load
 * parses a PKCS#8 PrivateKeyInfo into three transient fields: the tree digest OID, the key
 * parameters and the attribute set. getEncoded rebuilds DER bytes from these fields. Java
 * serialization stores only those bytes, and readObject runs load on them again. equals and
 * hashCode use only the digest OID and the raw key data, so keys that differ only in their
 * attributes compare equal.
 */
package security.sphincs;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.pqc.asn1.PQCObjectIdentifiers;
import org.bouncycastle.pqc.asn1.SPHINCS256KeyParams;
import org.bouncycastle.pqc.crypto.sphincs.SPHINCSPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.util.PrivateKeyFactory;
import org.bouncycastle.pqc.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.util.Arrays;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.PrivateKey;

public class SphincsPrivateKey
    implements PrivateKey, Key
{
    /**
     * The fields are transient; writeObject stores the key's encoding and readObject fills them
     * through load.
     */
    private transient ASN1ObjectIdentifier   keyParams;
    private transient SPHINCSPrivateKeyParameters privateKeyParams;
    private transient ASN1Set  attributes;

    public SphincsPrivateKey(PrivateKeyInfo keyInfo) throws IOException
    {
        this.load(keyInfo);
    }

    /**
     * The constructor and readObject both call this, and every other method reads the fields it
     * sets.
     */
    private void load(
            PrivateKeyInfo keyInfo)
            throws IOException
    {
        this.attributes = keyInfo.getAttributes();

        //
        // extracting the key parameters
        //
        this.keyParams = SPHINCS256KeyParams.getInstance(keyInfo.getPrivateKeyAlgorithm().getParameters()).getTreeDigest().getAlgorithm();

        //
        // extracting the private key parameters
        //
        this.privateKeyParams = (SPHINCSPrivateKeyParameters)PrivateKeyFactory.createKey(keyInfo);
    }

    private void readObject(
            ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        // Reads must follow the order of the writes in writeObject: the default fields first, then
        // the encoded byte array.
        byte[] enc = (byte[])in.readObject();

        this.load(PrivateKeyInfo.getInstance(enc));
    }

    private void writeObject(
            ObjectOutputStream out)
            throws IOException
    {
        out.defaultWriteObject();

        // Writes only the PKCS#8 bytes; the transient fields are rebuilt from them on read.
        out.writeObject(this.getEncoded());
    }

    /**
     * compare this Sphincs private key with another object.
     *
     * @param o the other object
     * @return the result of the comparison
     */
    public boolean equals(
            Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (o instanceof SphincsPrivateKey)
        {
            SphincsPrivateKey other = (SphincsPrivateKey)o;

            return (this.keyParams.equals(other.keyParams) && Arrays.areEqual(privateKeyParams.getKeyData(), other.privateKeyParams.getKeyData()));
        }

        return false;
    }

    public final String getAlgorithm()
    {
        return "SPHINCS-256";
    }

    /**
     * return a PKCS8 representation of this key.
     */
    public byte[] getEncoded()
    {
        try
        {
            ASN1Object derKey;
            // When getTreeDigest() is non-null, PrivateKeyInfoFactory builds the whole structure; otherwise it is assembled
            // here from keyParams.
            if (this.privateKeyParams.getTreeDigest() != null)
            {
                // The attributes are passed to the factory too, so they survive a round trip
                // through getEncoded.
                derKey = PrivateKeyInfoFactory.createPrivateKeyInfo(privateKeyParams, this.attributes);
            }
            else
            {
                // Puts keyParams as the tree digest inside SPHINCS256KeyParams under the
                // sphincs256 OID, then stores the raw key data as an octet string.
                AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(PQCObjectIdentifiers.sphincs256, new SPHINCS256KeyParams(new AlgorithmIdentifier(this.keyParams)));
                derKey = new PrivateKeyInfo(algorithmIdentifier, new DEROctetString(this.privateKeyParams.getKeyData()), this.attributes);
            }

            return derKey.getEncoded();
        }
        catch (IOException e)
        {
            // Returns null instead of throwing when DER encoding fails, so callers must check for
            // null.
            return null;
        }
    }

    public String getFormat()
    {
        return "PKCS#8";
    }

    public int hashCode()
    {
        // Adds the digest OID's hash to 37 times the key-data hash; int overflow wraps.
        return this.keyParams.hashCode() + 37 * Arrays.hashCode(privateKeyParams.getKeyData());
    }
}

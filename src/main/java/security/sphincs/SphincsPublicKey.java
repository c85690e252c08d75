/*
 * Wraps a SPHINCS-256 public key as a java.security PublicKey built on Bouncy Castle. load parses
 * an X.509 SubjectPublicKeyInfo into two transient fields, the tree digest OID and the key
 * parameters, and getEncoded turns them back into DER bytes. Java serialization stores only those
 * bytes, and readObject rebuilds the fields through load. equals and hashCode depend on the digest
 * OID and the raw key data.
 */
package security.sphincs;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.pqc.asn1.PQCObjectIdentifiers;
import org.bouncycastle.pqc.asn1.SPHINCS256KeyParams;
import org.bouncycastle.pqc.crypto.sphincs.SPHINCSPublicKeyParameters;
import org.bouncycastle.pqc.crypto.util.PublicKeyFactory;
import org.bouncycastle.pqc.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.util.Arrays;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.PublicKey;

public class SphincsPublicKey
    implements PublicKey, Key
{
    /**
     * The fields are transient; writeObject stores the key's encoding and readObject fills them
     * through load.
     */
    private transient SPHINCSPublicKeyParameters publicKeyParams;
    private transient ASN1ObjectIdentifier   keyParams;

    public SphincsPublicKey(SubjectPublicKeyInfo keyInfo) throws IOException
    {
        this.load(keyInfo);
    }

    /**
     * Sets both fields that equals, hashCode and getEncoded read; the constructor and readObject
     * both go through it.
     */
    private void load(
            SubjectPublicKeyInfo keyInfo)
            throws IOException
    {
        keyParams = SPHINCS256KeyParams.getInstance(keyInfo.getAlgorithm().getParameters()).getTreeDigest().getAlgorithm();
        publicKeyParams = (SPHINCSPublicKeyParameters)PublicKeyFactory.createKey(keyInfo);
    }

    private void readObject(
            ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Reads must follow the order in which writeObject writes: the default fields, then the
        // encoded byte array.
        byte[] enc = (byte[])in.readObject();
        this.load(SubjectPublicKeyInfo.getInstance(enc));
    }

    private void writeObject(
            ObjectOutputStream out)
            throws IOException
    {
        out.defaultWriteObject();
        out.writeObject(this.getEncoded());
    }

    /**
     * compare this Sphincs public key with another object.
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

        if (o instanceof SphincsPublicKey)
        {
            SphincsPublicKey other = (SphincsPublicKey)o;

            return (this.keyParams.equals(other.keyParams) && Arrays.areEqual(publicKeyParams.getKeyData(), other.publicKeyParams.getKeyData()));
        }

        return false;
    }

    public final String getAlgorithm()
    {
        return "SPHINCS-256";
    }

    /*
     * return an X509 encoding of the key.
     */
    public byte[] getEncoded()
    {
        try
        {
            ASN1Object derKey;
            // When getTreeDigest() is non-null, SubjectPublicKeyInfoFactory builds the structure; otherwise it is assembled here from
            // keyParams.
            if (this.publicKeyParams.getTreeDigest() != null)
            {
                // No attribute set is involved here; the factory builds the whole
                // SubjectPublicKeyInfo from the parameters.
                derKey = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(publicKeyParams);
            }
            else
            {
                AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(PQCObjectIdentifiers.sphincs256, new SPHINCS256KeyParams(new AlgorithmIdentifier(this.keyParams)));
                // Puts the digest OID inside SPHINCS256KeyParams under the sphincs256 algorithm
                // OID, and the raw key data becomes the subject public key bits.
                derKey = new SubjectPublicKeyInfo(algorithmIdentifier, this.publicKeyParams.getKeyData());
            }

            return derKey.getEncoded();
        }
        catch (IOException e)
        {
            // Returns null rather than throwing when encoding fails, and writeObject then stores
            // that null.
            return null;
        }
    }

    public String getFormat()
    {
        return "X.509";
    }

    public int hashCode()
    {
        // Uses the same formula as the private key: the digest OID's hash plus 37 times the
        // key-data hash, wrapping on overflow.
        return this.keyParams.hashCode() + 37 * Arrays.hashCode(publicKeyParams.getKeyData());
    }
}

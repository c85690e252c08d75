package security.sphincs;

import e8.E_2;
import e8.t_2;
import e8.u0_2;
import e8.v_2;

import j9.g_2;
import j9.j_2;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;

import u8.f_2;

public class SphincsPrivateKey
    implements PrivateKey, Key
{
    /**
     * The fields are transient, so default Java serialization writes none of them; only load fills
     * them.
     */
    private transient v_2   keyParams;
    private transient y9.b_2 privateKeyParams;
    private transient E_2  attributes;

    public SphincsPrivateKey(f_2 keyInfo) throws IOException
    {
        this.load(keyInfo);
    }

    private void load(
            f_2 keyInfo)
            throws IOException
    {
        // The attributes are kept so that getEncoded can write them back into the encoding.
        this.attributes = keyInfo.h();

        //
        // extracting the key parameters
        //
        this.keyParams = j_2.h(keyInfo.j().k()).i().h();

        //
        // extracting the private key parameters
        //
        this.privateKeyParams = (y9.b_2)A9.a_2.b(keyInfo);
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

            // Equality needs both the key parameters and the private key bytes to match; hashCode
            // combines the same two parts.
            return (this.keyParams.n(other.keyParams) && V9.a_2.a(privateKeyParams.b(), other.privateKeyParams.b()));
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
            t_2 derKey;
            // When a() is non-null, A9.b_2 builds the whole structure; otherwise it is assembled
            // here from keyParams.
            if (this.privateKeyParams.a() != null)
            {
                derKey = A9.b_2.a(privateKeyParams, this.attributes);
            }
            else
            {
                A8.a_2 algorithmIdentifier = new A8.a_2(g_2.r, new j_2(new A8.a_2(this.keyParams)));
                derKey = new f_2(algorithmIdentifier, new u0_2(this.privateKeyParams.b()), this.attributes);
            }

            return derKey.getEncoded();
        }
        catch (IOException e)
        {
            // An encoding failure gives null rather than an exception, so callers must check for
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
        // This mixes the same two parts that equals compares, so equal keys hash equally.
        return this.keyParams.hashCode() + 37 * V9.a_2.q(privateKeyParams.b());
    }
}

package security.sphincs;

import A8.u_2;

import A9.d_2;

import e8.t_2;
import e8.v_2;

import j9.g_2;
import j9.j_2;

import java.io.IOException;
import java.security.Key;
import java.security.PublicKey;

public class SphincsPublicKey
    implements PublicKey, Key
{
    /**
     * The fields are transient, so default Java serialization writes none of them; only load fills
     * them.
     */
    private transient y9.c_2 publicKeyParams;
    private transient v_2   keyParams;

    public SphincsPublicKey(u_2 keyInfo) throws IOException
    {
        this.load(keyInfo);
    }

    private void load(
            u_2 keyInfo)
            throws IOException
    {
        keyParams = j_2.h(keyInfo.h().k()).i().h();
        publicKeyParams = (y9.c_2)A9.c_2.a(keyInfo);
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

            // Equality needs both the key parameters and the public key bytes to match; hashCode
            // combines the same two parts.
            return (this.keyParams.n(other.keyParams) && V9.a_2.a(publicKeyParams.b(), other.publicKeyParams.b()));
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
            t_2 derKey;
            // When a() is non-null, d_2 builds the structure; otherwise it is assembled here from
            // keyParams.
            if (this.publicKeyParams.a() != null)
            {
                derKey = d_2.a(publicKeyParams);
            }
            else
            {
                A8.a_2 algorithmIdentifier = new A8.a_2(g_2.r, new j_2(new A8.a_2(this.keyParams)));
                derKey = new u_2(algorithmIdentifier, this.publicKeyParams.b());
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
        return "X.509";
    }

    public int hashCode()
    {
        return this.keyParams.hashCode() + 37 * V9.a_2.q(publicKeyParams.b());
    }
}

/*
 * Abstract Bouncy Castle key parameter that passes its boolean on to AsymmetricKeyParameter and
 * keeps a public-key layout, returned by getParams.
 */
package app.keys;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public abstract class PublicKeyBase
        extends AsymmetricKeyParameter
{
    private final PublicKeyLayout params;

    public PublicKeyBase(boolean hasParams, PublicKeyLayout params)
    {
        super(hasParams);

        this.params = params;
    }

    public PublicKeyLayout getParams()
    {
        return params;
    }
}

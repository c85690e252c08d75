/*
 * Abstract Bouncy Castle key parameter that passes its boolean on to AsymmetricKeyParameter and
 * keeps a layout object that subclasses read through getParams.
 */
package app.keys;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public abstract class PrivateKeyBase
        extends AsymmetricKeyParameter
{
    private final PrivateKeyLayout params;

    public PrivateKeyBase(boolean hasParams, PrivateKeyLayout params)
    {
        super(hasParams);

        this.params = params;
    }

    public PrivateKeyLayout getParams()
    {
        return params;
    }
}

package app.keys;

import crypto.KeyParameters;

public abstract class PublicKeyBase
        extends KeyParameters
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

package app.keys;

import crypto.KeyParameters;

public abstract class PrivateKeyBase
        extends KeyParameters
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

/*
 * Private key given as four separate byte arrays plus a layout, passing true to the base class.
 */
package app.keys;

import org.bouncycastle.util.Arrays;

public class PrivateKeyParams
        extends PrivateKeyBase
{
    private final byte[] first;
    private final byte[] second;
    private final byte[] third;
    private final byte[] fourth;

    public PrivateKeyParams(
            PrivateKeyLayout  paramSet,
            byte[]            first,
            byte[]            second,
            byte[]            third,
            byte[]            fourth)
    {
        super(true, paramSet);

        // Each array is copied here and again in every getter, so neither the caller's buffers nor
        // the returned ones share storage with these fields.
        this.first = Arrays.clone(first);
        this.second = Arrays.clone(second);
        this.third = Arrays.clone(third);
        this.fourth = Arrays.clone(fourth);
    }

    public byte[] getFirst()
    {
        return Arrays.clone(first);
    }

    public byte[] getFourth()
    {
        return Arrays.clone(fourth);
    }

    public byte[] getSecond()
    {
        return Arrays.clone(second);
    }

    public byte[] getThird()
    {
        return Arrays.clone(third);
    }
}

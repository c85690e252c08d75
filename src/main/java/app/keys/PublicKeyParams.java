/*
 * Public key given as five separate byte arrays plus a layout, passing true to the base class;
 * every array is copied on the way in and on each getter call.
 */
package app.keys;

import org.bouncycastle.util.Arrays;

public class PublicKeyParams
        extends PublicKeyBase
{
    private final byte[] first;
    private final byte[] second;
    private final byte[] fifth;
    private final byte[] third;
    private final byte[] fourth;

    /**
     * Arguments arrive in order from first to fifth even though the fifth field is declared
     * between second and third; fields are assigned by name, so the declaration order changes
     * nothing.
     */
    public PublicKeyParams(
            PublicKeyLayout    paramSet,
            byte[]             first,
            byte[]             second,
            byte[]             third,
            byte[]             fourth,
            byte[]             fifth)
    {
        super(true, paramSet);

        this.first = Arrays.clone(first);
        this.second = Arrays.clone(second);
        this.third = Arrays.clone(third);
        this.fourth = Arrays.clone(fourth);
        this.fifth = Arrays.clone(fifth);
    }

    public byte[] getFirst()
    {
        return Arrays.clone(first);
    }

    public byte[] getSecond()
    {
        return Arrays.clone(second);
    }

    public byte[] getFifth()
    {
        return Arrays.clone(fifth);
    }

    public byte[] getThird()
    {
        return Arrays.clone(third);
    }

    public byte[] getFourth()
    {
        return Arrays.clone(fourth);
    }
}

package app.keys;

import util.ByteArrays;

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

        this.first = ByteArrays.copy(first);
        this.second = ByteArrays.copy(second);
        this.third = ByteArrays.copy(third);
        this.fourth = ByteArrays.copy(fourth);
    }

    public byte[] getFirst()
    {
        return ByteArrays.copy(first);
    }

    public byte[] getFourth()
    {
        return ByteArrays.copy(fourth);
    }

    public byte[] getSecond()
    {
        return ByteArrays.copy(second);
    }

    public byte[] getThird()
    {
        return ByteArrays.copy(third);
    }
}

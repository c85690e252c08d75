package app.keys;

import util.ByteArrays;

public class PublicKeyParams
        extends PublicKeyBase
{
    private final byte[] first;
    private final byte[] second;
    private final byte[] fifth;
    private final byte[] third;
    private final byte[] fourth;

    public PublicKeyParams(
            PublicKeyLayout    paramSet,
            byte[]             first,
            byte[]             second,
            byte[]             third,
            byte[]             fourth,
            byte[]             fifth)
    {
        super(true, paramSet);

        this.first = ByteArrays.copy(first);
        this.second = ByteArrays.copy(second);
        this.third = ByteArrays.copy(third);
        this.fourth = ByteArrays.copy(fourth);
        this.fifth = ByteArrays.copy(fifth);
    }

    public byte[] getFirst()
    {
        return ByteArrays.copy(first);
    }

    public byte[] getSecond()
    {
        return ByteArrays.copy(second);
    }

    public byte[] getFifth()
    {
        return ByteArrays.copy(fifth);
    }

    public byte[] getThird()
    {
        return ByteArrays.copy(third);
    }

    public byte[] getFourth()
    {
        return ByteArrays.copy(fourth);
    }
}

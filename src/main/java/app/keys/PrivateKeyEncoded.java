package app.keys;

import util.ByteArrays;

public class PrivateKeyEncoded
        extends PrivateKeyBase
{
    private final byte[] head;
    private final byte[] tail;

    public PrivateKeyEncoded(PrivateKeyLayout params, byte[] data)
    {
        super(false, params);

        head =  ByteArrays.copyRange(data, 0, 32);
        tail = ByteArrays.copyRange(data, head.length, data.length);
    }

    public byte[] getEncoded()
    {
        byte[] data = new byte[getParams().getSize()];

        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(tail, 0, data, head.length, tail.length);

        return data;
    }
}

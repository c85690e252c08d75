/*
 * Private key held as its encoding, split into a 32-byte head and the remaining tail and put back
 * together on request.
 */
package app.keys;

import org.bouncycastle.util.Arrays;

public class PrivateKeyEncoded
        extends PrivateKeyBase
{
    private final byte[] head;
    private final byte[] tail;

    public PrivateKeyEncoded(PrivateKeyLayout params, byte[] data)
    {
        super(false, params);

        head =  Arrays.copyOfRange(data, 0, 32);
        tail = Arrays.copyOfRange(data, head.length, data.length);
    }

    public byte[] getEncoded()
    {
        // The output length comes from the layout's size, not from the stored bytes: a 64-byte
        // input with size 64 round-trips, while a smaller size makes arraycopy throw.
        byte[] data = new byte[getParams().getSize()];

        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(tail, 0, data, head.length, tail.length);

        return data;
    }
}

package app.keys;

/**
 * The parameter set a private key is laid out by: getSize is the length of its full encoding.
 */
public interface PrivateKeyLayout
{
    int getSize();
}

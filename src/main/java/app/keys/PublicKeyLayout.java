package app.keys;

/**
 * The parameter set a public key belongs to.
 */
public interface PublicKeyLayout
{
}

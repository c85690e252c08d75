package callbacks;

/**
 * A listener for consent results; it declares no callbacks of its own, so any class can stand
 * where one is required.
 */
public interface ConsentListener
{
}

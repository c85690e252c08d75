package app.consent;

/** Details of a consent error. */
public class ConsentError
{

    private final int code;

    private final String message;

    /**
     * Both values are stored exactly as given, and the message may be null.
     */
    public ConsentError(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    /**
     * Returns this error's descriptive string.
     */
    public String getMessage() {
        return this.message;
    }

}

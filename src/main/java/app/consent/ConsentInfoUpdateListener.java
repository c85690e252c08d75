package app.consent;

/** Informs about a failed consent info update. */
public interface ConsentInfoUpdateListener
{
    /** Called when a consent info update fails. */
    void onConsentInfoUpdateFailure(ConsentError error);
}

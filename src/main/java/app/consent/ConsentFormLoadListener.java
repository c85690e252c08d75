package app.consent;

/** Listener for loading a {@link ConsentForm}. */
public interface ConsentFormLoadListener
{
    /** Called when a {@link ConsentForm} loads successfully. */
    void onConsentFormLoadSuccess(ConsentForm consentForm);
}

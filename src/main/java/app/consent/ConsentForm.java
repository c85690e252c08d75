package app.consent;

import android.app.Activity;

/**
 * A consent form.
 */
public interface ConsentForm
{
    /**
     * @param listener A listener to alert on dismissal.
     */
    void show(Activity activity, DismissListener listener);

    /**
     * Called when the form is dismissed, with the error passed at that point.
     */
    interface DismissListener
    {
        void onConsentFormDismissed(ConsentError error);
    }

}

/*
 * Shows the AndroidX biometric prompt for an activity and reports the result through an
 * AuthCallback, with prompt callbacks run on the main thread. authenticate builds the prompt,
 * forwards success to onSuccess and sorts each error code into onError or onHelp. The boolean it
 * returns is false on every path, so the caller learns the outcome only through the callback.
 */
package app.viewer;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.concurrent.Executor;

public class BiometricAuth {
    /**
     * Callers subclass this. The codes passed in are BiometricPrompt error constants, except code
     * 0 with an empty message, which means the prompt could not be built or shown.
     */
    public abstract static class AuthCallback {
        public abstract void onSuccess();
        public abstract void onError(int code, String message);
        public abstract void onHelp(int code, String message);
    }


    /**
     * Returns false without calling back when activity or callback is null. Otherwise the prompt
     * is shown asynchronously and the method returns before the user responds.
     */
    public boolean authenticate(AppCompatActivity  activity, AuthCallback callback) {
        if (activity == null) {
            return false;
        }

        if (callback == null) {
            return false;
        }

        try {
            // Prompt callbacks are delivered on the main thread
            Executor executor = ContextCompat.getMainExecutor(activity);

            // Create the biometric prompt
            BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            // Map error codes to the callback methods
                            if (callback != null) {
                                // ERROR_CANCELED and every code not listed below, such as a
                                // temporary lockout or a timeout, go to onError. Missing or
                                // unavailable hardware, no enrolled biometrics, permanent lockout
                                // and the negative button go to onHelp.
                                if (errorCode == BiometricPrompt.ERROR_CANCELED) {
                                    callback.onError(errorCode, errString.toString());
                                } else if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS ||
                                        errorCode == BiometricPrompt.ERROR_HW_NOT_PRESENT ||
                                        errorCode == BiometricPrompt.ERROR_HW_UNAVAILABLE) {
                                    callback.onHelp(errorCode, errString.toString());
                                } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                                    callback.onHelp(errorCode, errString.toString());
                                } else if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                                    callback.onHelp(errorCode, errString.toString());
                                } else {
                                    callback.onError(errorCode, errString.toString());
                                }
                            }
                        }

                        // A biometric that was read but not recognized is not forwarded to the
                        // callback, and the prompt stays open for another attempt.
                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                        }

                        @Override
                        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    });

            // Set up prompt info
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(MyApp.settings.getString(activity, R.string.biometric_auth_title))
                    .setSubtitle(MyApp.settings.getString(activity, R.string.biometric_auth_subtitle))
                    .setNegativeButtonText(MyApp.settings.getString(activity, R.string.biometric_cancel_button))
                    .build();

            // Show the biometric prompt
            biometricPrompt.authenticate(promptInfo);


        } catch (Exception e) {
            // Any exception while building or showing the prompt, such as the builder rejecting an
            // empty title or button text, is reported as onHelp with code 0 and an empty message.
            callback.onHelp(0,"");
        }

        return false;
    }


}

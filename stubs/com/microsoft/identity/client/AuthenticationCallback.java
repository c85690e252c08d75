/* Stand-in for MSAL for Android (a sign-in service, not rebuilt): one local account signs in at once, with no server. */
package com.microsoft.identity.client;


public interface AuthenticationCallback extends SilentAuthenticationCallback {
    void onCancel();
}

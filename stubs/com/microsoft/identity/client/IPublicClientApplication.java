/* Stand-in for MSAL for Android (a sign-in service, not rebuilt): one local account signs in at once, with no server. */
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

import java.util.List;

public interface IPublicClientApplication {
    interface LoadAccountsCallback {
        void onTaskCompleted(List<IAccount> accounts);
        void onError(MsalException exception);
    }

    interface IMultipleAccountApplicationCreatedListener {
        void onCreated(IMultipleAccountPublicClientApplication application);
        void onError(MsalException exception);
    }

    void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback);
}

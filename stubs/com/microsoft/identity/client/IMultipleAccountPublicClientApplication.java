/* Stand-in for MSAL for Android (a sign-in service, not rebuilt): one local account signs in at once, with no server. */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

import java.util.List;

public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {
    void getAccounts(LoadAccountsCallback callback);
    List<IAccount> getAccounts() throws MsalException, InterruptedException;
    void acquireTokenSilentAsync(String[] scopes, IAccount account, String authority, SilentAuthenticationCallback callback);
}

/* Stand-in for MSAL for Android (a sign-in service, not rebuilt): one local account signs in at once, with no server. */
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The sign-in of the stand-in: acquireToken signs in the local account (system property
 * stubs.onedrive.user, else user@localhost) at once; a silent request succeeds only for an
 * account that signed in before, else it asks for the interactive sign-in.
 */
public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    /**
     * Accounts live only in this static list for the life of the process, unlike MSAL, whose token
     * cache keeps them across restarts.
     */
    private static final List<IAccount> signedIn = new ArrayList<>();

    public static void createMultipleAccountPublicClientApplication(Context context, int configResId,
            IMultipleAccountApplicationCreatedListener listener) {
        // The config resource is ignored and the listener is called before this method returns,
        // instead of after MSAL reads its configuration.
        listener.onCreated(new PublicClientApplication());
    }

    @Override
    public void getAccounts(LoadAccountsCallback callback) {
        callback.onTaskCompleted(getAccounts());
    }

    @Override
    public List<IAccount> getAccounts() {
        synchronized (signedIn) {
            return new ArrayList<>(signedIn);
        }
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        final String name = System.getProperty("stubs.onedrive.user", "user@localhost");
        IAccount account = find(name);
        if (account == null) {
            account = new Account(name);
            synchronized (signedIn) {
                signedIn.add(account);
            }
        }
        callback.onSuccess(new Result(account));
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, IAccount account, String authority, SilentAuthenticationCallback callback) {
        // Scopes and authority are ignored, and each success carries a fresh random token rather
        // than a cached one.
        IAccount known = account == null ? null : find(account.getUsername());
        if (known == null) {
            callback.onError(new MsalUiRequiredException("no_account_found", "The account must sign in first."));
        } else {
            callback.onSuccess(new Result(known));
        }
    }

    private static IAccount find(String name) {
        synchronized (signedIn) {
            for (IAccount a : signedIn) {
                if (a.getUsername().equals(name)) return a;
            }
        }
        return null;
    }

    private static final class Account implements IAccount {
        private final String name;
        private final String id = UUID.randomUUID().toString();

        Account(String name) {
            this.name = name;
        }

        @Override
        public String getUsername() { return name; }

        @Override
        public String getId() { return id; }

        @Override
        public String getAuthority() { return "https://login.localhost/common"; }
    }

    private static final class Result implements IAuthenticationResult {
        private final IAccount account;
        private final String token = UUID.randomUUID().toString();

        Result(IAccount account) {
            this.account = account;
        }

        @Override
        public String getAccessToken() { return token; }

        @Override
        public String getAuthorizationHeader() { return "Bearer " + token; }

        @Override
        public IAccount getAccount() { return account; }
    }
}

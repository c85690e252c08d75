/* Stand-in for MSAL for Android (a sign-in service, not rebuilt): one local account signs in at once, with no server. */
package com.microsoft.identity.client;

public interface IAccount {
    String getUsername();
    String getId();
    String getAuthority();
}

/* Stand-in for the Microsoft Graph SDK (the OneDrive service is not reachable here): a small replacement that serves a local folder as the drive: system property stubs.onedrive.root, else <tmpdir>/onedrive. Item ids are paths below that folder ("root" is the folder itself). */
package com.microsoft.graph.models;

public class User {
    public String displayName;
}

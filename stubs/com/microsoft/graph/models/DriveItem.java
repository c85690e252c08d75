/* Stand-in for the Microsoft Graph SDK (the OneDrive service is not reachable here): a small replacement that serves a local folder as the drive: system property stubs.onedrive.root, else <tmpdir>/onedrive. Item ids are paths below that folder ("root" is the folder itself). */
package com.microsoft.graph.models;

public class DriveItem extends BaseItem {
    public Long size;
    /** Set for a folder, null for a file. */
    public Object folder;
    /** Set for a file, null for a folder. */
    public Object file;
    /** Set for an item shared from another drive; never here. */
    public RemoteItem remoteItem;
}

/* Stand-in for the Microsoft Graph SDK (the OneDrive service is not reachable here): a small replacement that serves a local folder as the drive: system property stubs.onedrive.root, else <tmpdir>/onedrive. Item ids are paths below that folder ("root" is the folder itself). */
package com.microsoft.graph.requests;

import com.microsoft.graph.models.DriveItem;

import java.util.List;

/** The whole listing of a folder comes in one page. */
public class DriveItemCollectionPage {
    private final List<DriveItem> items;

    DriveItemCollectionPage(List<DriveItem> items) {
        this.items = items;
    }

    public List<DriveItem> getCurrentPage() { return items; }

    public DriveItemCollectionRequestBuilder getNextPage() { return null; }
}

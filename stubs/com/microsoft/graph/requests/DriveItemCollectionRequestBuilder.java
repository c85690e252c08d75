/* Stand-in for the Microsoft Graph SDK (the OneDrive service is not reachable here): a small replacement that serves a local folder as the drive: system property stubs.onedrive.root, else <tmpdir>/onedrive. Item ids are paths below that folder ("root" is the folder itself). */
package com.microsoft.graph.requests;

import com.microsoft.graph.models.DriveItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The children of one folder item. */
public class DriveItemCollectionRequestBuilder {
    private final GraphServiceClient client;
    private final String folderId;

    DriveItemCollectionRequestBuilder(GraphServiceClient client, String folderId) {
        this.client = client;
        this.folderId = folderId;
    }

    public GraphServiceClient.DriveItemRequestBuilder byId(String name) {
        return new GraphServiceClient.DriveItemRequestBuilder(client, GraphServiceClient.childId(folderId, name));
    }

    public Request buildRequest() {
        return new Request();
    }

    public class Request {
        public DriveItemCollectionPage get() {
            client.authorize();
            File folder = client.fileOf(folderId);
            if (!folder.isDirectory()) throw new GraphServiceClient.GraphException("itemNotFound: " + folderId);
            List<DriveItem> items = new ArrayList<>();
            File[] children = folder.listFiles();
            if (children != null) {
                for (File child : children) items.add(client.itemOf(GraphServiceClient.childId(folderId, child.getName())));
            }
            return new DriveItemCollectionPage(items);
        }
    }
}

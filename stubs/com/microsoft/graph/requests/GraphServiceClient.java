/* Stand-in for the Microsoft Graph SDK (the OneDrive service is not reachable here): a small replacement that serves a local folder as the drive: system property stubs.onedrive.root, else <tmpdir>/onedrive. Item ids are paths below that folder ("root" is the folder itself). */
package com.microsoft.graph.requests;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/** The drive of the signed-in user; every request asks the provider for a token first. */
public class GraphServiceClient {
    private final IAuthenticationProvider provider;
    private final File root;

    private GraphServiceClient(IAuthenticationProvider provider) {
        this.provider = provider;
        this.root = new File(System.getProperty("stubs.onedrive.root", new File(System.getProperty("java.io.tmpdir"), "onedrive").getPath()));
        root.mkdirs();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private IAuthenticationProvider provider;

        public Builder authenticationProvider(IAuthenticationProvider provider) {
            this.provider = provider;
            return this;
        }

        public GraphServiceClient buildClient() {
            return new GraphServiceClient(provider);
        }
    }

    /** A failed request, as the SDK reports one. */
    public static class GraphException extends RuntimeException {
        public GraphException(String message) {
            super(message);
        }
    }

    public UserRequestBuilder me() {
        return new UserRequestBuilder();
    }

    public DriveRequestBuilder drive() {
        return new DriveRequestBuilder();
    }

    public class UserRequestBuilder {
        public DriveRequestBuilder drive() {
            return new DriveRequestBuilder();
        }

        public UserRequest buildRequest() {
            return new UserRequest();
        }
    }

    public class UserRequest {
        public User get() {
            authorize();
            User user = new User();
            // Only displayName is filled, from a system property, instead of the profile the
            // service returns.
            user.displayName = System.getProperty("stubs.onedrive.user", "user@localhost");
            return user;
        }
    }

    public class DriveRequestBuilder {
        public DriveItemRequestBuilder items(String id) {
            return new DriveItemRequestBuilder(GraphServiceClient.this, id);
        }
    }

    public static class DriveItemRequestBuilder {
        private final GraphServiceClient client;
        private final String id;

        DriveItemRequestBuilder(GraphServiceClient client, String id) {
            this.client = client;
            this.id = id;
        }

        public DriveItemCollectionRequestBuilder children() {
            return new DriveItemCollectionRequestBuilder(client, id);
        }

        public ContentRequestBuilder content() {
            return new ContentRequestBuilder(client, id);
        }

        public DriveItemRequest buildRequest() {
            return new DriveItemRequest(client, id);
        }
    }

    public static class DriveItemRequest {
        private final GraphServiceClient client;
        private final String id;

        DriveItemRequest(GraphServiceClient client, String id) {
            this.client = client;
            this.id = id;
        }

        public DriveItem get() {
            client.authorize();
            if (!client.fileOf(id).exists()) throw new GraphException("itemNotFound: " + id);
            return client.itemOf(id);
        }

        /** Renames the item to the given item's name. */
        public DriveItem patch(DriveItem changes) {
            client.authorize();
            File file = client.fileOf(id);
            if (!file.exists()) throw new GraphException("itemNotFound: " + id);
            // Only the name is applied and every other field of changes is ignored, whereas Graph
            // updates each property sent; a null or empty name leaves the item unchanged and
            // returns it as it is.
            if (changes.name == null || changes.name.isEmpty()) return client.itemOf(id);
            File target = new File(file.getParentFile(), changes.name);
            if (!file.renameTo(target)) throw new GraphException("nameAlreadyExists: " + changes.name);
            return client.itemOf(client.idOf(target));
        }

        public void delete() {
            client.authorize();
            File file = client.fileOf(id);
            if (!file.exists()) throw new GraphException("itemNotFound: " + id);
            // The whole tree is removed from disk for good, whereas OneDrive moves a deleted item
            // to its recycle bin.
            deleteTree(file);
        }

        private static void deleteTree(File file) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) deleteTree(child);
            file.delete();
        }
    }

    public static class ContentRequestBuilder {
        private final GraphServiceClient client;
        private final String id;

        ContentRequestBuilder(GraphServiceClient client, String id) {
            this.client = client;
            this.id = id;
        }

        public ContentRequest buildRequest() {
            return new ContentRequest(client, id);
        }
    }

    public static class ContentRequest {
        private final GraphServiceClient client;
        private final String id;

        ContentRequest(GraphServiceClient client, String id) {
            this.client = client;
            this.id = id;
        }

        public InputStream get() {
            client.authorize();
            File file = client.fileOf(id);
            if (!file.isFile()) throw new GraphException("itemNotFound: " + id);
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new GraphException(e.getMessage());
            }
        }

        /** Uploads the bytes as the item's content, creating or replacing the file. */
        public DriveItem put(byte[] data) {
            client.authorize();
            File file = client.fileOf(id);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                throw new GraphException(e.getMessage());
            }
            return client.itemOf(id);
        }
    }

    void authorize() {
        String token = null;
        try {
            token = provider == null ? null : provider.getAuthorizationTokenAsync(new URL("https://graph.localhost/v1.0/me/drive")).get();
        } catch (Exception ignored) {
        }
        // Any non-empty token passes, and a provider that throws counts as giving no token; the
        // real service checks the token itself rather than only its presence.
        if (token == null || token.isEmpty()) throw new GraphException("InvalidAuthenticationToken");
    }

    static String childId(String folderId, String name) {
        return folderId == null || folderId.isEmpty() || folderId.equals("root") ? name : folderId + "/" + name;
    }

    File fileOf(String id) {
        if (id == null || id.isEmpty() || id.equals("root")) return root;
        File file = new File(root, id);
        try {
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) throw new GraphException("accessDenied: " + id);
        } catch (IOException e) {
            throw new GraphException(e.getMessage());
        }
        return file;
    }

    String idOf(File file) {
        String path = file.getAbsolutePath().substring(root.getAbsolutePath().length());
        while (path.startsWith("/")) path = path.substring(1);
        return path.isEmpty() ? "root" : path;
    }

    DriveItem itemOf(String id) {
        File file = fileOf(id);
        DriveItem item = new DriveItem();
        item.id = id;
        item.name = file.getName();
        // Folders report size 0, whereas Graph gives a folder the total size of its contents.
        item.size = file.isFile() ? file.length() : 0L;
        if (file.isDirectory()) item.folder = new Object();
        else item.file = new Object();
        item.lastModifiedDateTime = OffsetDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneOffset.UTC);
        return item;
    }
}

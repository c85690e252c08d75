/*
 * Remembers one path per storage location in a FileStore. The key is the connection profile id for
 * paths that are relative aliases, and the volume id otherwise. storeLabel records the trimmed
 * path under that key, and labelFor returns the stored path for the same location, or its input
 * when there is none. An empty key from resolvePath means nothing is stored or looked up.
 */
package app.viewer;

import app.config.ConnectionProfile;
import app.config.StorageHelper;
import app.text.FileStore;

import android.content.Context;

import com.alvario.easyview.MyApp;

/**
 * 접속 프로필 또는 볼륨 단위로 마지막 경로를 저장하고 조회합니다.
 */
public class PathLabels extends FileStore {
    public PathLabels() {
        super(true);
    }

    /**
     * Overwrites any earlier path for the same location, so only the latest one is kept; errors
     * are ignored.
     */
    public void storeLabel(Context context, String path) {
        try {
            String name = this.resolvePath(context, path);
            if (name.isEmpty()) {
                return;
            }
            this.put(name, StorageHelper.trimPath(context, path));
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns path unchanged when the location cannot be resolved, nothing is stored for it, or an
     * error occurs.
     */
    public String labelFor(Context context, String path) {
        try {
            String name = this.resolvePath(context, path);
            if (name.isEmpty()) {
                return path;
            }
            String label = this.getString(name);
            if (!label.isEmpty()) {
                path = label;
            }
        } catch (Exception ignored) {
        }
        return path;
    }

    /**
     * Returns "" when an alias has no matching profile or an exception occurs.
     */
    public String resolvePath(Context context, String path) {
        try {
            String volumeId = StorageHelper.trimPath(context, path);
            if (StorageHelper.isRelativeAlias(context, volumeId)) {
                ConnectionProfile profile = MyApp.instance.getProfile(volumeId);
                if (profile == null) {
                    return "";
                }
                String profileId = profile.getProfileId();
                return profileId;
            }
            volumeId = StorageHelper.getVolumeIdOfPath(context, volumeId);
            return volumeId;
        } catch (Exception ignored) {
            return "";
        }
    }

}

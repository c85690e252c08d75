package app.config;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage volumes the system has mounted (SD cards and USB drives), read from /proc/mounts.
 */
public class ExternalVolumes {

    /** One mounted volume: its mount point and file system type. */
    public static class VolumeInfo {
        public final String path;
        public final String type;

        public VolumeInfo(String path, String type) {
            this.path = path;
            this.type = type;
        }
    }

    /** Mount points under /storage/ and /mnt/media_rw/, each once, in the order listed. */
    public static List getAllMounts() {
        List<VolumeInfo> out = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(" ");
                if (fields.length < 3) continue;
                String path = fields[1].replace("\\040", " ");
                if (!path.startsWith("/storage/") && !path.startsWith("/mnt/media_rw/")) continue;
                if (path.startsWith("/storage/emulated") || path.equals("/storage/self") || seen.contains(path)) continue;
                seen.add(path);
                out.add(new VolumeInfo(path, fields[2]));
            }
        } catch (Exception ignored) {
        }
        return out;
    }
}

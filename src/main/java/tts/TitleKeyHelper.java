package tts;

import android.content.Context;

import java.io.File;
import java.util.Arrays;

/**
 * Builds a key that changes whenever the title-list rule files change, so a table of contents
 * cached under an older set of rules is not used again.
 */
public class TitleKeyHelper {

    public static class KeyBuilder {
        private final StringBuilder key = new StringBuilder();

        /**
         * Collects name, size and modification time of every file in rootDir whose name holds
         * namePart ("easyview.text_title_list..."). False when the folder cannot be read.
         */
        public boolean build(Context context, String rootDir, String namePart) {
            key.setLength(0);
            if (rootDir == null || rootDir.isEmpty()) return false;
            File[] files = new File(rootDir).listFiles();
            if (files == null) return false;
            Arrays.sort(files);
            key.append(namePart);
            for (File f : files) {
                if (!f.isFile() || !f.getName().contains(namePart)) continue;
                key.append('|').append(f.getName()).append(':').append(f.length()).append(':').append(f.lastModified());
            }
            return true;
        }

        @Override
        public String toString() {
            return key.toString();
        }
    }
}

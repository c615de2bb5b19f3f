/*
 * Null-safe existence checks and parent-path lookup for files.
 */
package unnamed;

import java.io.File;

public class FilePathUtils {
    public static String parentPathOf(String path) {
        return parentPath(new File(path));
    }

    public static String parentPath(File file) {
        String parentPath = null;
        if (fileExists(file)) {
            String path = file.getAbsolutePath();
            // Cuts at the last "/", so "/a/b.txt" gives "/a"; a missing or null file gives null.
            parentPath = path.substring(0, path.lastIndexOf("/"));
        }
        return parentPath;
    }

    public static boolean fileExists(final File f) {
        return f != null && f.exists();
    }

    public static boolean pathExists(String path) {
        return fileExists(new File(path));
    }
}

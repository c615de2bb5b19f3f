package unnamed;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.security.MessageDigest;

public class CacheFileNames {
    public static void closeQuietly(Closeable closeable) {
        TimeFormatter.closeQuietly(closeable);
    }

    /**
     * A stable name for a path that is safe in a URL and a file name: the MD5 of the path in hex.
     */
    public static String fileNameFor(String path) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(path.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The folder converted subtitles are written to.
     */
    public static File cacheDir(Context context) {
        return new File(MediaPaths.cacheDirPath(context), "subtitle");
    }
}

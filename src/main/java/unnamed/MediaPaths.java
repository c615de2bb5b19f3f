/*
 * Holds the app's media folders under the "XCast" directory on external storage and the
 * extension-to-MIME tables for video, audio and image. It also provides helpers for extensions,
 * existence checks, the nearest existing ancestor directory and the cache directory.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MediaPaths {
    private static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "XCast";
    /**
     * These paths depend on ROOT_DIR, which is declared above them so it is already set when they
     * are built.
     */
    private static final String VIDEO_DIR = resolveSubDir("Video");
    private static final String AUDIO_DIR = resolveSubDir("Audio");
    private static final String IMAGE_DIR = resolveSubDir("Image");

    /**
     * Lists the folders that ensureMediaDirs creates.
     */
    private static final ArrayList<String> MEDIA_DIRS = new ArrayList<>();

    static {
        MEDIA_DIRS.add(VIDEO_DIR);
        MEDIA_DIRS.add(AUDIO_DIR);
        MEDIA_DIRS.add(IMAGE_DIR);
    }

    private static final HashMap<String, String> VIDEO_MIME_TYPES = new HashMap<>();
    private static final HashMap<String, String> AUDIO_MIME_TYPES = new HashMap<>();
    private static final HashMap<String, String> IMAGE_MIME_TYPES = new HashMap<>();

    static {
        VIDEO_MIME_TYPES.put("mp4", "video/mp4");
        VIDEO_MIME_TYPES.put("mkv", "video/x-matroska");
        VIDEO_MIME_TYPES.put("flv", "video/x-flv");
        VIDEO_MIME_TYPES.put("wmv", "video/x-ms-wmv");
        VIDEO_MIME_TYPES.put("rm", "video/realmedia");
        VIDEO_MIME_TYPES.put("rmvb", "video/realmedia");
        VIDEO_MIME_TYPES.put("mov", "video/quicktime");
        VIDEO_MIME_TYPES.put("avi", "video/x-msvideo");
        VIDEO_MIME_TYPES.put("swf", "application/x-shockwave-flash");
        VIDEO_MIME_TYPES.put("3gp", "video/3gpp");
        VIDEO_MIME_TYPES.put("ts", "video/MP2T");
        VIDEO_MIME_TYPES.put("mpg", "video/mpeg");
        VIDEO_MIME_TYPES.put("mpeg", "video/mpeg");
        VIDEO_MIME_TYPES.put("vob", "video/vob*");
        VIDEO_MIME_TYPES.put("ogv", "video/ogv*");
        VIDEO_MIME_TYPES.put("h264", "*");
        VIDEO_MIME_TYPES.put("webm", "video/webm");

        AUDIO_MIME_TYPES.put("mp3", "audio/x-mpg");
        AUDIO_MIME_TYPES.put("ogg", "audio/ogg");
        AUDIO_MIME_TYPES.put("wav", "audio/x-wav");
        AUDIO_MIME_TYPES.put("aac", "audio/aac");
        AUDIO_MIME_TYPES.put("flac", "audio/flac");
        AUDIO_MIME_TYPES.put("mid", "audio/mid");
        AUDIO_MIME_TYPES.put("ape", "audio/x-ape");

        IMAGE_MIME_TYPES.put("jpg", "image/jpeg");
        IMAGE_MIME_TYPES.put("jpeg", "image/jpeg");
        IMAGE_MIME_TYPES.put("gif", "image/gif");
        IMAGE_MIME_TYPES.put("png", "image/png");
        IMAGE_MIME_TYPES.put("bmp", "image/bmp");
    }

    private static String resolveSubDir(String dirName) {
        return ROOT_DIR + File.separator + dirName;
    }

    /**
     * Creates only missing folders, and the result of mkdirs is not checked.
     */
    public static void ensureMediaDirs() {
        for (String path : MEDIA_DIRS) {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }

    /**
     * The whole argument, lowercased, is the lookup key, so "FLAC" gives "audio/flac"; any value
     * that is not a key, including null, gives "audio/x-mpg".
     */
    public static String audioMimeType(String audioFilePath) {
        String extension = null;
        String mimeType = "audio/x-mpg";
        if (audioFilePath != null) {
            extension = audioFilePath.toLowerCase(Locale.US);
            mimeType = AUDIO_MIME_TYPES.get(extension);
            if (mimeType == null) {
                mimeType = "audio/x-mpg";
            }
        }
        return mimeType;
    }

    /**
     * Same lookup as audioMimeType, so "MKV" gives "video/x-matroska" and anything else gives
     * "video/mp4".
     */
    public static String videoMimeType(String videoPath) {
        String extension = null;
        String mimeType = "video/mp4";
        if (videoPath != null) {
            extension = videoPath.toLowerCase(Locale.US);
            mimeType = VIDEO_MIME_TYPES.get(extension);
            if (mimeType == null) {
                mimeType = "video/mp4";
            }
        }
        return mimeType;
    }

    /**
     * Same lookup, so "PNG" gives "image/png" and anything else gives "image/jpeg".
     */
    public static String imageMimeType(String imagePath) {
        String extension = null;
        String mimeType = "image/jpeg";
        if (imagePath != null) {
            extension = imagePath.toLowerCase(Locale.US);
            mimeType = IMAGE_MIME_TYPES.get(extension);
            if (mimeType == null) {
                mimeType = "image/jpeg";
            }
        }
        return mimeType;
    }

    /**
     * Returns the path itself if it exists. Otherwise it recurses into the parent, and returns
     * null for a null path or when no parent exists.
     */
    public static String findExistingParentDir(String resolvedPath) {
        // Example: with only "/a" existing, "/a/b/c" recurses to "/a/b" and then "/a", and returns
        // "/a".
        if (resolvedPath != null && !pathExists(resolvedPath)) {
            File file = new File(resolvedPath);
            File parent = file.getParentFile();
            resolvedPath = null;
            if (parent != null) {
                resolvedPath = findExistingParentDir(parent.getAbsolutePath());
            }
        }
        return resolvedPath;
    }

    /**
     * Builds the same path as ROOT_DIR, but fresh on each call.
     */
    public static String rootDirPath() {
        File esDir = Environment.getExternalStorageDirectory();
        return esDir.getAbsolutePath() + "/XCast";
    }

    public static String fileExtension(final String filePathStr) {
        String extension = null;
        if (!TextUtils.isEmpty(filePathStr)) {
            int dotIndex = filePathStr.lastIndexOf(".");
            // A dot at index 0 is not treated as an extension separator, so ".nomedia" gives null.
            // "clip.MP4" gives "MP4" with its case kept.
            if (dotIndex > 0) {
                extension = filePathStr.substring(dotIndex + 1, filePathStr.length());
            }
        }
        return extension;
    }

    public static boolean pathExists(final String checkingPath) {
        return checkingPath != null && fileExists(new File(checkingPath));
    }

    public static boolean fileExists(final File f) {
        return f != null && f.exists();
    }

    /**
     * Uses the app's external cache when available and falls back to internal cache storage
     * otherwise.
     */
    public static String cacheDirPath(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }
}

/*
 * Scans the device's MediaStore into cached lists of audio, video and image entries, classifies
 * files by extension or MIME type, and builds entries directly from files. Media and thumbnail
 * sources are registered with a MediaServer, and MediaInfo or SubtitleInfo objects are built that
 * point at HTTP URLs on port 8895 of the device's own address. SRT subtitles are rewritten as
 * WebVTT files in a cache directory. Entries are sorted by natural name order, date or size,
 * thumbnails are saved as cached JPEG files, and cast device lists are filtered. Shared state is
 * the static extension sets plus three cached lists that background threads fill and later loads
 * prune.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceDescription;
import com.google.android.gms.cast.CastDevice;
import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.service.MediaServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 媒体库查询工具类
 * 负责：MediaStore 查询、MediaEntry 创建、媒体排序、缩略图缓存
 */
public class MediaLibrary {

    /**
     * Lookups in these sets are exact and case-sensitive, so "MP4" does not match the video set;
     * only the subtitle set lists both lower- and upper-case forms, and mixed case such as "Srt"
     * still fails.
     */
    private static Set<String> videoExtensions = new HashSet<>();
    private static Set<String> audioExtensions = new HashSet<>();
    private static Set<String> imageExtensions = new HashSet<>();
    private static Set<String> subtitleExtensions = new HashSet<>();

    /**
     * Each list stays null until its first background query finishes; the load methods treat null
     * as "not yet loaded" and otherwise reuse and prune the same list object.
     */
    private static ArrayList<MediaEntry> videoList;
    private static ArrayList<MediaEntry> audioList;
    private static ArrayList<MediaEntry> imageList;

    static {
        videoExtensions.add("mp4");
        videoExtensions.add("mov");
        videoExtensions.add("qt");
        videoExtensions.add("rmvb");
        videoExtensions.add("rm");
        videoExtensions.add("asf");
        videoExtensions.add("wmv");
        videoExtensions.add("avi");
        videoExtensions.add("swf");
        videoExtensions.add("flv");
        videoExtensions.add("mkv");
        videoExtensions.add("3gp");
        videoExtensions.add("ts");
        videoExtensions.add("mpg");
        videoExtensions.add("mpeg");
        videoExtensions.add("m4v");
        videoExtensions.add("m2v");
        videoExtensions.add("f4v");
        videoExtensions.add("vob");
        videoExtensions.add("ogv");
        videoExtensions.add("3g2");
        videoExtensions.add("h264");
        videoExtensions.add("webm");

        audioExtensions.add("mp3");
        audioExtensions.add("ogg");
        audioExtensions.add("wav");
        audioExtensions.add("ape");
        audioExtensions.add("flac");
        audioExtensions.add("mid");
        audioExtensions.add("aac");

        imageExtensions.add("gif");
        imageExtensions.add("jpg");
        imageExtensions.add("jpeg");
        imageExtensions.add("png");
        imageExtensions.add("bmp");

        subtitleExtensions.add("vtt");
        subtitleExtensions.add("VTT");
        subtitleExtensions.add("srt");
        subtitleExtensions.add("SRT");
    };

    /**
     * Takes everything after the last dot, so "clip.final.mkv" gives "mkv" and a name without a
     * dot gives null; the null then fails every HashSet lookup, which yields false.
     */
    private static String getExtension(String s) {
        String ext = null;
        if (s != null) {
            int dotIndex = s.lastIndexOf('.');
            if (dotIndex >= 0) {
                ext = s.substring(dotIndex + 1);
            }
        }
        return ext;
    }

    /** 判断是否为支持的字幕文件 */
    public static boolean isSubtitleFile(String extension) {
        // Expects a bare extension such as "srt", not a full path.
        return extension != null && subtitleExtensions.contains(extension);
    }

    /** 判断是否为视频文件 */
    public static boolean isVideoPath(String filePath) {
        return hasVideoExtension(filePath);
    }

    /** 判断是否为音频文件 */
    public static boolean isAudioPath(String filePath) {
        return hasAudioExtension(filePath);
    }

    /** 判断是否为图片文件 */
    public static boolean isImagePath(String filePath) {
        return hasImageExtension(filePath);
    }

    /** 判断文件路径是否匹配视频扩展名 */
    private static boolean hasVideoExtension(String path) {
        // A path with no dot yields a null extension, and contains(null) on the set returns false.
        boolean hasVideo = false;
        if (path != null) {
            String ext = getExtension(path);
            hasVideo = videoExtensions.contains(ext);
        }
        return hasVideo;
    }

    /** 判断文件路径是否匹配音频扩展名 */
    private static boolean hasAudioExtension(String path) {
        boolean hasAudio = false;
        if (path != null) {
            String ext = getExtension(path);
            hasAudio = audioExtensions.contains(ext);
        }
        return hasAudio;
    }

    /** 判断文件路径是否匹配图片扩展名 */
    private static boolean hasImageExtension(String path) {
        boolean hasImage = false;
        if (path != null) {
            String ext = getExtension(path);
            hasImage = imageExtensions.contains(ext);
        }
        return hasImage;
    }

    // ---- MIME 判断 ----

    /** 从 MIME 类型字符串解析出媒体类型常量：0=视频, 1=音频, 2=图片，-1=未知 */
    private static int mediaTypeOf(String mime) {
        // Only the part before the last slash counts, lower-cased: "Video/MP4" gives "video" and
        // so 0, while "/mp4" (slash at index 0) or a MIME with no slash stays -1.
        int type = -1;
        if (mime != null) {
            int slash = mime.lastIndexOf("/");
            if (slash > 0) {
                String part = mime.substring(0, slash).toLowerCase(Locale.US);
                if (part.equals("video")) {
                    type = 0;
                } else if (part.equals("audio")) {
                    type = 1;
                } else if (part.equals("image")) {
                    type = 2;
                }
            }
        }
        return type;
    }

    /** 判断 MediaEntry 是否为音频类型（查 MIME + 扩展名双重判断） */
    public static boolean isAudioItem(MediaEntry item) {
        // Either test is enough, so an item with an unknown MIME still counts as audio if its file
        // name ends in a listed audio extension.
        return item != null && (mediaTypeOf(item.getMimeType()) == 1
                || hasAudioExtension(item.getFileName()));
    }

    /** 判断 MediaEntry 是否为视频类型 */
    public static boolean isVideoItem(MediaEntry item) {
        return item != null && (mediaTypeOf(item.getMimeType()) == 0
                || hasVideoExtension(item.getFileName()));
    }

    /** 判断 MediaEntry 是否为图片类型 */
    public static boolean isImageItem(MediaEntry item) {
        return item != null && (mediaTypeOf(item.getMimeType()) == 2
                || hasImageExtension(item.getFileName()));
    }

    /** 获取音频专辑封面 URI */
    public static String getAlbumArtUri(int audioId) {
        return "content://media/external/audio/media/" + audioId + "/albumart";
    }

    // ---- 存储目录 ----

    /** 异步获取可用存储目录列表，通过回调返回 */
    public static void listStorageDirs(final FileListCallback callback) {
        // Runs on a new thread and calls back on that thread, not the caller's. The internal root
        // is added without an existence check; external paths are added only when they exist on
        // disk.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<File> dirs = new ArrayList<File>();
                dirs.add(new File(StoragePaths.internalRoot));
                ArrayList<String> ext = StoragePaths.externalPaths();
                if (ext != null) {
                    for (String p : ext) {
                        File f = new File(p);
                        if (f.exists()) dirs.add(f);
                    }
                }
                if (callback != null) callback.onFilesLoaded(dirs);
            }
        }).start();
    }

    /** 判断目录是否为内部存储 */
    public static boolean isInternalStorage(File dir) {
        // Matches by substring against the lower-cased internal root, so any path that contains
        // that root text counts as internal.
        return dir != null && dir.getAbsolutePath().contains(StoragePaths.internalRoot.toLowerCase(Locale.ENGLISH));
    }

    // ---- 异步加载回调 ----

    /** 异步加载全部图片，通过回调返回 */
    public static void loadImages(final VideoListCallback callback) {
        // First call: queries on a new thread and stores the sorted result. Later calls run on the
        // caller's thread, drop entries whose files are gone, and hand back the same shared list.
        // While the first query is running the field is still null, so another call starts another
        // query. With a cached list and a null callback nothing is pruned.
        if (imageList == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<MediaEntry> result = queryImages(MyApplication.getAppContext());
                    // Images use date order (mode 1), newest first, while videos and audio use
                    // name order.
                    sortItems(result, 1);
                    imageList = result;
                    if (callback != null) callback.onVideosLoaded(result);
                }
            }).start();
        } else if (callback != null) {
            // The i-- after remove keeps the index on the element that slid into the removed slot:
            // for [A, B, C] with B missing, i becomes 0 then 1 again, so C is still checked.
            for (int i = 0; i < imageList.size(); i++) {
                MediaEntry item = imageList.get(i);
                if (!MediaPaths.pathExists(item.getFilePath())) {
                    imageList.remove(item);
                    i--;
                }
            }
            callback.onVideosLoaded(imageList);
        }
    }

    /** 异步加载全部视频，通过回调返回 */
    public static void loadVideos(final VideoListCallback callback) {
        // Same cache-or-query pattern as loadImages, with natural name order.
        if (videoList == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<MediaEntry> result = queryVideos(MyApplication.getAppContext());
                    sortByName(result);
                    videoList = result;
                    if (callback != null) callback.onVideosLoaded(result);
                }
            }).start();
        } else if (callback != null) {
            for (int i = 0; i < videoList.size(); i++) {
                MediaEntry item = videoList.get(i);
                if (!MediaPaths.pathExists(item.getFilePath())) {
                    videoList.remove(item);
                    i--;
                }
            }
            callback.onVideosLoaded(videoList);
        }
    }

    /** 异步加载全部音频，通过回调返回 */
    public static void loadAudios(final VideoListCallback callback) {
        // Same cache-or-query pattern as loadImages, with natural name order.
        if (audioList == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<MediaEntry> result = queryAudios(MyApplication.getAppContext());
                    sortByName(result);
                    audioList = result;
                    if (callback != null) callback.onVideosLoaded(result);
                }
            }).start();
        } else if (callback != null) {
            for (int i = 0; i < audioList.size(); i++) {
                MediaEntry item = audioList.get(i);
                if (!MediaPaths.pathExists(item.getFilePath())) {
                    audioList.remove(item);
                    i--;
                }
            }
            callback.onVideosLoaded(audioList);
        }
    }

    // ---- MediaStore 内容查询 ----

    /** 查询全部音频（最小 1 秒） */
    public static ArrayList<MediaEntry> queryAudios(Context context) {
        // A null projection returns all columns; the "title_key" order is replaced anyway when
        // loadAudios sorts by name.
        Cursor cursor = context.getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, "title_key");
        ArrayList<MediaEntry> audios = new ArrayList<MediaEntry>();
        while (cursor != null && cursor.moveToNext()) {
            long duration = cursor.getLong(cursor.getColumnIndex("duration"));
            long size = cursor.getLong(cursor.getColumnIndex("_size"));
            String data = cursor.getString(cursor.getColumnIndex("_data"));
            String artist = cursor.getString(cursor.getColumnIndex("artist"));
            int isMusic = cursor.getInt(cursor.getColumnIndex("is_music"));
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int albumId = cursor.getInt(cursor.getColumnIndex("album_id"));
            String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));

            // A row is kept only when is_music is nonzero, the file still exists, and the duration
            // is at least 1000 ms; a 999 ms clip is dropped. The artist column is stored through
            // setAlbum, and the date comes from the file's modification time, not from MediaStore.
            if (isMusic != 0 && MediaPaths.pathExists(data) && duration >= 1000L) {
                MediaEntry item = new AudioItem();
                item.setSize(size);
                // pathExists and the media server both use the file path.
                item.setFilePath(data);
                File file = new File(data);
                item.setFileName(file.getName());
                item.setDateAdded(file.lastModified());
                if (mimeType != null) item.setMimeType(mimeType);
                // The media id is the MediaStore _id.
                item.setMediaId(id);
                ((AudioItem) item).setDuration(duration);
                ((AudioItem) item).setAlbumId(albumId);
                ((AudioItem) item).setAlbum(artist);
                audios.add(item);
            }
        }
        TimeFormatter.closeQuietly(cursor);
        return audios;
    }

    /** 查询全部视频（最小 1 秒） */
    public static ArrayList<MediaEntry> queryVideos(Context context) {
        Cursor cursor = context.getContentResolver().query(
                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, null, null, "title");
        ArrayList<MediaEntry> videos = new ArrayList<MediaEntry>();
        while (cursor != null && cursor.moveToNext()) {
            long duration = cursor.getLong(cursor.getColumnIndex("duration"));
            long size = cursor.getLong(cursor.getColumnIndex("_size"));
            // The resolution text is later stored in the video item's artist field;
            // createVideoItem fills the same field with "WxH".
            String resolution = cursor.getString(cursor.getColumnIndex("resolution"));
            int width = cursor.getInt(cursor.getColumnIndex("width"));
            int height = cursor.getInt(cursor.getColumnIndex("height"));
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String data = cursor.getString(cursor.getColumnIndex("_data"));
            String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));

            // Videos need an existing file and at least 1000 ms of duration; there is no
            // is_music-style flag here.
            if (MediaPaths.pathExists(data) && duration >= 1000L) {
                MediaEntry item = new VideoItem();
                item.setSize(size);
                item.setFilePath(data);
                File file = new File(data);
                item.setFileName(file.getName());
                item.setDateAdded(file.lastModified());
                if (mimeType != null) item.setMimeType(mimeType);
                item.setMediaId(id);
                ((VideoItem) item).setDuration(duration);
                ((VideoItem) item).setArtist(resolution);
                ((VideoItem) item).setHeight(height);
                ((VideoItem) item).setWidth(width);
                videos.add(item);
            }
        }
        TimeFormatter.closeQuietly(cursor);
        return videos;
    }

    /** 查询全部图片 */
    public static ArrayList<MediaEntry> queryImages(Context context) {
        // Images have no duration filter; only existence of the file decides, and the bucket-name
        // order is later replaced by date sorting in loadImages.
        Cursor cursor = context.getContentResolver().query(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, "bucket_display_name");
        ArrayList<MediaEntry> images = new ArrayList<MediaEntry>();
        while (cursor != null && cursor.moveToNext()) {
            long size = cursor.getLong(cursor.getColumnIndex("_size"));
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String data = cursor.getString(cursor.getColumnIndex("_data"));
            String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));

            if (MediaPaths.pathExists(data)) {
                MediaEntry item = new ImageItem();
                item.setSize(size);
                item.setFilePath(data);
                File file = new File(data);
                item.setFileName(file.getName());
                item.setDateAdded(file.lastModified());
                if (mimeType != null) item.setMimeType(mimeType);
                item.setMediaId(id);
                images.add(item);
            }
        }
        TimeFormatter.closeQuietly(cursor);
        return images;
    }

    // ---- 内容注册 ----

    /**
     * 构建本地 HTTP 投射 URL：http://&lt;主机地址&gt;:8895&lt;encodedPath&gt;
     * rawPath 参数未参与 URL 拼接，实际用 encodedPath 参数
     */
    public static String buildHttpUrl(String rawPath, String encodedPath) {
        return "http://" + NetworkUtils.getIpAddress(MyApplication.getAppContext())
                + ":8895" + encodedPath;
    }

    /** 将路径转为 MediaServer 编码路径："/" + 编码后的文件名 */
    private static String toEncodedPath(String path) {
        // The path segment is "/" followed by the name CacheFileNames derives from the full path,
        // so it is the same for each call with the same path.
        return path == null ? null : "/" + CacheFileNames.fileNameFor(path);
    }

    /** 根据 MediaType 常量创建对应的 MediaEntry 子类实例 */
    public static MediaEntry createMediaItem(File file, int type) {
        // Uses the same codes as mediaTypeOf: 1 audio, 0 video, 2 image; a null file or any other
        // code gives null.
        MediaEntry entry = null;
        if (file != null) {
            if (type == 1) {
                entry = createAudioItem(file);
            } else {
                if (type == 0) {
                    entry = createVideoItem(file);
                } else if (type == 2) {
                    entry = createImageItem(file);
                }
            }
        }
        return entry;
    }

    /** 根据路径和 MIME 类型推导 MediaEntry 子类 */
    public static MediaEntry createItemForMime(String path, String mimeType) {
        // Substring tests run in the order video, audio, image, so the first word found wins. Only
        // path and MIME are set: name, size and date stay unset.
        MediaEntry entry = null;
        if (path != null && mimeType != null) {
            if (mimeType.contains("video")) {
                entry = new VideoItem();
            } else if (mimeType.contains("audio")) {
                entry = new AudioItem();
            } else if (mimeType.contains("image")) {
                entry = new ImageItem();
            }
            if (entry != null) {
                entry.setFilePath(path);
                entry.setMimeType(mimeType);
            }
        }
        return entry;
    }

    /** 从文件构建 ImageItem */
    private static ImageItem createImageItem(File file) {
        ImageItem item = new ImageItem();
        // File path first, because the MIME type is looked up from getExtension().
        item.setFilePath(file.getAbsolutePath());
        item.setMimeType(MediaPaths.imageMimeType(item.getExtension()));
        item.setFileName(file.getName());
        item.setSize(file.length());
        item.setDateAdded(file.lastModified());
        return item;
    }

    /** 从文件构建 AudioItem（带元数据时长） */
    private static AudioItem createAudioItem(File file) {
        // The path is set before the MIME lookup, because the MIME is derived from getExtension().
        AudioItem audioItem = new AudioItem();
        audioItem.setSize(file.length());
        audioItem.setFilePath(file.getAbsolutePath());
        audioItem.setFileName(file.getName());
        audioItem.setMimeType(MediaPaths.audioMimeType(audioItem.getExtension()));
        audioItem.setDuration(getMediaDuration(file.getAbsolutePath()));
        audioItem.setDateAdded(file.lastModified());
        return audioItem;
    }

    /** 从文件构建 VideoItem（带元数据时长与分辨率） */
    private static VideoItem createVideoItem(File file) {
        VideoItem video = new VideoItem();
        // Duration and resolution each open their own retriever on the file. With a 1920 by 1080
        // video the artist field becomes "1920x1080"; without resolution data width, height and
        // artist stay unset.
        video.setDuration(getMediaDuration(file.getAbsolutePath()));
        Pair pair = getVideoResolution(file.getAbsolutePath());
        if (pair != null) {
            video.setWidth(((Integer) pair.first).intValue());
            video.setHeight(((Integer) pair.second).intValue());
            video.setArtist(pair.first + "x" + pair.second);
        }
        // The file path is set before the MIME lookup below, which reads getExtension().
        video.setFilePath(file.getAbsolutePath());
        video.setMimeType(MediaPaths.videoMimeType(video.getExtension()));
        video.setFileName(file.getName());
        video.setDateAdded(file.lastModified());
        video.setSize(file.length());
        return video;
    }

    // ---- 媒体信息提取（MediaMetadataRetriever） ----

    /** 获取媒体文件时长（毫秒），失败返回 0 */
    public static long getMediaDuration(String path) {
        // Starts at -1 so that missing metadata clamps to 0 through Math.max; a parse error or
        // failed setDataSource also returns 0. The finally block releases the retriever after
        // either return.
        long duration = -1L;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String dur = retriever.extractMetadata(9);
            if (dur != null) duration = Long.parseLong(dur);
            return Math.max(0L, duration);
        } catch (Exception e) {
            return 0L;
        } finally {
            if (retriever != null) try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** 获取视频分辨率(宽,高)，失败返回 null */
    public static Pair<Integer, Integer> getVideoResolution(String path) {
        // Both values must be present or the result stays null; a non-numeric value throws
        // NumberFormatException, which is caught, so the method returns null.
        Pair pair = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String width = retriever.extractMetadata(18);
            String height = retriever.extractMetadata(19);
            if (width != null && height != null) {
                pair = Pair.create(Integer.parseInt(width), Integer.parseInt(height));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (retriever != null) try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pair;
    }

    /** 仅通过 URL 和 MIME 构建 MediaInfo（附带应用名称标题） */
    public static MediaInfo buildMediaInfoForUrl(String url, String mimeType) {
        // A null or empty URL gives null. The title is the app's media string resource, the icon
        // is empty and no subtitle is attached.
        MediaInfo info = null;
        if (!TextUtils.isEmpty(url)) {
            info = new MediaInfo.Builder(url, mimeType)
                    .setTitle(MyApplication.getAppContext()
                            .getString(R.string.media))
                    .setDescription("Cast from XCast")
                    .setIcon("")
                    .setSubtitleInfo(null)
                    .build();
        }
        return info;
    }

    /** 为给定 MediaEntry 构建完整的 MediaInfo 并在 MediaServer 中注册内容及缩略图 */
    public static MediaInfo createMediaInfo(MediaEntry item, MediaServer server, SubtitleInfo subtitleInfo)
            throws MalformedURLException {
        MediaInfo info = null;
        if (item != null) {
            // Registration comes first so the server can serve the path before the URL is handed
            // to a receiver; new URL then checks the built string and throws MalformedURLException
            // if it is malformed.
            String encodedPath = toEncodedPath(item.getFilePath());
            server.registerFile(encodedPath, item.getFilePath(), item.getMimeType());
            String urlStr = buildHttpUrl(item.getFilePath(), encodedPath);
            URL url = new URL(urlStr);
            // For images this registers the same path a second time and returns the media URL
            // itself as the icon.
            String iconUrl = registerIcon(item, urlStr, server, encodedPath);
            String title = item.getFileName();
            Log.i("files----", url.toString());
            info = new MediaInfo.Builder(url.toString(), item.getMimeType())
                    .setTitle(title)
                    .setDescription("Cast from XCast")
                    .setIcon(iconUrl)
                    .setSubtitleInfo(subtitleInfo)
                    .build();
        }
        return info;
    }

    /** 为字幕文件构建 SubtitleInfo 并在 MediaServer 中注册 */
    public static SubtitleInfo createSubtitleInfo(File subFile, MediaServer server, String mimeType)
            throws MalformedURLException {
        SubtitleInfo info = null;
        if (subFile != null) {
            // Unlike media files, the subtitle is served under its plain file name, not the
            // CacheFileNames-derived one.
            String path = "/" + subFile.getName();
            server.registerFile(path, subFile.getPath(), mimeType);
            String url = buildHttpUrl(subFile.getPath(), path);
            info = new SubtitleInfo.Builder(new URL(url).toString())
                    .setMimeType(mimeType)
                    .setLanguage(Locale.getDefault().getLanguage())
                    .setLabel("subtitles")
                    .build();
        }
        return info;
    }

    /**
     * SRT 字幕转 VTT 格式，VTT 文件直接返回原路径
     * SRT 时间戳中的逗号替换为点（时间戳小数点语法差异）
     */
    public static String convertSubtitleToVtt(String srtPath) {
        // Returns null for a null path, a missing file, a failed write, or any suffix other than
        // vtt or srt. Both suffix checks ignore case.
        if (srtPath == null) return null;
        File srcFile = new File(srtPath);
        if (srcFile.exists()) {
            if (srtPath.toLowerCase(Locale.ENGLISH).endsWith("vtt")) return srtPath;
            if (srtPath.toLowerCase(Locale.ENGLISH).endsWith("srt")) {
                // A missing cache directory is created; if it cannot be obtained or created,
                // conversion gives up with null.
                File vttDir = CacheFileNames.cacheDir(MyApplication.getAppContext());
                if (vttDir == null) return null;
                if (!vttDir.exists() && !vttDir.mkdirs()) return null;
                String vttName = CacheFileNames.fileNameFor(srtPath);
                File vttFile = new File(vttDir, vttName);
                BufferedReader reader = null;
                BufferedWriter writer = null;
                try {
                    // The source text is decoded through EncodingDetector, while the output is
                    // always written as UTF-8; FileOutputStream replaces any earlier VTT file of
                    // the same name.
                    reader = new BufferedReader(new EncodingDetector().createReader(new BufferedInputStream(new FileInputStream(srcFile)), null));
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(vttFile), "utf-8"));
                    // The WEBVTT header and one blank line come before the copied cue blocks.
                    writer.write("WEBVTT");
                    writer.newLine();
                    writer.newLine();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Only timing lines change: "00:00:01,500 --> 00:00:03,000" becomes
                        // "00:00:01.500 --> 00:00:03.000", while commas in cue text stay.
                        if (line.contains("-->")) line = line.replaceAll(",", ".");
                        writer.write(line);
                        writer.newLine();
                    }
                    return vttFile.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    if (reader != null) try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (writer != null) try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    // ----
    /** 根据 MediaEntry 类型注册 MediaServer 内容，返回缩略图 HTTP 地址（图片直接用自身地址） */
    private static String registerIcon(MediaEntry item, String url, MediaServer server, String encodedPath) {
        // Type 2 returns the media URL as the icon. Types 0 and 1 register a lazy thumbnail source
        // at the media path plus "/icon", differing only in the audio flag, and any other type
        // gets a null icon.
        if (item.getType() == 2) {
            server.registerFile(encodedPath, item.getFilePath(), item.getMimeType());
            return url;
        } else if (item.getType() == 0) {
            String iconUrl = url + "/icon";
            server.registerSource(encodedPath + "/icon", new LazyThumbnail(item.getFilePath(), false));
            return iconUrl;
        } else if (item.getType() == 1) {
            String iconUrl = url + "/icon";
            server.registerSource(encodedPath + "/icon", new LazyThumbnail(item.getFilePath(), true));
            return iconUrl;
        } else {
            return null;
        }
    }

    /** 延迟加载缩略图的 ContentSource 实现 */
    private static class LazyThumbnail implements MediaServer.ContentSource {
        /**
         * Null means "not generated yet"; after the first request it holds the file path or an
         * empty string.
         */
        private String cachedThumbnailPath;
        private String filePath;
        private boolean isAudio;

        private LazyThumbnail(String filePath, boolean isAudio) {
            this.filePath = filePath;
            this.isAudio = isAudio;
        }

        @Override
        public String getThumbnailPath() {
            // Double-checked locking makes concurrent first requests generate the thumbnail only
            // once per source.
            if (cachedThumbnailPath == null) {
                synchronized (this) {
                    if (cachedThumbnailPath == null) {
                        cachedThumbnailPath = MediaLibrary.saveThumbnail(MyApplication.getAppContext(), filePath, 96, isAudio);
                        // An empty string records the failure so later requests return at once
                        // instead of retrying extraction.
                        if (cachedThumbnailPath == null) cachedThumbnailPath = "";
                    }
                }
            }
            return cachedThumbnailPath;
        }

        @Override
        public String getMimeType() {
            // Matches saveThumbnail, which always writes JPEG data.
            return "image/jpeg";
        }
    }

    // ---- 排序 ----
    /**
     * 比较两个文件路径的稳定排序
     * 提取文件名(斜杠以后部分)进行比较，忽略大小写，相同文件名按目录名字典序
     */
    public static int comparePaths(String path1, String path2) {
        // Each name keeps its leading slash, and a path with no slash is used whole. A null name
        // sorts before a non-null one, and two nulls compare equal.
        int slash1 = path1 == null ? -1 : path1.lastIndexOf("/");
        int slash2 = path2 == null ? -1 : path2.lastIndexOf("/");
        String name1 = slash1 != -1 ? path1.substring(slash1) : path1;
        String name2 = slash2 != -1 ? path2.substring(slash2) : path2;
        int result = 0;
        if (name1 != null || name2 != null) {
            if (name1 == null) {
                result = -1;
            } else if (name2 == null) {
                result = 1;
            } else if (name1.toLowerCase().equals(name2.toLowerCase())) {
                int cmp = name1.compareTo(name2);
                if (cmp > 0) result = -1;
                else if (cmp == 0) {
                    // Identical names fall back to comparing the directory parts case-sensitively.
                    path1 = slash1 != -1 ? path1.substring(0, slash1) : path1;
                    path2 = slash2 != -1 ? path2.substring(0, slash2) : path2;
                    result = path1.compareTo(path2);
                } else result = 1;
            } else {
                result = name1.compareToIgnoreCase(name2);
            }
        }
        return result;
    }

    /**
     * 按排序模式（0=名称, 1=日期, 2=大小）对 MediaEntry 列表排序
     */
    public static void sortItems(List<MediaEntry> items, int sortMode) {
        // A null or empty list is left as it is, and an unknown mode does nothing.
        if (items != null && !items.isEmpty()) {
            switch (sortMode) {
                case 0:
                    sortByName(items);
                    break;
                case 1:
                    Collections.sort(items, new Comparator() {
                        @Override
                        public int compare(Object a, Object b) {
                            return compareByDateAdded((MediaEntry) a, (MediaEntry) b);
                        }
                        public int compareByDateAdded(MediaEntry e1, MediaEntry e2) {
                            long diff = e1.getDateAdded() - e2.getDateAdded();
                            // Returns a sign rather than the long difference cast to int, which
                            // could overflow; dates 200 against 100 give diff 100, so -1 puts the
                            // newer entry first.
                            return diff == 0L ? 0 : (diff < 0L ? 1 : -1);
                        }
                    });
                    break;
                case 2:
                    Collections.sort(items, new Comparator() {
                        @Override
                        public int compare(Object a, Object b) {
                            return compareBySize((MediaEntry) a, (MediaEntry) b);
                        }
                        public int compareBySize(MediaEntry e1, MediaEntry e2) {
                            long diff = e1.getSize() - e2.getSize();
                            // Larger files come first: sizes 10 against 30 give diff -20, so 1
                            // puts the 30-byte entry ahead.
                            return diff == 0L ? 0 : (diff < 0L ? 1 : -1);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /** 按名称排序：预计算自然排序键后排序，数字按数值比较 */
    private static void sortByName(List<MediaEntry> items) {
        // Keys are built once per item instead of on every comparison; the sorted wrappers are
        // then written back in place, so the list must support set.
        if (items != null) {
            List<SortEntry> sortEntries = new ArrayList<SortEntry>(items.size());
            for (MediaEntry item : items) {
                sortEntries.add(createSortEntry(item));
            }
            // Collections.sort is stable, so entries that compare equal keep their earlier order.
            Collections.sort(sortEntries);
            int i = 0;
            for (SortEntry se : sortEntries) {
                items.set(i, se.item);
                i++;
            }
        }
    }

    /**
     * The key comes from the file name without its extension, and the extension and full name
     * serve as tie-breakers; a null file name leaves the key null, which sorts first.
     */
    private static SortEntry createSortEntry(MediaEntry item) {
        SortEntry entry = new SortEntry(item);
        entry.title = item.getFileName();
        if (entry.title != null) {
            String baseName = entry.title;
            int dotIdx = baseName.lastIndexOf('.');
            if (dotIdx >= 0) {
                // Only the last dot splits: "a.b.mp4" keys on "a.b" with extension "mp4".
                entry.extension = baseName.substring(dotIdx + 1);
                baseName = baseName.substring(0, dotIdx);
            }
            entry.naturalKey = naturalSortKey(baseName);
        }
        return entry;
    }

    /**
     * 自然排序键：将字符串按连续数字和非数字拆分，返回混合类型列表
     * 数字段每满 9 位即作为一个 Integer 拆出
     */
    private static List<Object> naturalSortKey(String text) {
        // Splits into alternating text and number runs: "ep10b" gives ["ep", 10, "b"].
        List<Object> segments = null;
        if (text != null) {
            segments = new ArrayList(text.length() >> 1);
            int len = text.length();
            StringBuilder textBuf = new StringBuilder();
            StringBuilder digitBuf = new StringBuilder();
            for (int cp, i = 0; i < len; i += Character.charCount(cp)) {
                cp = text.codePointAt(i);
                if (isDigitCodePoint(cp)) {
                    if (textBuf.length() > 0) {
                        segments.add(textBuf.toString());
                        textBuf.setLength(0);
                    }
                    digitBuf.append(Character.toChars(cp));
                    // Nine digits always fit in an int (999,999,999 is below 2,147,483,647), so
                    // longer runs are cut: "1234567890" gives [123456789, 0].
                    if (digitBuf.length() >= 9) {
                        segments.add(Integer.valueOf(Integer.parseInt(digitBuf.toString())));
                        digitBuf.setLength(0);
                    }
                } else {
                    if (digitBuf.length() > 0) {
                        segments.add(Integer.valueOf(Integer.parseInt(digitBuf.toString())));
                        digitBuf.setLength(0);
                    }
                    textBuf.append(Character.toChars(cp));
                }
            }
            // Whatever run is still buffered at the end of the text is flushed here.
            if (textBuf.length() > 0) segments.add(textBuf.toString());
            if (digitBuf.length() > 0) segments.add(Integer.valueOf(Integer.parseInt(digitBuf.toString())));
        }
        return segments;
    }

    /**
     * Only ASCII 0 to 9 count; other scripts' digits and supplementary code points, whose
     * surrogate chars are never in that range, are treated as text.
     */
    private static boolean isDigitCodePoint(int cp) {
        boolean digit = false;
        char[] chars = Character.toChars(cp);
        if (chars != null) {
            for (char c : chars) {
                if (c > '9' || c < '0') return digit;
            }
            digit = true;
        }
        return digit;
    }

    /**
     * 比较两个自然排序键列表：数字段排在字符串段之前，数字按数值、字符串忽略大小写比较
     */
    private static int compareNaturalKeys(List<Object> key1, List<Object> key2) {
        // Identical references, including two nulls, are equal, and a null key sorts first.
        // Element by element, a number sorts before text, numbers compare by value and text
        // ignoring case; if one key is a prefix of the other, the shorter sorts first. "ep2"
        // against "ep10" compares 2 with 10, so "ep2" wins.
        int result = 0;
        if (key1 != key2) {
            if (key1 == null) result = -1;
            else if (key2 == null) result = 1;
            else {
                int min = Math.min(key1.size(), key2.size());
                for (int i = 0; i < min; i++) {
                    Object a = key1.get(i);
                    Object b = key2.get(i);
                    if (a != b) {
                        if (a == null) return -1;
                        if (b == null) return 1;
                        // Text runs that differ only in case are not equal but give 0 from
                        // compareToIgnoreCase, so the loop moves on to the next element.
                        if (!a.equals(b)) {
                            boolean aInt = a instanceof Integer;
                            boolean bInt = b instanceof Integer;
                            if (aInt) {
                                if (!bInt) return -1;
                                result = compareInts(((Integer) a).intValue(), ((Integer) b).intValue());
                                if (result != 0) return result;
                            } else {
                                if (bInt) return 1;
                                result = ((String) a).compareToIgnoreCase((String) b);
                                if (result != 0) return result;
                            }
                        }
                    }
                }
                // Reached when all shared positions tie: ["ep", 2] sorts before ["ep", 2, "b"].
                result = compareInts(key1.size(), key2.size());
            }
        }
        return result;
    }

    /**
     * Order of tie-breaks: natural key, then extension, then the full file name.
     */
    private static int compareSortEntries(SortEntry a, SortEntry b) {
        int result = compareNaturalKeys(a.naturalKey, b.naturalKey);
        if (result != 0) return result;
        result = compareNullableStrings(a.extension, b.extension);
        if (result != 0) return result;
        return compareNullableStrings(a.title, b.title);
    }

    private static int compareNullableStrings(String s1, String s2) {
        int result = 0;
        // A null string sorts before a non-null one; non-null strings compare ignoring case first,
        // then case-sensitively so that the order stays total.
        if (s1 == null) return s2 == null ? result : -1;
        else if (s2 == null) return 1;
        else {
            result = s1.compareToIgnoreCase(s2);
            if (result == 0) {
                result = s1.compareTo(s2);
            }
            return result;
        }
    }

    private static int compareInts(int i1, int i2) {
        return i1 < i2 ? -1 : (i1 == i2 ? 0 : 1);
    }

    /**
     * Holds the precomputed key next to the item it sorts; the raw compareTo casts its argument,
     * so only SortEntry objects may be compared.
     */
    private static class SortEntry implements Comparable {
        private List<Object> naturalKey;
        private String extension;
        private MediaEntry item;
        private String title;

        @Override
        public int compareTo(Object other) {
            return compareEntries((SortEntry) other);
        }

        private SortEntry(MediaEntry item) {
            this.item = item;
        }

        public int compareEntries(SortEntry other) {
            return compareSortEntries(this, other);
        }
    }

    // ---- 缩略图 ----
    /**
     * 获取具体视频缩略图(Video.Thumbnails)，无则回退用 MediaMetadataRetriever 提取帧
     */
    public static Bitmap loadThumbnail(Context context, String path, int size, boolean isAudio) {
        Bitmap bitmap = null;
        if (!isAudio) {
            Long videoId = findVideoIdByPath(context, path);
            if (videoId != null) {
                // Requests of 96 or less use one thumbnail kind and larger ones another.
                int kind = size <= 96 ? 3 : 1;
                bitmap = getVideoThumbnail(context, videoId.longValue(), kind);
            }
            // For video, the MediaStore thumbnail is used if valid; otherwise, and always for
            // audio, the thumbnail is extracted from the file itself.
            if (DisplayUtils.isValid(bitmap)) return bitmap;
        }
        return extractFrameBitmap(path, isAudio);
    }

    /** 通过内嵌图片(音频)或视频帧(视频) 提取 Bitmap */
    private static Bitmap extractFrameBitmap(String path, boolean isAudio) {
        // Audio yields its embedded picture or null when none is stored; video yields a frame from
        // getFrameAtTime. Exceptions and OutOfMemoryError both lead to null, and the retriever is
        // released in every case.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            if (isAudio) {
                byte[] artData = retriever.getEmbeddedPicture();
                if (artData != null) {
                    return BitmapFactory.decodeByteArray(artData, 0, artData.length, new BitmapFactory.Options());
                }
                return null;
            }
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * 从缓存目录加载或生成缩略图并保存到文件
     * 优先尝试已有同名缓存，否则从源文件提取 Bitmap 并缩放到 size 后 JPEG 70% 压缩
     */
    public static String saveThumbnail(Context context, String srcPath, int size, boolean isAudio) {
        // The cache name depends only on the source path, so an existing file is returned as is,
        // whatever size is now requested.
        if (context == null || srcPath == null) return null;
        String cacheDir = MediaPaths.cacheDirPath(context);
        File cacheFile = new File(cacheDir, CacheFileNames.fileNameFor(srcPath));
        if (cacheFile.exists()) return cacheFile.getAbsolutePath();
        Bitmap bitmap = loadThumbnail(context, srcPath, size, isAudio);
        if (!DisplayUtils.isValid(bitmap)) return null;
        Bitmap scaled = null;
        try {
            // If scaling runs out of memory, scaled stays null and the original bitmap is written
            // instead.
            scaled = DisplayUtils.scaleBitmap(bitmap, size);
        } catch (OutOfMemoryError oom) {
            // 缩放失败时沿用原图
        }
        // The original is recycled only when a separate, valid scaled bitmap replaces it;
        // otherwise the original itself becomes the one written.
        if (DisplayUtils.isValid(scaled) && scaled != bitmap) {
            bitmap.recycle();
        } else {
            scaled = bitmap;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cacheFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            scaled.compress(Bitmap.CompressFormat.JPEG, 70, bos);
            return cacheFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
                // The written bitmap is recycled only when the output stream was opened.
                scaled.recycle();
            }
        }
    }

    /** 通过 _data 路径在 MediaStore 中查找对应视频 ID */
    private static Long findVideoIdByPath(Context context, String path) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            // The path is passed as the LIKE argument, and the first matching row's _id is
            // returned; no match or any failure gives null, and the cursor is closed in every
            // case.
            cursor = resolver.query(uri, new String[]{"_id"}, "_data LIKE ?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            TimeFormatter.closeQuietly(cursor);
        }
    }

    /** 从 MediaStore.Video.Thumbnails 获取缩略图 */
    private static Bitmap getVideoThumbnail(Context context, long videoId, int kind) {
        // Both exceptions and OutOfMemoryError while decoding give null, which makes loadThumbnail
        // fall back to frame extraction.
        try {
            ContentResolver resolver = context.getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            return MediaStore.Video.Thumbnails.getThumbnail(resolver, videoId, kind, options);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    // ---- 设备过滤 ----
    /**
     * 过滤出可用的投射设备（排除无服务的设备及仅含不可用 Chromecast 服务的设备）
     */
    public static ArrayList<ConnectableDevice> filterPlayableDevices(ArrayList<ConnectableDevice> devices) {
        // A null or empty input returns null, not an empty list. Null devices and devices without
        // services are dropped.
        ArrayList<ConnectableDevice> result = null;
        if (devices != null && !devices.isEmpty()) {
            result = new ArrayList<ConnectableDevice>(devices.size());
            for (ConnectableDevice device : devices) {
                if (device != null) {
                    Collection<DeviceService> services = device.getServices();
                    if (services != null && !services.isEmpty() && !isUnusableChromecast(services)) {
                        result.add(device);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 判断设备列表中是否存在可用的投射设备
     */
    public static boolean hasPlayableDevice(ArrayList<ConnectableDevice> devices) {
        // Applies the same rule as filterPlayableDevices but stops at the first device that
        // passes.
        if (devices == null || devices.isEmpty()) return false;
        for (ConnectableDevice device : devices) {
            if (device != null) {
                Collection<DeviceService> services = device.getServices();
                if (services != null && !services.isEmpty() && !isUnusableChromecast(services)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 判断是否只有一个 Chromecast 服务，且其 CastDevice 的 m() 为 false */
    private static boolean isUnusableChromecast(Collection<DeviceService> services) {
        // The check applies only when the device has exactly one service, so a device that pairs a
        // Chromecast service with any other service is never rejected here.
        if (services.size() == 1) {
            DeviceService svc = services.iterator().next();
            if ("Chromecast".equals(svc.getServiceName())) {
                ServiceDescription desc = svc.getServiceDescription();
                if (desc != null && desc.getDevice() instanceof CastDevice) {
                    if (!((CastDevice) desc.getDevice()).m()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}

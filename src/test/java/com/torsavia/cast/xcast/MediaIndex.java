package com.torsavia.cast.xcast;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.MediaLibrary;
import unnamed.MediaPaths;

/**
 * The phone's media index, which Robolectric lacks: a provider on authority "media" that lists the
 * files it is given (folders are walked) as videos, audio or images by their extension, with the
 * columns MediaLibrary's queries read. A file's length can't be read here: audio and video last
 * {@code stubtv.duration} ms, as on the stand-in TV.
 */
public class MediaIndex extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "_data", "_size", "mime_type", "duration", "resolution",
            "width", "height", "artist", "is_music", "album_id"};
    private static final List<File> files = new ArrayList<>();

    /** Registers the index over these files, and drops the lists MediaLibrary cached before. */
    static void index(File... given) throws Exception {
        files.clear();
        for (File file : given) add(file);
        Robolectric.buildContentProvider(MediaIndex.class).create("media");
        for (String list : new String[]{"videoList", "audioList", "imageList"}) {
            Field field = MediaLibrary.class.getDeclaredField(list);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static void add(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            files.add(file.getAbsoluteFile());
        } else {
            for (File child : children) add(child);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        long duration = Long.getLong("stubtv.duration", 60000);
        for (int i = 0; i < files.size(); i++) {
            String path = files.get(i).getPath();
            String name = path.toLowerCase(Locale.US);
            String extension = MediaPaths.fileExtension(name);
            String mime = uri.getPath().contains("/video/") && MediaLibrary.isVideoPath(name) ? MediaPaths.videoMimeType(extension)
                    : uri.getPath().contains("/audio/") && MediaLibrary.isAudioPath(name) ? MediaPaths.audioMimeType(extension)
                    : uri.getPath().contains("/images/") && MediaLibrary.isImagePath(name) ? MediaPaths.imageMimeType(extension) : null;
            // One item's URI ends in its id; a selection here asks for one path.
            if (mime != null && (!TextUtils.isDigitsOnly(uri.getLastPathSegment()) || uri.getLastPathSegment().equals(String.valueOf(i + 1)))
                    && (args == null || path.equals(args[0]))) {
                Object[] row = {i + 1, path, files.get(i).length(), mime, duration, null, 0, 0, null, 1, 0};
                MatrixCursor.RowBuilder projected = cursor.newRow();
                for (String column : cursor.getColumnNames()) {
                    int index = Arrays.asList(COLUMNS).indexOf(column);
                    projected.add(index < 0 ? null : row[index]);
                }
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

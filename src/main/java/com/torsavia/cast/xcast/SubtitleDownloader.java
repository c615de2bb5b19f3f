/*
 * Each call runs one download: the setting is read and onStart called on the caller's thread, then
 * a new thread builds the request, reads the body, writes the file, and deliver posts the outcome
 * to the UI thread. The field task holds the newest thread; deliver reports only when the
 * finishing thread is still that one, so a newer download or release() silences older ones. Each
 * download thus ends with at most one of onSuccess or onFailure after onStart.
 */
package com.torsavia.cast.xcast;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import unnamed.FileHasher;
import unnamed.MediaPaths;
import unnamed.TimeFormatter;

/**
 * Asks the subtitle service for a subtitle of a video, found by the video's hash (FileHasher) or
 * its name, and saves it in the app's cache as "<video name>.srt" (".vtt" for WebVTT). The
 * service's address is the setting "subtitle_service" (default preferences), e.g.
 * "http://host:port"; without it every download fails.
 */
public class SubtitleDownloader {
    private final Activity activity;
    /**
     * Written on the calling thread and read and cleared on the UI thread in deliver; volatile
     * makes each write visible there.
     */
    private volatile Thread task;

    public interface DownloadCallback {
        void onStart();

        void onSuccess(String path, String data);

        void onFailure();
    }

    public SubtitleDownloader(Activity activity) {
        this.activity = activity;
    }

    /**
     * query, when given, replaces the text sent as name=; null searches by the display name.
     */
    public void download(String displayName, final String videoFilePath, String query, final DownloadCallback callback) {
        // A shared video comes without a display name: its file's name stands for it.
        final String name = displayName != null ? displayName : new File(videoFilePath).getName();
        final String search = query != null ? query : name;
        // With no setting, service stays null, the thread sends nothing and deliver reports
        // onFailure.
        final String service = PreferenceManager.getDefaultSharedPreferences(activity).getString("subtitle_service", null);
        callback.onStart();
        task = new Thread(new Runnable() {
            @Override
            public void run() {
                File saved = null;
                String data = null;
                HttpURLConnection connection = null;
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    if (service != null) {
                        File video = new File(videoFilePath);
                        // Only a path naming an existing regular file is hashed; otherwise just
                        // the name is sent. URLEncoder turns spaces into "+": search "my clip.mkv"
                        // gives "/subtitles?name=my+clip.mkv".
                        String hash = video.isFile() ? FileHasher.hashFile(video) : null;
                        connection = (HttpURLConnection) new URL(service + "/subtitles?name=" + URLEncoder.encode(search, "UTF-8")
                                + (hash != null ? "&hash=" + hash : "")).openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        // Any status other than 200 leaves saved null, so the callback gets
                        // onFailure without an exception.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            in = connection.getInputStream();
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            byte[] buffer = new byte[8192];
                            for (int n; (n = in.read(buffer)) != -1; ) {
                                bytes.write(buffer, 0, n);
                            }
                            String type = connection.getContentType();
                            // Drops only the last extension, and only when the dot is not the
                            // first character: "show.s01.mkv" gives "show.s01", ".hidden" stays
                            // ".hidden".
                            String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
                            // The extension follows the response Content-Type: one containing
                            // "vtt", e.g. text/vtt, gives .vtt; any other type or none gives .srt.
                            // An existing file of that name is overwritten.
                            File file = new File(MediaPaths.cacheDirPath(activity), base + (type != null && type.contains("vtt") ? ".vtt" : ".srt"));
                            out = new FileOutputStream(file);
                            out.write(bytes.toByteArray());
                            // The body decoded as UTF-8, handed to onSuccess along with the file
                            // path.
                            data = bytes.toString("UTF-8");
                            saved = file;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Clears saved so any I/O error, even one after the file was opened, ends in
                    // onFailure.
                    saved = null;
                } finally {
                    TimeFormatter.closeQuietly(in);
                    TimeFormatter.closeQuietly(out);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Passes this thread so deliver can tell whether it is still the current download.
                deliver(Thread.currentThread(), saved, data, callback);
            }
        });
        task.start();
    }

    private void deliver(final Thread from, final File saved, final String data, final DownloadCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A released or replaced download says nothing.
                if (task != from) {
                    return;
                }
                // Cleared before the callback runs, so a download started from inside the callback
                // is not mistaken for a stale one.
                task = null;
                if (saved != null) {
                    callback.onSuccess(saved.getAbsolutePath(), data);
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Only clears task: a running thread still finishes its request and file, but its deliver then
     * finds task != from and calls nothing.
     */
    public void release() {
        task = null;
    }
}

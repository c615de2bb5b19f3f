/*
 * Each folder or root list is its own AlertDialog; a tap either opens the next dialog through
 * showFolder or showRoots or ends with onPicked. Folder listings are read on the calling thread,
 * while the storage roots come through a MediaLibrary callback and are shown via runOnUiThread. No
 * state is kept between dialogs: the activity and callback are passed along from each one to the
 * next.
 */
package com.torsavia.cast.xcast;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import unnamed.FileListCallback;
import unnamed.MediaLibrary;
import unnamed.MediaPaths;
import unnamed.StoragePaths;

/**
 * Picks a .srt or .vtt file from storage, starting in the video's folder. ".." goes up a folder,
 * or to the storage roots from the top of a storage.
 */
public class SubtitlePicker {

    public interface PickCallback {
        void onPicked(String path);
    }

    public static void open(Activity activity, String videoFilePath, PickCallback callback) {
        // A null path, or one whose parent is missing or not a directory, starts at the storage
        // roots instead.
        File folder = videoFilePath == null ? null : new File(videoFilePath).getParentFile();
        if (folder != null && folder.isDirectory()) {
            showFolder(activity, folder, callback);
        } else {
            showRoots(activity, callback);
        }
    }

    private static void showRoots(final Activity activity, final PickCallback callback) {
        MediaLibrary.listStorageDirs(new FileListCallback() {
            @Override
            public void onFilesLoaded(final ArrayList<File> files) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The roots may arrive after the activity has begun finishing; then no
                        // dialog is shown.
                        if (!activity.isFinishing()) {
                            showList(activity, null, files, callback);
                        }
                    }
                });
            }
        });
    }

    private static void showFolder(Activity activity, File folder, PickCallback callback) {
        File[] children = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Keeps visible folders and files whose extension MediaLibrary accepts as
                // subtitles; hidden entries and all other files are dropped.
                return !file.isHidden() && (file.isDirectory() || MediaLibrary.isSubtitleFile(MediaPaths.fileExtension(file.getName())));
            }
        });
        // listFiles gives null when the folder can't be read; that becomes an empty list, so the
        // dialog still offers "..".
        ArrayList<File> entries = new ArrayList<>(children == null ? Collections.<File>emptyList() : Arrays.asList(children));
        // Folders first, then by name.
        Collections.sort(entries, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                // Ignoring case, "a.srt" sorts before "B.srt", which sorts before "c.vtt".
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        // Inserted after sorting, so the folder itself stays at index 0 whatever its name.
        entries.add(0, folder);
        showList(activity, folder, entries, callback);
    }

    /**
     * With a folder, entry 0 is the folder itself and stands for "..".
     */
    private static void showList(final Activity activity, final File folder, final ArrayList<File> entries, final PickCallback callback) {
        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++) {
            File file = entries.get(i);
            // Entry 0 of a folder reads "..", a root shows its full path, a subfolder its name
            // plus "/", a file its bare name; in /sdcard/Movies a child folder Subs shows as
            // "Subs/".
            names[i] = folder != null && i == 0 ? ".." : folder == null ? file.getPath() : file.isDirectory() ? file.getName() + "/" : file.getName();
        }
        new AlertDialog.Builder(activity, R.style.subtitle_chooser)
                .setTitle(folder == null ? activity.getString(R.string.open_from) : folder.getPath())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = entries.get(which);
                        if (folder != null && which == 0) {
                            File parent = folder.getParentFile();
                            // ".." goes to the roots when there is no parent, the parent can't be
                            // read, or the folder is the internal storage root, so the list does
                            // not climb above that root.
                            if (parent == null || !parent.canRead() || folder.getPath().equals(StoragePaths.internalRoot)) {
                                showRoots(activity, callback);
                            } else {
                                showFolder(activity, parent, callback);
                            }
                        } else if (file.isDirectory()) {
                            showFolder(activity, file, callback);
                        } else {
                            // A file ends the picking; an AlertDialog item list dismisses itself
                            // after a tap, so no dialog stays open.
                            callback.onPicked(file.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}

/*
 * Finds storage roots. internalRoot is the primary external storage path, read once when the class
 * loads; externalPaths derives the other roots from the app's per-volume files folders.
 */
package unnamed;

import android.os.Environment;

import com.torsavia.cast.xcast.MyApplication;

import java.io.File;
import java.util.ArrayList;

public class StoragePaths {
    public static String internalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Roots of the removable storages: each app-specific folder past the first, cut at "/Android".
     */
    public static ArrayList<String> externalPaths() {
        ArrayList<String> paths = new ArrayList<>();
        File[] dirs = MyApplication.getAppContext().getExternalFilesDirs(null);
        // Index 0 is the primary volume, and entries are null for volumes that are not currently
        // available, so both are skipped.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null) {
                String path = dirs[i].getAbsolutePath();
                int cut = path.indexOf("/Android/");
                // For example, /storage/ABCD-1234/Android/data/pkg/files becomes
                // /storage/ABCD-1234; a path without that segment is kept whole.
                paths.add(cut > 0 ? path.substring(0, cut) : path);
            }
        }
        return paths;
    }
}

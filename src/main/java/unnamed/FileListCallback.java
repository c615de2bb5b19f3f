/*
 * Callback that receives a list of loaded files in one call.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;

public interface FileListCallback {
    void onFilesLoaded(ArrayList<File> files);
}

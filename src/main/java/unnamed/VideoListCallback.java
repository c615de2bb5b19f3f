package unnamed;

import java.util.ArrayList;

/**
 * Delivery may come off the UI thread. VideoFolderFragment switches to it before touching views.
 */
public interface VideoListCallback {
    void onVideosLoaded(ArrayList<MediaEntry> videos);
}

/*
 * Groups the phone's images by folder, shows them in the folder list inherited from
 * BaseMediaFragment, and opens a four-column grid of one folder's photos. onViewCreated asks
 * MediaLibrary for the images, then groups and sorts the folders in the callback. It then posts to
 * the UI thread to store the full list, fill the adapter, set type 2 and the recent count, and
 * call setupList. Tapping a photo replaces the playlist with that folder's photos and casts from
 * the tapped one.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torsavia.cast.xcast.ControlActivity;
import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The phone's photos by folder. Row 0, "recent added", holds all photos newest first; a tap on a
 * row lists its photos, and a tap on a photo shows it on the TV.
 */
public class ImageFolderFragment extends BaseMediaFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // isAlive is checked both in the callback and again inside the posted Runnable, since the
        // fragment can be detached in between.
        MediaLibrary.loadImages(new VideoListCallback() {
            @Override
            public void onVideosLoaded(final ArrayList<MediaEntry> images) {
                if (!isAlive()) {
                    return;
                }
                // Grouping and sorting happen before the UI post; a null result skips the sort and
                // reaches setItems as null.
                final ArrayList<MediaFolder> folders = FolderGrouper.groupByFolder(images);
                if (folders != null) {
                    Collections.sort(folders, new Comparator<MediaFolder>() {
                        @Override
                        public int compare(MediaFolder lhs, MediaFolder rhs) {
                            return MediaLibrary.comparePaths(lhs.getFolderPath(), rhs.getFolderPath());
                        }
                    });
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAlive()) {
                            mediaItems = images;
                            // createAdapter returns the cached FolderAdapter, so the type and
                            // count below configure the same adapter that setItems just filled;
                            // the count feeds the recent-added row.
                            setItems(folders);
                            ((ActionBarController) createAdapter()).setMediaType(2);
                            ((ActionBarController) createAdapter()).setItemCount(images != null ? images.size() : 0);
                            setupList();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void setEmptyView(TextView tips, View button, View line) {
        super.setEmptyView(tips, button, line);
        tips.setText(R.string.empty_photo);
    }

    @Override
    public void onItemClick(View v, int pos) {
        if (!isAlive()) {
            return;
        }
        // A null folder means the recent-added row, which lists the whole mediaItems list.
        MediaFolder folder = ((FolderListAdapter) createAdapter()).getFolder(pos);
        PhotoListFragment photos = new PhotoListFragment();
        // The outer class sets the nested fragment's private field directly. This has to happen
        // before the grid's createAdapter runs, because photos is read only when the adapter is
        // first built.
        photos.photos = folder == null ? mediaItems : folder.getItems();
        MainActivity activity = (MainActivity) getActivity();
        // The title goes straight onto the action bar, whereas BaseMediaFragment hands it to the
        // list fragment.
        activity.getSupportActionBar().setTitle(folder == null ? getString(R.string.recent_added) : folder.getFolderName());
        activity.replaceFragment(photos, true);
    }

    /**
     * One folder's photos in a grid.
     */
    public static class PhotoListFragment extends BaseListFragment<MediaEntry> {
        private ArrayList<MediaEntry> photos;
        private ImagePageAdapter adapter;

        @Override
        protected RecyclerView.LayoutManager createLayoutManager() {
            return new GridLayoutManager(getActivity(), 4);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected BaseListAdapter<MediaEntry> createAdapter() {
            // Built once and cached, so later calls return the adapter that already holds the
            // photos.
            if (adapter == null) {
                adapter = new ImagePageAdapter(getActivity());
                adapter.setItems(photos);
            }
            return adapter;
        }

        /**
         * The folder becomes the slideshow's playlist, starting at the tapped photo.
         */
        @Override
        public void onItemClick(View v, int pos) {
            MainActivity activity = (MainActivity) getActivity();
            // A tap ends here when there is no activity or photo list, or when ensureCastConnected
            // returns true.
            if (activity == null || photos == null || activity.ensureCastConnected()) {
                return;
            }
            MediaEntry photo = photos.get(pos);
            // Clearing first keeps photos from an earlier folder out of the playlist before the
            // current photo is set.
            PlaylistManager.getInstance().clear();
            PlaylistManager.getInstance().addAll(photos);
            PlaylistManager.getInstance().setCurrent(photo);
            activity.playMedia(photo);
            // Type 2 is the photo type, the same value set on the folder adapter and sent by the
            // now-playing pane for images.
            startActivity(new Intent(activity, ControlActivity.class).putExtra("playing_type", 2));
            Analytics.logEvent("Image");
        }
    }
}

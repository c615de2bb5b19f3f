package unnamed;

import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.R;

import java.util.ArrayList;

/**
 * The phone's media of one type by folder. Row 0, "recent added", lists all of mediaItems (which
 * the subclass keeps newest first); each other row one folder. A tap opens that list.
 */
public abstract class BaseMediaFragment extends BaseRefreshListFragment<MediaFolder> {
    protected ArrayList<MediaEntry> mediaItems;
    private FolderAdapter adapter;

    static class FolderAdapter extends FolderListAdapter implements ActionBarController {
        int mediaType;

        @Override
        public void setMediaType(int type) {
            mediaType = type;
        }

        @Override
        public void setItemCount(int count) {
            setRecentCount(count);
        }
    }

    /**
     * Cached: setItems and setupList must reach the same adapter.
     */
    @Override
    protected BaseListAdapter<MediaFolder> createAdapter() {
        if (adapter == null) {
            adapter = new FolderAdapter();
        }
        return adapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    }

    /**
     * The empty view offers no action here: its button and line stay hidden, only the text shows.
     */
    @Override
    protected void setEmptyView(TextView emptyViewTips, View emptyOpenBtn, View emptyOpenLine) {
    }

    @Override
    public void onItemClick(View v, int pos) {
        if (!isAlive()) {
            return;
        }
        MediaFolder folder = adapter.getFolder(pos);
        ArrayList<MediaEntry> items = folder == null ? mediaItems : folder.getItems();
        String title = folder == null ? getString(R.string.recent_added) : folder.getFolderName();
        Fragment list;
        if (adapter.mediaType == 1) {
            AudioListFragment audioList = new AudioListFragment();
            audioList.setTitle(title);
            audioList.setItems(items);
            list = audioList;
        } else {
            VideoListFragment videoList = new VideoListFragment();
            videoList.setTitle(title);
            videoList.setVideos(items);
            list = videoList;
        }
        ((MainActivity) getActivity()).replaceFragment(list, true);
    }

    /**
     * Runs when the user leaves the list; subclasses note how many items they have seen.
     */
    protected void markAsSeen() {
    }

    @Override
    public void onPause() {
        super.onPause();
        markAsSeen();
    }
}

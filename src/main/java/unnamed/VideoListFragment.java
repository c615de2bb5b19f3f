/*
 * Shows one list of videos in one of three layouts: photo list, grid or text list. The videos and
 * title are passed in with setVideos and setTitle before the view is created. The layout index
 * lives in Prefs and the grid menu item cycles it. The index selects the menu icon, toast, adapter
 * and layout manager. Tapping a video, unless ensureCastConnected() returns true, loads all the
 * videos into the play queue and opens the control screen.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.torsavia.cast.xcast.ControlActivity;
import com.torsavia.cast.xcast.LayoutSwitcher;
import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.VideoLayoutSwitcher;

import java.util.ArrayList;

public class VideoListFragment extends BaseListFragment<MediaEntry> {
    private String title;
    /**
     * layoutIcons, layoutToasts and layoutTypes are indexed together by layoutMode, so all three
     * must keep the same order and length.
     */
    private int[] layoutIcons = { R.drawable.ic_photolist, R.drawable.ic_grid, R.drawable.ic_textlist };
    private int[] layoutToasts = { R.string.layout_style_list_toast, R.string.layout_style_grid_toast, R.string.layout_style_title_toast };
    private int layoutMode;
    private LayoutSwitcher layoutListener;
    private LayoutSwitcher.LayoutType[] layoutTypes = new LayoutSwitcher.LayoutType[]{
            LayoutSwitcher.LayoutType.TYPE_PHOTO_LIST,
            LayoutSwitcher.LayoutType.TYPE_GRID,
            LayoutSwitcher.LayoutType.TYPE_TEXT_LIST
    };

    private ArrayList<MediaEntry> videos;
    private BaseListAdapter<MediaEntry> videoAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // A stored index outside the array range, for example 5 or -1, resets to 0 so the array
        // lookups stay in bounds.
        layoutMode = Prefs.getInt("LayoutModeIndex", 0);
        if (layoutMode < 0 || layoutMode >= layoutTypes.length) {
            layoutMode = 0;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.logScreen("VideoList");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.cast);

        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            boolean isConnected = ((MainActivity) activity).isDeviceConnected();
            if (isConnected) {
                item.setIcon(R.drawable.ic_cast_connected);
            } else {
                item.setIcon(R.drawable.ic_cast);
            }
        }
        // Runs on each menu invalidation, which switchLayoutMode triggers, so the grid icon
        // follows the current mode.
        updateLayoutIcon(menu.findItem(R.id.grid));
    }

    private void updateLayoutIcon(MenuItem item) {
        item.setIcon(layoutIcons[layoutMode]);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first means this fragment's menu replaces whatever items the menu already held.
        menu.clear();
        inflater.inflate(R.menu.video_frag_menu, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isAlive()) {
                getActivity().onBackPressed();
            }
        } else if (item.getItemId() == R.id.cast) {
            openCastController();
        } else if (item.getItemId() == R.id.grid) {
            switchLayoutMode();
        }
        return true;
    }

    private void switchLayoutMode() {
        // Cycles 0, 1, 2, 0: photo list, grid, text list.
        layoutMode++;
        if (layoutMode > layoutIcons.length - 1) {
            layoutMode = 0;
        }

        getActivity().invalidateOptionsMenu();
        ToastUtils.show(layoutToasts[layoutMode]);

        if (layoutListener != null) {
            // The switcher is null until onViewCreated creates it.
            layoutListener.setLayoutType(layoutTypes[layoutMode]);
        }

        // Saved so the next instance's onCreate starts in the same layout.
        Prefs.putInt("LayoutModeIndex", layoutMode);
    }

    private void openCastController() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).handleCastRequest();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Items reach the adapter before super.onViewCreated runs, and only while the fragment is
        // attached and not being removed.
        if (isAdded() && !isRemoving() && videos != null) {
            createAdapter().setItems(videos);
        }

        super.onViewCreated(view, savedInstanceState);
        layoutListener = new VideoLayoutSwitcher(this, videos);
        if (isAlive()) {
            MainActivity activity = (MainActivity) getActivity();
            activity.setDrawerLocked(false);
            ActionBar actionBar = activity.getSupportActionBar();
            if (title != null) {
                actionBar.setTitle(title);
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        }

    }

    /**
     * Must be called before the view is created, because onViewCreated reads title and videos at
     * that point.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideos(ArrayList<MediaEntry> videos) {
        this.videos = videos;
    }

    @Override
    protected BaseListAdapter<MediaEntry> createAdapter() {
        // Built once per fragment, for whichever layout is current at the first call. onCreate
        // keeps layoutMode in range, so one of the three cases always matches.
        if (videoAdapter == null) {
            switch (layoutTypes[layoutMode]) {
                case TYPE_GRID:
                    videoAdapter = new VideoFragAdapter(getActivity());
                    break;
                case TYPE_PHOTO_LIST:
                    videoAdapter = new VideoPhotoAdapter(getActivity());
                    break;
                case TYPE_TEXT_LIST:
                    videoAdapter = new VideoTextAdapter(getActivity());
                    break;
            }
        }
        return videoAdapter;
    }

    @Override
    public void onItemClick(View v, int position) {
        // Playback setup runs only when there is no activity or ensureCastConnected() returns
        // false. Otherwise the tap does nothing here.
        if (getActivity() == null || !((MainActivity) getActivity()).ensureCastConnected()) {
            if (videos != null) {
                // Both lists are cleared before the whole video list is added, so the queue is
                // rebuilt from this list.
                PlaylistManager.getInstance().clear();
                PlayQueue.getInstance().clear();
                PlayQueue.getInstance().addAll(videos);
            }
            super.onItemClick(v, position);

            Intent intent = new Intent(getActivity(), ControlActivity.class);
            intent.putExtra("playing_type", 0);
            startActivity(intent);
            Analytics.logEvent("Video");
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        RecyclerView.LayoutManager layoutManager;
        switch (layoutTypes[layoutMode]) {
            case TYPE_PHOTO_LIST:
                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                break;
            case TYPE_TEXT_LIST:
                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                break;
            default:
                // The grid uses three columns, and both list types are single vertical columns.
                layoutManager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);
                break;
        }
        return layoutManager;
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // 8 dp of total spacing. For example, if dpToPx returns 16, half is 8, which is passed
        // first, and 16 is passed for the other four arguments.
        int total = DisplayUtils.dpToPx(getActivity(), 8.0F);
        int half = total / 2;
        return new GridSpacingDecoration(half, total, total, total, total);
    }
}

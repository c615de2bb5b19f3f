/*
 * Drives a photo cast from the shared PlaylistManager and the PlayService binder. A tap on a
 * thumbnail or a swipe in the pager makes that entry current and sends it to the TV. Photos the
 * service reports as shown, slideshow steps included, arrive on the MediaBus and move the pager,
 * the strip, the button label and the title to match. The playback listener and the bus
 * registration are added in onViewCreated and removed in onDestroyView, and only when a binder was
 * found.
 */
package com.torsavia.cast.xcast;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract;

import java.io.File;

import unnamed.BaseFragment;
import unnamed.BaseListAdapter;
import unnamed.DisplayUtils;
import unnamed.ImagePageAdapter;
import unnamed.ImagePagerAdapter;
import unnamed.LinearSpacingDecoration;
import unnamed.MediaBus;
import unnamed.MediaEntry;
import unnamed.PlaylistManager;

/**
 * Photo casting: the photo on the TV, the playlist's strip of thumbnails (a tap shows that photo),
 * the 5-second slideshow and stop.
 */
public class ImageFragment extends BaseFragment implements View.OnClickListener, BaseListAdapter.OnItemClickListener {
    /**
     * Null when the activity has no play binder. In that case onViewCreated returns before any
     * view or listener is set up.
     */
    private PlayService.PlayerBinder binder;
    private ViewPager pager;
    private ImagePageAdapter stripAdapter;
    private TextView slideshowButton;

    // As in MediaPlayerFragment, a stop closes the screen.
    private PlayerContract.PlayerControlListener controlListener = new PlayerContract.PlayerControlListener() {
        @Override
        public void onStopped() {
            // Guards against a stop callback that arrives after the fragment has left its
            // activity.
            if (isAlive()) {
                getActivity().finish();
            }
        }

        @Override
        public void onProgress(int msec) {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onLaunched() {
        }

        @Override
        public void onPlaying() {
        }

        @Override
        public void onBuffering() {
        }

        @Override
        public void onFinished() {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ControlActivity activity = (ControlActivity) getActivity();
        binder = activity.getPlayBinder();
        // With no binder, nothing is registered, which is why onDestroyView checks binder before
        // unregistering.
        if (binder == null) {
            return;
        }
        // A photo shared with the app comes without a playlist: it is the playlist.
        MediaEntry current = binder.getCurrentMedia();
        if (PlaylistManager.getInstance().size() == 0 && current != null) {
            // The playlist matches entries by display name, which a shared item lacks.
            if (current.getFileName() == null) {
                current.setFileName(new File(current.getFilePath()).getName());
            }
            PlaylistManager.getInstance().add(current);
            PlaylistManager.getInstance().setCurrent(current);
        }
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter(activity));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                MediaEntry entry = PlaylistManager.getInstance().getItem(position);
                // showCurrent calls setCurrentItem, which fires this callback. Since showOnTv sets
                // the current entry first, the index check stops the same photo from being sent to
                // the TV again in a loop.
                if (entry != null && position != PlaylistManager.getInstance().indexOf(PlaylistManager.getInstance().getCurrent())) {
                    showOnTv(entry);
                }
            }
        });
        RecyclerView strip = (RecyclerView) view.findViewById(R.id.recyclerView);
        strip.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // Converts 8 dp to pixels for the current screen density, used as the gap between
        // thumbnails.
        int spacing = DisplayUtils.dpToPx(activity, 8f);
        strip.addItemDecoration(new LinearSpacingDecoration(spacing, spacing, spacing));
        stripAdapter = new ImagePageAdapter(activity);
        stripAdapter.setItems(PlaylistManager.getInstance().getItems());
        stripAdapter.setOnItemClickListener(this);
        strip.setAdapter(stripAdapter);
        slideshowButton = (TextView) view.findViewById(R.id.slideshow);
        slideshowButton.setOnClickListener(this);
        view.findViewById(R.id.stop).setOnClickListener(this);

        // Paired with the removals in onDestroyView; registering again without those removals
        // would deliver events twice.
        binder.addPlaybackListener(controlListener);
        MediaBus.getBus().register(this);
        showCurrent();
        // From the notification or the now-playing pane the photo is already on the TV.
        if (!activity.hasRefreshKey()) {
            binder.showImage();
        }
    }

    private void showOnTv(MediaEntry entry) {
        // The order matters. The playlist's current entry must be set before showCurrent looks up
        // its index, and the binder's media must be set before showImage sends it.
        PlaylistManager.getInstance().setCurrent(entry);
        binder.setCurrentMedia(entry);
        binder.showImage();
        showCurrent();
    }

    private void showCurrent() {
        int index = PlaylistManager.getInstance().indexOf(PlaylistManager.getInstance().getCurrent());
        if (index >= 0) {
            pager.setCurrentItem(index, false);
        }
        stripAdapter.notifyDataSetChanged();
        // The slideshow runs while the binder is polling, so the label offers pause during a
        // slideshow and start otherwise.
        slideshowButton.setText(binder.isPolling() ? R.string.slideshow_pause : R.string.slideshow);
        MediaEntry current = PlaylistManager.getInstance().getCurrent();
        if (current != null && ((ControlActivity) getActivity()).getSupportActionBar() != null) {
            ((ControlActivity) getActivity()).getSupportActionBar().setTitle(current.getFileName());
        }
    }

    /**
     * Posted by the service once the TV shows a photo, slideshow steps included.
     */
    @Subscribe
    public void onImageShown(MediaBus.MediaItemHolder holder) {
        // Bus posts can arrive after the view is gone, and an empty holder changes nothing.
        if (isAlive() && holder.getItem() != null) {
            PlaylistManager.getInstance().setCurrent(holder.getItem());
            showCurrent();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        MediaEntry entry = PlaylistManager.getInstance().getItem(position);
        if (entry != null) {
            showOnTv(entry);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.stop) {
            // Polling stops first so the slideshow does not move on after playback is stopped. If
            // the binder then reports onStopped, controlListener finishes the activity.
            binder.stopProgressPolling();
            binder.stopPlayback();
        } else if (binder.isPolling()) {
            binder.stopProgressPolling();
        } else {
            binder.startProgressPolling();
        }
        // Refreshes the button label to match the new polling state.
        showCurrent();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (binder != null) {
            binder.removePlaybackListener(controlListener);
            MediaBus.getBus().unregister(this);
        }
    }
}

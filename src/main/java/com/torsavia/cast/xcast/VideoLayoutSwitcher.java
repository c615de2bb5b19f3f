/*
 * setLayoutType finds the fragment's RecyclerView, builds the adapter and layout manager for the
 * requested type, fills the adapter from the videos list and installs it. Any type other than grid
 * or text list, including TYPE_PHOTO_LIST, gets the photo adapter. Each call makes a new adapter
 * and a new layout manager; none is reused.
 */
package com.torsavia.cast.xcast;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import unnamed.BaseListAdapter;
import unnamed.MediaEntry;
import unnamed.VideoFragAdapter;
import unnamed.VideoListFragment;
import unnamed.VideoPhotoAdapter;
import unnamed.VideoTextAdapter;

/**
 * Puts a VideoListFragment's list into another layout: a new adapter of that layout over the same
 * videos, with the matching layout manager; taps still go to the fragment.
 */
public class VideoLayoutSwitcher implements LayoutSwitcher {
    private final VideoListFragment fragment;
    /**
     * Held as given and passed to each new adapter's setItems.
     */
    private final ArrayList<MediaEntry> videos;

    public VideoLayoutSwitcher(VideoListFragment fragment, ArrayList<MediaEntry> videos) {
        this.fragment = fragment;
        this.videos = videos;
    }

    @Override
    public void setLayoutType(LayoutType type) {
        View root = fragment.getView();
        // Before the fragment's view exists, or after it is gone, the call does nothing and the
        // current layout stays.
        if (root == null) {
            return;
        }
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recyclerView);
        Context context = fragment.getActivity();
        BaseListAdapter adapter;
        switch (type) {
            case TYPE_GRID:
                adapter = new VideoFragAdapter(context);
                // Three columns, scrolling vertically.
                list.setLayoutManager(new GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false));
                break;
            case TYPE_TEXT_LIST:
                adapter = new VideoTextAdapter(context);
                list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                break;
            default:
                adapter = new VideoPhotoAdapter(context);
                list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                break;
        }
        adapter.setItems(videos);
        adapter.setOnItemClickListener(fragment);
        list.setAdapter(adapter);
    }
}

/*
 * Video screen that groups all loaded videos by folder. It asks MediaLibrary for the videos,
 * groups them with FolderGrouper, and sorts the folders by path on the callback's thread. It then
 * hands the videos and folders to the base media fragment on the UI thread. After layout it shows
 * an alert when the activity flags an unavailable URL, and clears the current media once that
 * alert closes.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VideoFolderFragment extends BaseMediaFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.video);

        MediaLibrary.loadVideos(new VideoListCallback() {
            @Override
            public void onVideosLoaded(final ArrayList<MediaEntry> videos) {
                // isAlive is checked here, again before posting, and again inside the Runnable,
                // because the fragment can go away between the callback and the UI-thread run.
                if (isAlive()) {
                    final ArrayList<MediaFolder> folders = FolderGrouper.groupByFolder(videos);
                    // The flat list is sorted with mode 1 before it is stored as mediaItems. The
                    // folders are sorted separately, by path.
                    MediaLibrary.sortItems(videos, 1);
                    // A null result skips sorting and reaches setItems as null.
                    if (folders != null) {
                        Collections.sort(folders, new Comparator<MediaFolder>() {
                            @Override
                            public int compare(MediaFolder lhs, MediaFolder rhs) {
                                return MediaLibrary.comparePaths(lhs.getFolderPath(), rhs.getFolderPath());
                            }
                        });
                    }
                    if (isAlive()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAlive()) {
                                    // markAsSeen later reads mediaItems and stores its size under
                                    // key_video_new.
                                    VideoFolderFragment.this.mediaItems = videos;

                                    VideoFolderFragment.this.setItems(folders);

                                    ((ActionBarController) createAdapter()).setMediaType(0);
                                    ((ActionBarController) createAdapter()).setItemCount(videos != null ? videos.size() : 0);

                                    VideoFolderFragment.this.setupList();
                                }
                            }
                        });
                    }
                }
            }
        });
        // Runs on the UI thread after the current pass. isAlive guards against the fragment being
        // gone by then.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (!isAlive()) return;
                final MainActivity activity = (MainActivity) getActivity();
                if (activity.urlNotFound) {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.video_not_found)
                            .setMessage(R.string.url_unavailable)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Runs on every dismissal, whether through the OK button or otherwise.
                            CurrentMedia.clear();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void setEmptyView(TextView tv, View loadingView, View progressBar) {
        super.setEmptyView(tv, loadingView, progressBar);
        tv.setText(getString(R.string.empty_video));
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.logScreen("VideoFolder");
    }

    @Override
    protected void markAsSeen() {
        // A null mediaItems, for example before loading finishes, stores 0.
        Prefs.putInt("key_video_new", mediaItems != null ? mediaItems.size() : 0);
        super.markAsSeen();
    }
}

/*
 * Shows the device's audio files grouped into folders. The loader callback groups and sorts the
 * results, then hands them to the UI thread with runOnUiThread. isAlive is checked before that
 * work, before posting, and again inside the posted task, since the fragment can go away at any of
 * those points.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AudioFolderFragment extends BaseMediaFragment {

	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.audio);
		MediaLibrary.loadAudios(new VideoListCallback() {
			@Override
			public void onVideosLoaded(ArrayList<MediaEntry> list) {

				if (!isAlive()) {
					return;
				}
				// The flat list is grouped before it is sorted. The folders are then ordered by
				// MediaLibrary.comparePaths on their paths.
				ArrayList<MediaFolder> folders = FolderGrouper.groupByFolder(list);
				MediaLibrary.sortItems(list, 1);
				if (folders != null) {
					Collections.sort(folders, new Comparator<MediaFolder>() {
						@Override
						public int compare(MediaFolder f1, MediaFolder f2) {
							return MediaLibrary.comparePaths(f1.getFolderPath(), f2.getFolderPath());
						}
					});
				}
				if (isAlive()) {
					final ArrayList<MediaEntry> finalList = list;
					final ArrayList<MediaFolder> finalFolders = folders;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isAlive()) {
								// mediaItems is assigned first so that the count and markAsSeen
								// can use it; setItems then stops the spinner and shows or hides
								// the empty view based on the folder list.
								mediaItems = finalList;
								setItems(finalFolders);
								((ActionBarController) createAdapter()).setMediaType(1);
								((ActionBarController) createAdapter()).setItemCount(finalList == null ? 0 : finalList.size());
								setupList();
							}
						}
					});
				}

			}
		});
	}

	@Override
	protected void setEmptyView(TextView emptyViewTips, View emptyOpenBtn, View emptyOpenLine) {
		super.setEmptyView(emptyViewTips, emptyOpenBtn, emptyOpenLine);
		emptyViewTips.setText(getString(R.string.empty_audio));
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.trackScreen("AudioFolder");
	}

	@Override
	protected void markAsSeen() {
		// Stores the current audio count under key_audio_new, or 0 when nothing has loaded yet,
		// before the base class runs.
		Prefs.putInt("key_audio_new", mediaItems != null ? mediaItems.size() : 0);
		super.markAsSeen();
	}
}

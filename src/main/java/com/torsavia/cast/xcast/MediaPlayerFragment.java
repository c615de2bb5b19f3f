/*
 * Runs the cast playback control screen. It takes the PlayService binder from the hosting
 * ControlActivity, sends button, wheel and seek bar input to it, and shows its callbacks through
 * the play/pause icon, progress bar, cover art and a loading dialog. onViewCreated runs bindViews,
 * bindPlayer, setupPlaylist and restoreSubtitleState in that order, because each later step uses
 * views, the loading dialog or the binder set up by an earlier one. Three timers on one Handler
 * watch slow starts: a 15 s load timeout, a 10 s playback check and a 10 s Retry reveal. The flags
 * waitingForPlayback, bufferingChecked and loadingDismissedByTimeout decide whether each timer may
 * act. The subtitle choice for each item is saved in SubtitleStore under the item's file path,
 * with flag 1 for enabled and 0 for disabled.
 */
package com.torsavia.cast.xcast;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract;
import com.torsavia.cast.xcast.view.WheelController;

import java.io.File;

import unnamed.Analytics;
import unnamed.BaseFragment;
import unnamed.CircleTransform;
import unnamed.DisplayUtils;
import unnamed.FeedbackDialogs;
import unnamed.ImageLoader;
import unnamed.ImageTransformation;
import unnamed.MediaEntry;
import unnamed.MediaLibrary;
import unnamed.MediaPaths;
import unnamed.PlayQueue;
import unnamed.Prefs;
import unnamed.ProgressListener;
import unnamed.ProgressStore;
import unnamed.QueueBus;
import unnamed.QueueDialog;
import unnamed.SharedPrefsProvider;
import com.squareup.otto.Subscribe;
import unnamed.SubtitleStore;
import unnamed.TimeFormatter;
import unnamed.ToastUtils;

/**
 * Acts as the binder's progress listener while resumed, as the click listener for the screen's
 * buttons, and as the seek bar listener. Playback state reaches it through controlListener and
 * playbackEndListener, and queue changes reach it through the Otto bus.
 */
public class MediaPlayerFragment extends BaseFragment implements ProgressListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Round cover image filled by showMediaInfo, with album art for audio items or a picture
     * loaded from the file for other items.
     */
    private ImageView coverView;

    /**
     * Its max is the duration reported by the controller and its progress is the position in the
     * same units, so the 15000, 1000 and 3000 offsets used elsewhere are in those units too.
     */
    private AppCompatSeekBar progressSeekBar;
    private TextView timePlayedView;
    private TextView timeTotalView;

    /**
     * updateSubtitleVisibility may hide this button's parent group, and bindPlayer disables it
     * when the current file path does not exist.
     */
    private AppCompatImageView subtitleButton;

    // index into loopModes
    private int loopModeIndex;
    private AppCompatImageView repeatModeButton;
    private AppCompatImageView rewindButton;
    private AppCompatImageView forwardButton;
    /**
     * Built in bindViews. Most control callbacks call show or dismiss on it without a null check,
     * so bindViews must run before bindPlayer registers those callbacks.
     */
    private AlertDialog loadingDialog;
    /**
     * Taken from ControlActivity in bindPlayer and stays null when the host is another activity,
     * which is why nearly every caller checks it first.
     */
    private PlayService.PlayerBinder playerController;

    /**
     * Created in setupPlaylist after bindPlayer so it gets the binder. It is set to null in
     * onDestroy.
     */
    private QueueDialog queueDialog;
    /**
     * Bound to the looper of the thread that creates the fragment. It holds every timer runnable,
     * and onDestroy clears it in a single call.
     */
    private Handler handler = new Handler();
    /**
     * Set by the first onBuffering so that only that call arms the load timeout. The previous and
     * next wheel buttons clear it.
     */
    private boolean bufferingChecked;
    /**
     * Limits updateNowPlaying in onPlaying to one call. Every position result in
     * startProgressUpdates clears it, so the next onPlaying refreshes again.
     */
    private boolean nowPlayingRefreshed;
    private TextView volumeText;
    private ProgressBar volumeProgress;
    private PopupWindow volumePopup;
    private WheelController wheelController;
    private View anchor;
    private TextView loadingLabel;
    private SubtitleDownloader subtitleDownloader;
    private PlayService.PlaybackEndListener playbackEndListener;
    /**
     * Shared by the 1000 ms debounce on rewind and forward and the 500 ms debounce on the wheel,
     * so a click on one also blocks the others for that window.
     */
    private long lastClickTime;
    private WheelController.OnButtonClickListener wheelClickListener;
    private Runnable volumeHintRunnable;
    /**
     * True only while the loading dialog is closed because loadTimeoutRunnable closed it.
     * Cancelling the timeout dialog then reopens the loading dialog, and every other path back to
     * playback clears the flag.
     */
    private boolean loadingDismissedByTimeout;
    /**
     * The array order is the cycle order of the repeat button: LOOP_ALL, then LOOP_ONE, then
     * SHUFFLE, then back to LOOP_ALL.
     */
    private PlayerContract.RepeatMode[] loopModes = new PlayerContract.RepeatMode[]{
            PlayerContract.RepeatMode.LOOP_ALL,
            PlayerContract.RepeatMode.LOOP_ONE,
            PlayerContract.RepeatMode.SHUFFLE
    };
    /**
     * Field initializers run from top to bottom, so loopModes already exists here. The default
     * index 0 makes the starting mode LOOP_ALL until syncLoopMode reads the controller's mode.
     */
    private PlayerContract.RepeatMode loopMode = loopModes[loopModeIndex];
    /**
     * Kept so that showTimeoutDialog never stacks a second timeout prompt while one is already
     * showing.
     */
    private AlertDialog timeoutDialog;
    // Asks the user what to do if playback still hasn't started after a subtitle change
    private Runnable playbackCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // This acts only while waitingForPlayback is still set, meaning no onLaunched, onPlaying
            // or onBuffering has cleared it, and only after the loading dialog has already been closed.
            if (isAlive() && waitingForPlayback && loadingDialog != null && !loadingDialog.isShowing()) {
                // Passing false means the answers to this prompt log no Timeout analytics and
                // leave the rating counter unchanged.
                showTimeoutDialog(false);
                loadingDialog.dismiss();
            }
        }
    };
    private boolean waitingForPlayback;
    private AlertDialog bufferingTipsDialog;
    // Fires when loading or buffering takes too long
    private Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAlive()) {
                Analytics.logTimeout();
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    // Records that the timeout, not playback, closed the dialog, so cancelling the
                    // timeout prompt can reopen it.
                    loadingDismissedByTimeout = true;
                    loadingDialog.dismiss();
                }
                // Passing true makes the Yes, No and cancel answers log Timeout events and update
                // the rating counter.
                showTimeoutDialog(true);
            }
        }
    };
    /**
     * Posted for 10 s by resetRetryButton. The loading dialog's dismiss listener removes it, so it
     * reveals Retry only if the dialog stays open that whole time.
     */
    private Runnable showRetryButtonRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAlive() && loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Rewind and forward both go through the shared click debounce, while stop, subtitle and queue
     * act at once.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.stop:
                stopPlayback();
                break;
            case R.id.rewind:
                rewind();
                break;
            case R.id.subtitle:
                onSubtitleClick();
                break;
            case R.id.queue:
                showPlaylist();
                break;
            case R.id.forward:
                fastForward();
                break;
            case R.id.repeat_mode:
                // The mode is cycled before the toast, so the toast names the mode just selected.
                cycleLoopMode();
                showLoopModeToast();
                break;
        }
    }

    private void showLoopModeToast() {
        // getActivity is null once the fragment is detached, and no toast is shown then.
        if (getActivity() != null) {
            if (loopMode == PlayerContract.RepeatMode.LOOP_ALL) {
                Toast.makeText(getActivity(), R.string.repeat_all, Toast.LENGTH_SHORT).show();
            } else if (loopMode == PlayerContract.RepeatMode.LOOP_ONE) {
                Toast.makeText(getActivity(), R.string.repeat_one, Toast.LENGTH_SHORT).show();
            } else if (loopMode == PlayerContract.RepeatMode.SHUFFLE) {
                Toast.makeText(getActivity(), R.string.shuffle, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Registered on the binder in bindPlayer and removed in onDestroy. Each callback swaps the
     * wheel's centre icon and closes or opens the loading dialog, and each relies on bindViews
     * having created both.
     */
    private PlayerContract.PlayerControlListener controlListener = new PlayerContract.PlayerControlListener() {
        @Override
        public void onProgress(int position) {
            // A progress report means playback is running, so the pause icon replaces the spinner.
            wheelController.setDrawableCenter(R.drawable.ic_pause_white);
            loadingDialog.dismiss();
            // Cleared so that a later cancel of the timeout prompt does not reopen a dialog that
            // playback has already closed.
            loadingDismissedByTimeout = false;
        }

        @Override
        public void onStopped() {
            wheelController.setDrawableCenter(R.drawable.ic_play_white);
            loadingDialog.dismiss();
            loadingDismissedByTimeout = false;

            // Stopping closes the whole hosting activity, not just this screen.
            getActivity().finish();
        }

        @Override
        public void onPause() {
            wheelController.setDrawableCenter(R.drawable.ic_play_white);
        }

        @Override
        public void onLaunched() {
            // Clearing this keeps playbackCheckRunnable from acting when its 10 s delay runs out.
            waitingForPlayback = false;
            wheelController.setDrawableCenter(R.drawable.ic_pause_white);
            loadingDialog.dismiss();
            loadingDismissedByTimeout = false;

            updateNowPlaying();
        }

        @Override
        public void onPlaying() {
            // Analytics.logEvent returns a boolean. Only when it returns true and the user has not
            // rated does RateCastCount go up by one, for example from 2 to 3.
            if (Analytics.logEvent("Success")) {
                if (!Prefs.getBoolean("hasRated", false)) {
                    int playCount = Prefs.getInt("RateCastCount", 0);
                    Prefs.putInt("RateCastCount", ++playCount);
                }
            }
            // The "success" preference holds -1 until the first onPlaying of a session sets it to
            // 1. onDestroy reports it as yes or no and puts -1 back.
            if (SharedPrefsProvider.get(MyApplication.getAppContext()).getInt("success", -1) == -1) {
                SharedPrefsProvider.get(MyApplication.getAppContext()).edit().putInt("success", 1).apply();
            }
            waitingForPlayback = false;

            wheelController.setDrawableCenter(R.drawable.ic_pause_white);
            loadingDialog.dismiss();
            loadingDismissedByTimeout = false;
            // Refreshes the title and cover at most once until a position result in
            // startProgressUpdates clears the flag again.
            if (!nowPlayingRefreshed) {
                nowPlayingRefreshed = true;
                updateNowPlaying();
            }

            // Cancels the 15 s load timeout now that playback has begun. Any pending
            // playbackCheckRunnable stays posted but does nothing because waitingForPlayback is
            // now false.
            handler.removeCallbacks(loadTimeoutRunnable);
        }

        @Override
        public void onBuffering() {
            // Checked first because this callback opens a dialog and the fragment may already be
            // finishing.
            if (isAlive()) {
                waitingForPlayback = false;
                setLoadingText(R.string.buffering);
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
                // The play icon shows while buffering and is swapped for pause by the next
                // onProgress or onPlaying.
                wheelController.setDrawableCenter(R.drawable.ic_play_white);

                // Only the first onBuffering schedules a buffering check. The skip buttons clear the
                // flag so the next item gets its own check.
                if (!bufferingChecked) {
                    bufferingChecked = true;
                    scheduleBufferingCheck();
                }
            }
        }

        @Override
        public void onFinished() {
            // Closes the loading dialog and shows the play icon once the item has ended.
            loadingDialog.dismiss();
            loadingDismissedByTimeout = false;
            wheelController.setDrawableCenter(R.drawable.ic_play_white);
        }
    };

    /**
     * In SHUFFLE mode "previous" means another random queue item, not the earlier one.
     */
    private void playPrevious() {
        if (playerController != null) {
            if (playerController.getLoopMode() == PlayerContract.RepeatMode.SHUFFLE) {
                playRandomItem();
            } else {
                playerController.playPreviousItem();
            }
        }
    }

    /**
     * setCurrentMedia followed by loadSubtitles is the same pair of calls the queue dialog uses
     * when an item is picked.
     */
    private void playRandomItem() {
        if (playerController != null) {
            playerController.setCurrentMedia(PlayQueue.getInstance().randomItem());
            playerController.loadSubtitles();
        }
    }

    /**
     * With no controller the callback is never called, so the 3 s volume hint posted by the wheel
     * still fires.
     */
    private void decreaseVolume(final PlayerContract.ValueCallback<Float, Error> callback) {
        if (playerController != null) {
            playerController.decreaseVolume(callback);
        }
    }

    private void increaseVolume(final PlayerContract.ValueCallback<Float, Error> callback) {
        if (playerController != null) {
            playerController.increaseVolume(callback);
        }
    }

    /**
     * The activity is closed by the onStopped callback, not here.
     */
    private void stopPlayback() {
        if (playerController != null) {
            playerController.stopPlayback();
        }
    }

    private void onSubtitleClick() {
        if (playerController == null) {
            return;
        }
        // Audio items get a toast instead of the subtitle dialog. Other items need a device that
        // reports connected service names.
        if (MediaLibrary.isAudioItem(playerController.getCurrentMedia())) {
            Toast.makeText(getActivity(), getString(R.string.audio_no_subtitles), Toast.LENGTH_SHORT).show();
        } else {
            ConnectableDevice device = playerController.getDevice();
            if (device == null) {
                return;
            }
            if (device.getConnectedServiceNames() == null) {
                return;
            }
            // The names are compared without case. Only DLNA gets a warning with a Try button
            // before the options open, and any other service opens them directly.
            if (device.getConnectedServiceNames().equalsIgnoreCase("DLNA")) {
                new AlertDialog.Builder(getActivity()).setMessage(R.string.subtitle_may_not_support).setPositiveButton(R.string.try_hint, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        showSubtitleOptions();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            } else {
                showSubtitleOptions();
            }
        }

    }

    private void showSubtitleOptions() {
        showSubtitleDialog();
    }

    /**
     * Advances the index with wraparound, for example from 2 (SHUFFLE) to 3, which is past the end
     * and becomes 0 (LOOP_ALL). It updates the local mode and icon even without a controller and
     * pushes the mode to the controller when there is one.
     */
    private void cycleLoopMode() {
        loopModeIndex = ++loopModeIndex;
        if (loopModeIndex > loopModes.length - 1) {
            loopModeIndex = 0;
        }
        loopMode = loopModes[loopModeIndex];
        if (playerController != null) {
            playerController.setLoopMode(loopMode);
        }

        updateRepeatIcon();
    }

    private void updateRepeatIcon() {
        if (loopMode == PlayerContract.RepeatMode.LOOP_ALL) {
            repeatModeButton.setImageResource(R.drawable.ic_icon_repeat_all);
        } else if (loopMode == PlayerContract.RepeatMode.LOOP_ONE) {
            repeatModeButton.setImageResource(R.drawable.ic_icon_repeat_once);
        } else if (loopMode == PlayerContract.RepeatMode.SHUFFLE) {
            repeatModeButton.setImageResource(R.drawable.ic_icon_repeat_shuffle);
        }
    }

    /**
     * The queue opens through refresh on the dialog built in setupPlaylist, so this must not run
     * before setupPlaylist.
     */
    private void showPlaylist() {
        queueDialog.refresh();
    }

    /**
     * Only sends the command. The centre icon is updated later by the onPause and onProgress
     * callbacks.
     */
    private void togglePlayPause() {
        if (playerController != null) {
            if (playerController.isPlaying()) {
                playerController.pausePlayback();
            } else {
                playerController.resumePlayback();
            }
        }
    }

    private void rewind() {
        // Ignores a click within 1000 ms of the last rewind, forward or wheel click. This rewind
        // sends 15000 to seekOffset, while fastForward sends the same value to seekRelative.
        if (System.currentTimeMillis() - lastClickTime > 1000) {
            lastClickTime = System.currentTimeMillis();
            if (playerController != null) {
                playerController.seekOffset(15000);
            }
        }
    }

    private void fastForward() {
        if (System.currentTimeMillis() - lastClickTime > 1000) {
            lastClickTime = System.currentTimeMillis();
            if (playerController != null) {
                playerController.seekRelative(15000);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered at the end of onDestroy, so queue events arrive for the
        // fragment's whole life, even while it is paused.
        QueueBus.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (playerController != null) {
            // Progress ticks are received only while the fragment is resumed, so the seek bar is
            // not updated in the background.
            playerController.removeCallback(MediaPlayerFragment.this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (playerController != null) {
            // On the first resume, onViewCreated has already set playerController, so the progress
            // callback is attached from the start.
            playerController.addCallback(MediaPlayerFragment.this);
        }
    }

    @Subscribe
    public void notifyLoopChange(QueueBus.QueueChangedEvent event) {
        if (event != null) {
            syncLoopMode();
            updateRepeatIcon();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mediaplayer_page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        bindPlayer();
        setupPlaylist();
        restoreSubtitleState();
    }

    /**
     * Lists "None" plus the saved subtitle's file name when one exists. Index 1 is preselected
     * only when the controller has a subtitle path and the saved flag is 1, and index 0 otherwise.
     */
    private void showSubtitleDialog() {
        if (playerController == null) {
            return;
        }
        MediaEntry mediaItem = playerController.getCurrentMedia();
        if (mediaItem == null) {
            return;
        }
        final Pair<String, Integer> pair = new SubtitleStore().getSubtitle(mediaItem.getFilePath());
        // For example, a saved pair ("/sd/movie.srt", 1) gives the options ["None", "movie.srt"].
        String[] options = pair == null ? new String[]{getString(R.string.none)} : new String[]{getString(R.string.none), new File(pair.first).getName()};
        new AlertDialog.Builder(getActivity(), R.style.subtitle_dialog).
                setTitle(R.string.subtitle).
                setSingleChoiceItems(options, (playerController.getMediaPath() != null && pair != null && pair.second == 1) ? 1 : 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // With no saved subtitle the only option is None, and picking it just
                        // closes the dialog.
                        if (pair != null) {
                            if (which > 0) {
                                SubtitleStore subtitleStore = new SubtitleStore();
                                // Index 1 marks the saved file as enabled and loads it directly,
                                // without the loading dialog that applySubtitle opens.
                                subtitleStore.saveSubtitle(Pair.create(playerController.getCurrentMedia().getFilePath(), pair.first), 1);
                                loadSubtitle(new File(pair.first));
                            } else {
                                SubtitleStore subtitleStore = new SubtitleStore();
                                // Flag 0 keeps the path, so the file is still offered next time,
                                // but loadSavedSubtitle will not apply it.
                                subtitleStore.saveSubtitle(Pair.create(playerController.getCurrentMedia().getFilePath(), pair.first), 0);
                                playerController.setMediaPath((String) null);
                                // Passing null makes applySubtitle clear the subtitle on the
                                // player and open the loading dialog with its timers.
                                applySubtitle((File) null);
                            }
                        }
                    }
                }).
                setPositiveButton(R.string.open_from, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSubtitleFile();
                    }
                }).
                setNegativeButton(R.string.subtitle_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadSubtitle();
                    }
                }).
                setCancelable(true).
                show();
    }

    /**
     * Does nothing when the fragment is gone, there is no controller or current item, or the file
     * is null. A file with a supported subtitle extension is saved as enabled for the current item
     * and handed to the player. Any other extension only gets a toast.
     */
    private void loadSubtitle(File file) {
        if (!isAlive()) {
            return;
        }
        if (playerController == null) {
            return;
        }
        MediaEntry currentMedia = playerController.getCurrentMedia();
        if (currentMedia == null) {
            return;
        }

        if (file == null) {
            return;
        }

        String extension = MediaPaths.fileExtension(file.getAbsolutePath());
        if (extension != null && MediaLibrary.isSubtitleFile(extension)) {
            // The stored value is file.getPath(), while the controller receives the absolute path.
            new SubtitleStore().saveSubtitle(Pair.create(currentMedia.getFilePath(), file.getPath()), 1);
            setSubtitlePath(file.getAbsolutePath());
            playerController.prepareSubtitles(file);
        } else {
            Toast.makeText(getActivity(), getString(R.string.subtitle_format_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    private void setSubtitlePath(String s) {
        if (playerController != null) {
            playerController.setMediaPath(s);
        }
    }

    private void openSubtitleFile() {
        if (playerController != null && playerController.getCurrentMedia() != null) {
            // The picker is given the current item's file path, and its result is ignored if the
            // fragment has gone away in the meantime.
            SubtitlePicker.open(getActivity(), playerController.getCurrentMedia().getFilePath(), new SubtitlePicker.PickCallback() {
                @Override
                public void onPicked(String path) {
                    if (!isAlive()) {
                        return;
                    }
                    loadSubtitle(new File(path));
                }
            });
        }
    }

    private void downloadSubtitle() {
        if (playerController == null) {
            return;
        }
        MediaEntry mediaItem = playerController.getCurrentMedia();
        if (mediaItem == null) {
            return;
        }
        // Created once on first use and kept in the field. Each attempt releases it after success
        // or failure.
        if (subtitleDownloader == null) {
            subtitleDownloader = new SubtitleDownloader(getActivity());
        }
        subtitleDownloader.download(mediaItem.getFileName(), mediaItem.getFilePath(), mediaItem.getFileName(), new SubtitleDownloader.DownloadCallback() {
            @Override
            public void onStart() {
                ToastUtils.show(R.string.subtitle_downloading);
            }

            @Override
            public void onSuccess(String path, String data) {
                ToastUtils.show(R.string.subtitle_downloaded);
                // The downloaded file goes through loadSubtitle, so its extension is checked and
                // it is saved as enabled like a picked file.
                loadSubtitle(new File(path));
                if (subtitleDownloader != null)
                    subtitleDownloader.release();
            }

            @Override
            public void onFailure() {
                ToastUtils.show(R.string.subtitle_download_failed);
                if (subtitleDownloader != null)
                    subtitleDownloader.release();
            }
        });
    }

    /**
     * Does nothing until the controller has a current item.
     */
    private void updateNowPlaying() {
        if (playerController != null && playerController.getCurrentMedia() != null) {
            showMediaInfo(playerController.getCurrentMedia());
        }
    }

    /**
     * Sets the action bar title to the file name, or the generic media string when the name is
     * empty. The cover is loaded as a circle, using the album art URI from the media id for audio
     * or a file URI for other items, with the default cover as placeholder and on error. The
     * duration is refreshed last.
     */
    private void showMediaInfo(MediaEntry mediaItem) {
        if (!isAlive()) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof ControlActivity) {
            ((ControlActivity) activity).getSupportActionBar().setTitle(TextUtils.isEmpty(mediaItem.getFileName()) ? getString(R.string.media) : mediaItem.getFileName());
        }

        if (MediaLibrary.isAudioItem(mediaItem)) {
            ImageLoader.with(this).load(MediaLibrary.getAlbumArtUri(mediaItem.getMediaId())).placeholder(R.drawable.cover).
                    error(R.drawable.cover).fit().centerCrop().transform(new ImageTransformation[]{new CircleTransform(getActivity(), 2)}).into(coverView);
        } else {
            ImageLoader.with(this).load(Uri.fromFile(new File(mediaItem.getFilePath()))).placeholder(R.drawable.cover).
                    error(R.drawable.cover).fit().centerCrop().transform(new ImageTransformation[]{new CircleTransform(getActivity(), 2)}).into(coverView);
        }
        updateDuration(mediaItem);
    }

    /**
     * A duration of 0 means the controller does not know it yet, so it is asked from the device
     * instead. In that case the total label and seek bar max are left alone until the answer
     * arrives.
     */
    private void updateDuration(MediaEntry item) {
        if (playerController != null) {
            long duration = playerController.getDuration();
            if (duration == 0) {
                fetchDuration();
                return;
            }

            timeTotalView.setText(TimeFormatter.format(duration));
            progressSeekBar.setMax((int) duration);
            startProgressUpdates();
        }
    }

    /**
     * Caches the device's answer on the controller through setDuration, so later updateDuration
     * calls use it. If the device reports an error, the total label and seek bar max stay as they
     * were.
     */
    private void fetchDuration() {
        if (playerController != null) {
            MediaControl control = playerController.getMediaControl();
            if (control != null) {
                control.getDuration(new MediaControl.DurationListener() {
                    @Override
                    public void onSuccess(Long duration) {
                        playerController.setDuration(duration);
                        timeTotalView.setText(TimeFormatter.format(duration));
                        progressSeekBar.setMax((int) (long) duration);
                        startProgressUpdates();
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }
        }
    }

    /**
     * Makes a single position request that sets the controller's timer, the seek bar and the
     * played label together. Later movement arrives through onProgress while the fragment is
     * resumed.
     */
    private void startProgressUpdates() {
        if (playerController != null) {
            playerController.requestPosition(new PlayerContract.ValueCallback<Long, Error>() {
                @Override
                public void onSuccess(Long value) {
                    if (!isAlive()) {
                        return;
                    }
                    long progress = value;
                    playerController.setTimerPosition(progress);
                    progressSeekBar.setProgress((int) progress);
                    timePlayedView.setText(TimeFormatter.format(progress));
                    // Lets the next onPlaying refresh the title and cover once more.
                    nowPlayingRefreshed = false;
                }

                @Override
                public void onError(Error e) {

                }
            });
        }
    }

    /**
     * Picking a queue item makes it current and starts loading it. If ProgressStore holds a value
     * above 0 for its path, a resume popup is offered, and the loading dialog is then shown so the
     * control callbacks can close it.
     */
    private void setupPlaylist() {
        queueDialog = new QueueDialog(getActivity(), playerController);
        queueDialog.setListener(new QueueDialog.ItemClickListener() {
            @Override
            public void onItemClick(int position, View v, QueueDialog host) {
                final MediaEntry selected = host.getItem(position);
                if (selected != null) {
                    playerController.setCurrentMedia(selected);
                    playerController.loadSubtitles();
                    final ProgressStore progressStore = new ProgressStore();
                    // A value of 0 or less means there is nothing to resume, and no popup is
                    // shown.
                    final long seconds = progressStore.getProgress(selected.getFilePath());
                    if (seconds > 0) {
                        FeedbackDialogs.showResumePopup(getActivity(), wheelController, (int) seconds, (int) playerController.getDuration(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The popup puts itself in the clicked view's tag, so the click
                                // handler can close it before seeking to the saved value.
                                Object tag = v.getTag();
                                if (tag != null && tag instanceof PopupWindow) {
                                    ((PopupWindow) tag).dismiss();
                                }
                                playerController.seekAbsolute((int) seconds);
                            }
                        });
                    }

                    // The loading dialog is shown after loadSubtitles, so the control callbacks can
                    // dismiss it once the device responds.
                    if (loadingDialog != null && !loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                }
            }
        });
    }

    /**
     * When the host has a refresh key, only the play icon and now-playing info are synced.
     * Otherwise, if there is a current item, a resume popup is offered when progress is saved and
     * the saved subtitle state is applied.
     */
    private void restoreSubtitleState() {
        if (getActivity() == null) {
            return;
        }
        if (((ControlActivity) getActivity()).hasRefreshKey()) {
            updatePlayIcon();
        } else {
            if (playerController == null || playerController.getCurrentMedia() == null) {
                return;
            }
            final ProgressStore progressStore = new ProgressStore();
            final long seconds = progressStore.getProgress(playerController.getCurrentMedia().getFilePath());
            if (seconds > 0) {
                FeedbackDialogs.showResumePopup(getActivity(), wheelController, (int) seconds, (int) playerController.getDuration(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag != null && tag instanceof PopupWindow) {
                            ((PopupWindow) tag).dismiss();
                        }
                        playerController.seekAbsolute((int) seconds);
                    }
                });
            }

            loadSavedSubtitle();
        }
    }

    /**
     * Needs a current item; its caller has checked for one. A saved path with flag 1 is applied
     * and anything else clears the subtitle. Both branches go through applySubtitle, so the
     * loading dialog always opens here.
     */
    private void loadSavedSubtitle() {
        SubtitleStore store = new SubtitleStore();
        Pair<String, Integer> pair = store.getSubtitle(playerController.getCurrentMedia().getFilePath());
        if (pair != null && pair.first != null && pair.second == 1) {
            applySubtitle(new File(pair.first));
        } else {
            applySubtitle(null);
        }
    }

    /**
     * Mirrors the controller's playing state on the wheel's centre icon without waiting for a
     * callback.
     */
    private void updatePlayIcon() {
        if (playerController != null) {
            if (playerController.isPlaying()) {
                wheelController.setDrawableCenter(R.drawable.ic_pause_white);
            } else {
                wheelController.setDrawableCenter(R.drawable.ic_play_white);
            }
            updateNowPlaying();
        }
    }

    private void applySubtitle(File file) {
        // Set before the null check, so the flag is raised even without a controller. Only
        // onLaunched, onPlaying or onBuffering clears it.
        waitingForPlayback = true;
        if (playerController != null) {
            playerController.setMediaPath(file == null ? null : file.getAbsolutePath());
            playerController.prepareSubtitles(file);

            // Posted rather than run at once, so the dialog opens on a later turn of the handler's
            // loop.
            handler.post(showLoadingRunnable);
        }
    }

    /**
     * Arms all three timers, but only when this call actually opens the dialog. A dialog that is
     * already showing keeps its existing timers.
     */
    Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAlive()) {
                return;
            }
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();

                // Hides Retry for 10 s, arms the 15 s load timeout and arms the 10 s playback
                // check.
                resetRetryButton();
                scheduleBufferingCheck();
                scheduleHideTimeout();
            }
        }
    };

    private void bindPlayer() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof ControlActivity) {
            playerController = ((ControlActivity) activity).getPlayBinder();
        }
        // Without a binder none of the listeners, loop sync or subtitle setup below happens, and
        // the screen shows no playback state.
        if (playerController != null) {
            playerController.addPlaybackListener(controlListener);
            // Called when an item ends. It shows the loading text and dialog and arms the 15 s
            // load timeout for whatever plays next.
            playbackEndListener = new PlayService.PlaybackEndListener() {
                @Override
                public void onFinish() {
                    if (isAlive()) {
                        setLoadingText(R.string.loading);
                        if (!loadingDialog.isShowing()) {
                            // Showing a dialog whose window is already gone throws. The exception
                            // is printed and ignored so the callback does not crash.
                            try {
                                if (!isAlive()) {
                                    return;
                                }
                                loadingDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        scheduleBufferingCheck();
                    }
                }
            };
            playerController.setPlaybackEndListener(playbackEndListener);

            // The controller's loop mode is read after the listeners are attached, and the
            // subtitle group is shown or hidden from the device's capabilities.
            syncLoopMode();
            updateRepeatIcon();
            updateSubtitleVisibility();

            MediaEntry currentMedia = playerController.getCurrentMedia();
            // Subtitles are disabled when there is no current item or its file path does not
            // exist.
            if (currentMedia == null || !MediaPaths.pathExists(currentMedia.getFilePath())) {
                subtitleButton.setEnabled(false);
                subtitleButton.setImageResource(R.drawable.ic_subtitle_disabled);
            }
        }
    }

    /**
     * Hides the subtitle button's whole parent group when the device supports neither SRT nor
     * WebVTT subtitles, and shows it otherwise.
     */
    private void updateSubtitleVisibility() {
        if (playerController != null && playerController.getDevice() != null) {
            ConnectableDevice device = playerController.getDevice();
            ViewParent parent = subtitleButton.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                if (!device.hasCapability("MediaPlayer.Subtitle.SRT")
                        && !device.hasCapability("MediaPlayer.Subtitle.WebVTT")) {
                    ((ViewGroup) parent).setVisibility(View.GONE);
                } else {
                    ((ViewGroup) parent).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Copies the controller's mode and points the index at it. If the mode is not in loopModes,
     * the index keeps its old value and updateRepeatIcon sets no icon.
     */
    private void syncLoopMode() {
        if (playerController != null) {
            this.loopMode = playerController.getLoopMode();
        } else {
            return;
        }
        for (int i = 0; i < loopModes.length; i++) {
            if (this.loopMode == loopModes[i]) {
                this.loopModeIndex = i;
                return;
            }
        }
    }

    /**
     * Looks up the views, wires the click, seek and wheel listeners, and builds the loading dialog
     * and the volume popup. Everything else uses these objects, so this runs first.
     */
    private void bindViews(View root) {
        coverView = (ImageView) root.findViewById(R.id.cover);
        progressSeekBar = (AppCompatSeekBar) root.findViewById(R.id.progress);
        timePlayedView = (TextView) root.findViewById(R.id.time_played);
        subtitleButton = (AppCompatImageView) root.findViewById(R.id.subtitle);
        timeTotalView = (TextView) root.findViewById(R.id.time_total);
        repeatModeButton = (AppCompatImageView) root.findViewById(R.id.repeat_mode);
        rewindButton = (AppCompatImageView) root.findViewById(R.id.rewind);
        forwardButton = (AppCompatImageView) root.findViewById(R.id.forward);
        wheelController = (WheelController) root.findViewById(R.id.wheel_controller);
        anchor = root.findViewById(R.id.anchor);

        subtitleButton.setOnClickListener(this);
        repeatModeButton.setOnClickListener(this);
        ImageView queue = (ImageView) root.findViewById(R.id.queue);
        queue.setOnClickListener(this);

        // The queue button's enabled state is decided once, from the queue's size when the view is
        // created.
        if (PlayQueue.getInstance().isEmpty()) {
            queue.setEnabled(false);
            queue.setImageResource(R.drawable.ic_icon_playlist_disabled);
        } else {
            queue.setEnabled(true);
            queue.setImageResource(R.drawable.ic_icon_playlist);
        }

        root.findViewById(R.id.stop).setOnClickListener(this);
        rewindButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        progressSeekBar.setOnSeekBarChangeListener(this);

        wheelClickListener = new WheelController.OnButtonClickListener() {
            @Override
            public void onButtonClick(WheelController.WheelButton button, WheelController controller) {
                // A 500 ms debounce on the same timestamp that rewind and forward use.
                if (System.currentTimeMillis() - lastClickTime > 500) {
                    lastClickTime = System.currentTimeMillis();
                    if (button == WheelController.WheelButton.TOP_BUTTON) {
                        // the hint shows unless the volume callback answers within 3 seconds
                        handler.removeCallbacks(volumeHintRunnable);
                        handler.postDelayed(volumeHintRunnable, 3000);
                        increaseVolume(new PlayerContract.ValueCallback<Float, Error>() {
                            @Override
                            public void onSuccess(Float value) {
                                showVolumeOverlay(value);
                            }

                            @Override
                            public void onError(Error e) {
                                if (isAlive()) {
                                    Toast.makeText(getActivity(), getString(R.string.volume_not_supported_hint), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else if (button == WheelController.WheelButton.LEFT_BUTTON) {
                        // A queue with 0 or 1 items has nothing to skip to, so only a toast is
                        // shown.
                        if (PlayQueue.getInstance().isEmpty() || PlayQueue.getInstance().size() == 1) {
                            Toast.makeText(getActivity(), getString(R.string.no_more), Toast.LENGTH_SHORT).show();
                        } else {
                            // Clearing bufferingChecked lets the next onBuffering schedule a new
                            // buffering check for the new item. Clearing loadingDismissedByTimeout
                            // stops a stale timeout state from reopening the loading dialog later.
                            bufferingChecked = false;
                            loadingDismissedByTimeout = false;
                            playPrevious();
                            if (loadingDialog != null && !loadingDialog.isShowing()) {
                                loadingDialog.show();
                            }
                        }
                    } else if (button == WheelController.WheelButton.RIGHT_BUTTON) {
                        if (PlayQueue.getInstance().isEmpty() || PlayQueue.getInstance().size() == 1) {
                            Toast.makeText(getActivity(), getString(R.string.no_more), Toast.LENGTH_SHORT).show();
                        } else {
                            // The flags are cleared for the next item here too, after the skip
                            // rather than before it as on the left button.
                            if (playerController != null) {
                                playerController.playNextItem();
                            }
                            if (loadingDialog != null && !loadingDialog.isShowing()) {
                                loadingDialog.show();
                            }
                            bufferingChecked = false;
                            loadingDismissedByTimeout = false;
                        }
                    } else if (button == WheelController.WheelButton.BOTTOM_BUTTON) {
                        handler.removeCallbacks(volumeHintRunnable);
                        handler.postDelayed(volumeHintRunnable, 3000);
                        decreaseVolume(new PlayerContract.ValueCallback<Float, Error>() {
                            @Override
                            public void onSuccess(Float value) {
                                showVolumeOverlay(value);
                            }

                            @Override
                            public void onError(Error e) {
                                if (isAlive()) {
                                    Toast.makeText(getActivity(), R.string.operation_not_supported, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else if (button == WheelController.WheelButton.CENTER_BUTTON) {
                        // The centre button toggles between pause and resume depending on whether
                        // the controller reports playing.
                        togglePlayPause();
                    }
                }
            }
        };
        wheelController.setOnWheelButtonClickListener(wheelClickListener);
        // Shows the unsupported-volume hint as a toast at the top of the screen. The volume
        // buttons post it for 3 s, and showVolumeOverlay cancels it when a volume value arrives in
        // time.
        volumeHintRunnable = new Runnable() {
            @Override
            public void run() {
                Toast toast = new Toast(getActivity());
                TextView view = new TextView(getActivity());
                view.setText(R.string.volume_not_supported_hint);
                toast.setView(view);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
        };

        // Custom body of the loading dialog: a label that setLoadingText changes, a looping
        // animation and a help button.
        View progressView = View.inflate(getActivity(), R.layout.progress_view, null);
        loadingLabel = (TextView) progressView.findViewById(R.id.progress_label);
        ImageView anime = (ImageView) progressView.findViewById(R.id.anime_view);
        Drawable drawable = anime.getDrawable();
        // An AnimationDrawable from a layout does not play by itself, so it is started here.
        if (drawable != null && drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
        progressView.findViewById(R.id.help_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.dismiss();
                startActivity(new Intent(getActivity(), WebActivity.class));
            }
        });
        // The positive button is Retry, which reloads through loadSubtitles. resetRetryButton
        // hides it and shows it again after 10 s.
        loadingDialog = new AlertDialog.Builder(getActivity()).setView(progressView).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (playerController != null) {
                    playerController.loadSubtitles();
                }
            }
        }).create();
        // Closing the dialog cancels a pending Retry reveal, so a later show always starts with
        // Retry hidden.
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(showRetryButtonRunnable);
            }
        });
        setLoadingText(R.string.loading);
        // Popup that shows the volume level and percentage, opened by showVolumeOverlay.
        View volumeView = LayoutInflater.from(getActivity()).inflate(R.layout.volume_notify_layout, null);
        volumeText = (TextView) volumeView.findViewById(R.id.volume);
        volumeProgress = (ProgressBar) volumeView.findViewById(R.id.volume_progress);
        volumePopup = new PopupWindow(getActivity(), null, R.style.popup_window_style);
        volumePopup.setContentView(volumeView);
    }

    /**
     * Skipped when the label has not been built yet.
     */
    private void setLoadingText(int id) {
        if (loadingLabel != null) {
            loadingLabel.setText(id);
        }
    }

    /**
     * Closes the volume popup 1 s after it was last posted, and does nothing once the fragment is
     * gone.
     */
    private Runnable hideVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAlive()) {
                return;
            }
            coverView.removeCallbacks(this);
            volumePopup.dismiss();
        }
    };

    /**
     * Turns the 0..1 volume into a whole percent by truncation, for example 0.356 becomes 35, and
     * cancels the pending unsupported-volume hint.
     */
    private void showVolumeOverlay(Float value) {
        if (!isAlive()) {
            return;
        }
        handler.removeCallbacks(volumeHintRunnable);
        int current = (int) (100 * value);
        volumeProgress.setProgress(current);
        volumeText.setText(current + "");

        if (volumePopup != null && !volumePopup.isShowing()) {
            View contentView = volumePopup.getContentView();
            // Measuring with 0 for both sides, which is UNSPECIFIED, gives the content's natural
            // width. The x offset is (screen width - popup width) / 2, for example (1080 - 400) /
            // 2 = 340.
            contentView.measure(0, 0);
            int offset = (DisplayUtils.screenWidth(getActivity()) - contentView.getMeasuredWidth()) / 2;
            volumePopup.showAsDropDown(anchor, offset, DisplayUtils.dpToPx(getActivity(), 8));
            // Each volume change restarts the 1 s hide delay, so the popup stays until 1 s after
            // the last change.
            anchor.postDelayed(hideVolumeRunnable, 1000);
        } else {
            anchor.removeCallbacks(hideVolumeRunnable);
            anchor.postDelayed(hideVolumeRunnable, 1000);
        }
    }

    /**
     * Dragging only moves the bar. The seek is sent in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Calls pauseTimer(false) when the drag starts. The released position is pushed back to
        // the timer in onStopTrackingTouch.
        if (playerController != null) {
            playerController.pauseTimer(false);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (playerController != null) {
            int duration = seekBar.getMax();
            int progress = seekBar.getProgress();
            // keep a seek to the very end a few seconds before the end
            if (duration - progress <= 1000) {
                progress = duration - 3000;
            }
            // The timer, the device and the bar all get the same adjusted value, so the bar does
            // not jump back when the next tick arrives.
            playerController.setTimerPosition((long) progress);
            playerController.seekAbsolute(progress);
            seekBar.setProgress(progress);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reports Cast_success as "yes" if onPlaying ever set the flag and "no" otherwise, with
        // model, service names and file extension joined by colons. It then puts -1 back for the
        // next session.
        int success = SharedPrefsProvider.get(MyApplication.getAppContext()).getInt("success", -1);

        if (playerController != null) {
            MediaEntry currItem = playerController.getCurrentMedia();
            // The extension of the current file, or "unknown" when there is no current item.
            String type = currItem != null ? MediaPaths.fileExtension(currItem.getFilePath()) : "unknown";
            ConnectableDevice device = playerController.getDevice();
            Analytics.logEvent("Cast_success", success == -1 ? "no" : "yes", Build.MODEL + ":" + (device == null ? "unknown" : device.getConnectedServiceNames()) + ":" + type);

            SharedPrefsProvider.get(MyApplication.getAppContext()).edit().putInt("success", -1).apply();
        }


        if (handler != null) {
            // Passing null removes every pending runnable and message on this handler. The
            // runnable fields are then set to null.
            handler.removeCallbacksAndMessages(null);
            playbackCheckRunnable = null;
            showRetryButtonRunnable = null;
            loadTimeoutRunnable = null;
            volumeHintRunnable = null;
            hideVolumeRunnable = null;
            showLoadingRunnable = null;
        }

        // The binder may outlive this fragment, so both listeners are detached from it here.
        if (playerController != null && controlListener != null) {
            playerController.removePlaybackListener(controlListener);
            playerController.setPlaybackEndListener((PlayService.PlaybackEndListener) null);
            controlListener = null;
            playbackEndListener = null;
        }

        if (progressSeekBar != null) {
            progressSeekBar.setOnSeekBarChangeListener(null);
        }

        if (wheelController != null) {
            wheelController.setOnWheelButtonClickListener(null);
            wheelClickListener = null;
        }

        if (queueDialog != null) {
            queueDialog.setListener(null);
            queueDialog = null;
        }

        bufferingTipsDialog = null;
        timeoutDialog = null;

        // Balances the register call in onCreate.
        QueueBus.getBus().unregister(this);
    }

    /**
     * Called by the binder through the ProgressListener that is attached only between onResume and
     * onPause.
     */
    @Override
    public void onProgress(long progress) {
        updateProgressView(progress);
    }

    private void updateProgressView(long progress) {
        progressSeekBar.setProgress((int) progress);
        timePlayedView.setText(TimeFormatter.format(progress));
    }

    /**
     * Nothing is done when the binder reports completion. Ending is handled by the onFinished and
     * playbackEndListener callbacks.
     */
    @Override
    public void onComplete() {

    }

    /**
     * Arms loadTimeoutRunnable for 15000 ms, removing any pending copy first, so each call
     * restarts the countdown from now.
     */
    private void scheduleBufferingCheck() {
        handler.removeCallbacks(loadTimeoutRunnable);
        handler.postDelayed(loadTimeoutRunnable, 15*1000);
    }

    /**
     * Arms playbackCheckRunnable for 10000 ms, restarting any pending countdown.
     */
    private void scheduleHideTimeout() {
        handler.removeCallbacks(playbackCheckRunnable);
        handler.postDelayed(playbackCheckRunnable, 10000);
    }

    /**
     * Builds a new prompt only when none is showing. Yes reloads, No closes the loading dialog and
     * shows buffering tips, and cancel reopens the loading dialog only if the timeout had closed
     * it. When timeout is true, each answer is also logged, Yes adds one to RateCastCount and No
     * resets it.
     */
    private void showTimeoutDialog(final boolean timeout) {
        if ((timeoutDialog == null || !timeoutDialog.isShowing())) {
            timeoutDialog = new AlertDialog.Builder(getActivity(), R.style.subtitle_chooser).
                    setMessage(R.string.buffering_tips).
                    setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (playerController != null) {
                                playerController.loadSubtitles();
                            }
                            loadingDismissedByTimeout = false;
                            dialog.dismiss();
                            if (timeout) {
                                if (Analytics.logEvent("Timeout/Yes")) {
                                    if (!Prefs.getBoolean("hasRated", false)) {
                                        int count = Prefs.getInt("RateCastCount", 0);
                                        Prefs.putInt("RateCastCount", ++count);
                                    }
                                }
                            }
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadingDismissedByTimeout = false;
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            showBufferingTipsDialog();
                            if (timeout) {
                                if (Analytics.logEvent("Timeout/No")) {
                                    if (!Prefs.getBoolean("hasRated", false)) {
                                        // A No answer sets the counter to 0, for example 4 becomes
                                        // 0, as long as the user has not rated and the log call
                                        // returned true.
                                        Prefs.putInt("RateCastCount", 0);
                                    }
                                }
                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (timeout) Analytics.logEvent("Timeout/Cancel");

                            // Cancelling after the timeout closed the loading dialog puts it back,
                            // so the user keeps waiting on the same load.
                            if (loadingDismissedByTimeout) {
                                if (loadingDialog != null && !loadingDialog.isShowing()) {
                                    loadingDialog.show();
                                }
                                loadingDismissedByTimeout = false;
                            }
                        }
                    }).show();
        }
    }

    /**
     * Shown after a No answer, and at most one copy at a time. Help opens WebActivity, and
     * Feedback sends the device's service names, the "playing_page" source and the current file's
     * extension.
     */
    private void showBufferingTipsDialog() {
        if (bufferingTipsDialog != null && bufferingTipsDialog.isShowing()) {
            return;
        }
        bufferingTipsDialog = new AlertDialog.Builder(getActivity(), R.style.subtitle_chooser).
                setView(View.inflate(getActivity(), R.layout.buffering_long_tips, null)).
                setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(getActivity(), WebActivity.class));
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNeutralButton(R.string.feedback, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String type = playerController.getCurrentMedia() != null ? MediaPaths.fileExtension(playerController.getCurrentMedia().getFilePath()) : "unknown";
                        FeedbackDialogs.showChoiceFeedback(getActivity(), playerController.getDevice() == null ? "unknown" : playerController.getDevice().getConnectedServiceNames(), "playing_page", type);
                    }
                }).show();
    }

    /**
     * getButton needs a dialog that has been shown. Its only caller runs right after
     * loadingDialog.show(), so the button exists here.
     */
    private void resetRetryButton() {
        loadingDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        handler.removeCallbacks(showRetryButtonRunnable);
        handler.postDelayed(showRetryButtonRunnable, 10*1000);
    }
}

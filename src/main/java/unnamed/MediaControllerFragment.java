/*
 * Shows a small pane for the media passed to setMedia: its name, a cover image and the name of the
 * device being cast to. setMedia must run before the view is created, because onViewCreated reads
 * the media once and hides the pane when it is null. The pane registers a listener on the play
 * service binder from MainActivity and removes it in onDestroyView. Of the listener's callbacks
 * only onStopped acts, hiding the pane. A tap opens ControlActivity with the media's type.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.torsavia.cast.xcast.ControlActivity;
import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract;

import java.io.File;

/**
 * The now-playing pane of MainActivity: the media on the TV and the device; a tap opens the
 * player as the notification does. It goes when the cast stops.
 */
public class MediaControllerFragment extends BaseFragment implements View.OnClickListener {
    private MediaEntry media;
    private PlayService.PlayerBinder binder;

    private PlayerContract.PlayerControlListener controlListener = new PlayerContract.PlayerControlListener() {
        @Override
        public void onStopped() {
            // getView is null once the view is gone, so a stop reported then changes nothing.
            if (getView() != null) {
                getView().setVisibility(View.GONE);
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

    public void setMedia(MediaEntry media) {
        this.media = media;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.media_controller, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (media == null) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.title)).setText(media.getFileName() != null ? media.getFileName() : media.getFilePath());
        boolean audio = MediaLibrary.isAudioItem(media);
        // Audio covers load from the album art URI, while images and videos load from the file
        // itself, each with a placeholder for its type.
        ImageLoader.with(this).load(audio ? Uri.parse(MediaLibrary.getAlbumArtUri(media.getMediaId())) : Uri.fromFile(new File(media.getFilePath())))
                .placeholder(audio ? R.drawable.icon_audio : MediaLibrary.isImageItem(media) ? R.drawable.icon_photo : R.drawable.icon_video)
                .centerCrop().into((ImageView) view.findViewById(R.id.cover));
        // The binder is kept in a field so that onDestroyView removes the listener from the same
        // binder it was added to.
        binder = ((MainActivity) getActivity()).getPlayService();
        ConnectableDevice device = binder == null ? null : binder.getDevice();
        if (device != null) {
            ((TextView) view.findViewById(R.id.subtitle)).setText(getString(R.string.casting_to, device.getFriendlyName()));
        }
        if (binder != null) {
            binder.addPlaybackListener(controlListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (binder != null) {
            binder.removePlaybackListener(controlListener);
        }
    }

    @Override
    public void onClick(View v) {
        // The click listener is set only when media is non-null, so media is present here. Codes
        // are 1 for audio, 2 for image and 0 for anything else, matching the "playing_type" values
        // sent elsewhere.
        int type = MediaLibrary.isAudioItem(media) ? 1 : MediaLibrary.isImageItem(media) ? 2 : 0;
        startActivity(new Intent(getActivity(), ControlActivity.class).putExtra("key_refresh", 1).putExtra("playing_type", type));
    }
}

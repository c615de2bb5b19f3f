/*
 * Gates the app on the external-storage write permission. While the first check runs, the view
 * stays hidden. If the permission is held, the fragment swaps in the video folder screen or
 * finishes the activity. Otherwise it requests the permission automatically once, then shows an
 * allow button, which becomes an open-settings button once the system stops offering the dialog.
 * The flags firstCheck, canRequest and granted carry this sequence across onResume and the
 * permission callback.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.R;

public class PermissionFragment extends BaseFragment implements View.OnClickListener {
    private TextView descView;
    private TextView buttonView;
    private ImageView iconView;
    private View rootView;

    /**
     * Stays true until the first updateUi call, so the view is hidden during the initial check and
     * settings mode is never chosen on that pass.
     */
    private boolean firstCheck;
    private boolean openSettings;
    /**
     * Allows exactly one automatic request, from the first updateUi call. After that, only a
     * button tap requests the permission again.
     */
    private boolean canRequest;
    /**
     * Once set, later resumes and permission results return early, so navigation happens only
     * once.
     */
    private boolean granted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        canRequest = true;
        firstCheck = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permission, container, false);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setSubtitle(null);
        actionBar.setTitle(com.fentalix.sdk.R.string.app_name);
        setHasOptionsMenu(true);

        descView = (TextView) view.findViewById(R.id.permission_desc);
        buttonView = (TextView) view.findViewById(R.id.permission_button);
        iconView = (ImageView) view.findViewById(R.id.permission_icon);
        buttonView.setOnClickListener(this);

        // If the permission is already held, the screen is replaced without ever being shown.
        // Otherwise updateUi reveals it, from its second call on.
        if (firstCheck) {
            view.setVisibility(View.GONE);
        }

        rootView = view;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (granted) {
            return;
        }

        if (PermissionUtils.hasPermission(MyApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openMainOrFinish();
        } else {
            updateUi();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (granted) {
            return;
        }

        // Cleared before updateUi runs, so a denied result cannot immediately trigger another
        // automatic request.
        canRequest = false;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 2 is the request code that both requestPermissions calls in this fragment use.
        if (requestCode == 2) {
            if (PermissionUtils.allGranted(grantResults)) {
                openMainOrFinish();
            } else {
                updateUi();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void updateUi() {
        // Once the system stops showing the dialog, the user has to grant it from the app settings
        openSettings = !firstCheck && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (openSettings) {
            descView.setVisibility(View.VISIBLE);
            iconView.setImageResource(R.drawable.permission_header);
            buttonView.setText(R.string.open_setting);
        } else {
            descView.setVisibility(View.GONE);
            iconView.setImageResource(R.drawable.permission_icon);
            buttonView.setText(R.string.allow);

            if (canRequest) {
                requestPermissions(PermissionUtils.PERMISSIONS, 2);
            }
        }
        // This cannot happen on the first update, which runs while firstCheck is still true. It
        // happens from the second update on, for example after the first dialog is denied.
        if (!firstCheck && rootView.getVisibility() != View.VISIBLE) {
            rootView.setVisibility(View.VISIBLE);
        }
        canRequest = false;
        firstCheck = false;
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * granted is set before navigating, so a later onResume or permission result cannot navigate a
     * second time.
     */
    private void openMainOrFinish() {
        granted = true;
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).replaceFragment(new VideoFolderFragment(), false);
        } else if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (!isAlive()) {
            return;
        }
        switch (v.getId()) {
            case R.id.permission_button:
                // openSettings holds the mode chosen by the last updateUi call, so the button's
                // action matches its text.
                if (openSettings) {
                    openAppSettings();
                } else {
                    requestPermissions(PermissionUtils.PERMISSIONS, 2);
                }
                break;
        }
    }
}

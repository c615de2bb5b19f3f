/*
 * A full-screen activity that shows the funny ad held by HomeAdLoader inside a container, or
 * finishes at once when there is none. The "blackStyle" intent extra is passed to the ad's show
 * call, and it also darkens the overlay and swaps the close icon. Fullscreen mode is reapplied on
 * every resume. Destroying the activity closes the ad and asks HomeAdLoader to load again, and
 * Back finishes the screen only when the ad's close call returns true.
 */
package com.torsavia.cast.xcast.ad;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torsavia.cast.xcast.R;

public class FunnyAdActivity extends AppCompatActivity {
    private FunnyAd funnyAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideSystemUi();
        setContentView(R.layout.funny_ad_activity);

        // A missing intent or extra means the normal style.
        boolean blackStyle = getIntent() != null && getIntent().getBooleanExtra("blackStyle", false);

        funnyAd = HomeAdLoader.getInstance().getFunnyAd();
        if (funnyAd == null) {
            finish();
            return;
        }

        FrameLayout adContainer = (FrameLayout) findViewById(R.id.funny_ad_container);
        funnyAd.show(this, adContainer, blackStyle);

        applyBlackStyle(blackStyle);
    }

    private void applyBlackStyle(boolean blackStyle) {
        View effects = findViewById(R.id.effects_view);
        if (blackStyle) {
            if (effects != null) {
                // The colour is black with alpha 0xd8 (216 of 255), about 85% opaque.
                effects.setBackgroundColor(0xd8000000);
            }
            View closeBtn = findViewById(R.id.close_button);
            if (closeBtn instanceof ImageView) {
                ((ImageView) closeBtn).setImageResource(R.drawable.close);
            }
        }
    }

    private void hideSystemUi() {
        // Below API 16 the window fullscreen flag is used, because SYSTEM_UI_FLAG_FULLSCREEN
        // exists only from API 16.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (funnyAd != null) {
            funnyAd.close();
        }
        HomeAdLoader.getInstance().load();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When close returns false, the Back key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && funnyAd != null && funnyAd.close()) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

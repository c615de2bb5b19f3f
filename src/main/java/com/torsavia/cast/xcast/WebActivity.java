/*
 * onCreate reads the "content" extra once, then sets the toolbar as the action bar with an up
 * arrow, picks the title and loads the matching local page into the WebView. Any extra other than
 * exactly "Policy", or none, shows help.
 */
package com.torsavia.cast.xcast;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Help and FAQ, or the privacy policy when started with extra content="Policy". Both pages ship
 * with the app in its assets.
 */
public class WebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        boolean policy = "Policy".equals(getIntent().getStringExtra("content"));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(policy ? R.string.privacy_policy : R.string.help);
        ((WebView) findViewById(R.id.web_view)).loadUrl(policy ? "file:///android_asset/policy.html" : "file:///android_asset/faq.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

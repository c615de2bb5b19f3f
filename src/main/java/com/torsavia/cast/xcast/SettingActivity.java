/*
 * Shows the app version and the current language, and opens help, policy, feedback and a language
 * picker. The language list puts an Auto entry for the system language at index 0, followed by
 * Languages.languageNames, so a stored language index is shifted up by one when shown and down by
 * one when saved. Picking a different language updates the app locale and restarts the activity so
 * its text reloads.
 */
package com.torsavia.cast.xcast;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.FeedbackDialogs;
import unnamed.Languages;
import unnamed.SharedPrefsProvider;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private TextView languageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setupToolbar();
        initViews();
    }

    private void initViews() {
        findViewById(R.id.language).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);
        findViewById(R.id.feedback).setOnClickListener(this);
        findViewById(R.id.policy).setOnClickListener(this);

        TextView versionText = (TextView) findViewById(R.id.version);
        String version = getString(R.string.version, AppUtils.getVersionName(MyApplication.getAppContext()));
        versionText.setText(version);

        languageText = (TextView) findViewById(R.id.language_tv_desc);
        // Stored index plus one maps onto the list: stored -1 shows Auto at 0, and stored 2 shows
        // languageNames[2] at position 3. Any index outside the list falls back to Auto.
        int languageIndex = SharedPrefsProvider.getStoredInt(this) + 1;
        ArrayList<String> languageList = buildLanguageList();
        if (languageIndex < 0 || languageIndex >= languageList.size()) {
            languageIndex = 0;
        }
        languageText.setText(languageList.get(languageIndex));

    }

    private ArrayList<String> buildLanguageList() {
        ArrayList<String> languageList = new ArrayList<>(Languages.languageNames.length + 1);
        // Resources.getSystem() gives the device locale rather than the app's chosen one, named in
        // its own language, so a French device yields the auto label followed by "(français)".
        String languageAuto = String.format(Locale.ENGLISH, "%s (%s)", getString(R.string.auto),
                Resources.getSystem().getConfiguration().locale.getDisplayLanguage(Resources.getSystem().getConfiguration().locale));
        languageList.add(languageAuto);
        languageList.addAll(Arrays.asList(Languages.languageNames));
        return languageList;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.setting);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; true is returned for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.feedback:
                FeedbackDialogs.showPageFeedbackDialog(this, "setting_page");
                break;
            case R.id.language:
                showLanguageDialog();
                break;
            case R.id.help:
                // Help opens WebActivity without extras, while policy passes content set to
                // Policy.
                Intent http = new Intent(this, WebActivity.class);
                startActivity(http);
                break;
            case R.id.policy:
                Intent intent = new Intent();
                intent.setClass(this, WebActivity.class);
                intent.putExtra("content", "Policy");
                startActivity(intent);
                break;
        }
    }

    private void showLanguageDialog() {
        final int selected = SharedPrefsProvider.getStoredInt(this) + 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ArrayList<String> languageList = buildLanguageList();
        builder.setTitle(R.string.change_language_title)
                .setSingleChoiceItems(languageList.toArray(new String[languageList.size()]), selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Choosing the already selected row only closes the dialog.
                        if (selected == which) {
                            return;
                        }
                        // Saves which minus one, so choosing Auto stores -1. After the locale
                        // update, the activity finishes and starts a new copy of itself so its
                        // strings are read again in the new language.
                        SharedPrefsProvider.setLanguageIndex(SettingActivity.this, which -1);
                        MyApplication.getInstance().updateLocale(MyApplication.getAppContext());
                        SettingActivity.this.finish();
                        Intent intent = new Intent(SettingActivity.this, SettingActivity.this.getClass());
                        startActivity(intent);
                    }
                })
                .show();
    }
}

/*
 * Base for the app's activities that passes the incoming context's resources, and later every
 * result of getResources, to MyApplication.applyLocale with the application's current locale. The
 * first call runs before super.attachBaseContext, so the base context is attached only after that
 * step.
 */
package com.torsavia.cast.xcast;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void attachBaseContext(Context newBase) {
    MyApplication.applyLocale(newBase.getResources(), MyApplication.getInstance().getLocale());
    super.attachBaseContext(newBase);
  }

  @Override
  public Resources getResources() {
    Resources resources = super.getResources();
    MyApplication.applyLocale(resources, MyApplication.getInstance().getLocale());
    return resources;
  }

}

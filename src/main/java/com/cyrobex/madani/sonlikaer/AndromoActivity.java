package com.cyrobex.madani.sonlikaer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: sets the subclass's content view, makes its toolbar the action bar
 * (with an Up arrow when a parent is reachable), and tells the subclass the toolbar colours once
 * its views are inflated.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Whether onToolbarSwatchReady has been called.
   */
  private boolean swatchReported;

  /**
   * Answers questions about an activity's manifest setup.
   */
  public static class ActivityHelper {
    /**
     * True when the name of the activity's theme (or the application theme it falls back to)
     * contains the word, ignoring case.
     */
    public boolean supportsTheme(Activity activity, String word) {
      int theme;
      try {
        theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
      } catch (PackageManager.NameNotFoundException e) {
        return false;
      }
      if (theme == 0) {
        return false;
      }
      String name = activity.getResources().getResourceEntryName(theme);
      return name.toLowerCase(Locale.US).contains(word.toLowerCase(Locale.US));
    }
  }

  /**
   * Class names, relative to the package, of the activities above this one; Up goes to the first.
   */
  public abstract String[] getParentClassNamesArray();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract String getActivityTitleForAnalytics();

  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Whether the toolbar shows the Up arrow.
   */
  protected boolean isParentReachable() {
    return false;
  }

  /**
   * Whether the layout's R.id.toolbar becomes the action bar.
   */
  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Sets the layout of the screen; called first thing in onCreate.
   */
  protected abstract void setContentView();

  /**
   * Called from the first onStart with the toolbar's background colour and a text colour readable
   * on it.
   */
  protected void onToolbarSwatchReady(int toolbarSwatch, int titleTextColor) {
  }

  /**
   * Called once the screen has been laid out after each resume; the place to load an ad.
   */
  public void onDelayedAdLoad() {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
          actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
      }
    }
  }

  /**
   * The first start tells the subclass the toolbar colours: its onCreate has inflated its views by
   * then, and nothing it binds in its own onStart has answered yet, so the state it shows once a
   * service connects is not painted over with the plain colours (a host may connect before
   * onPostCreate).
   */
  @Override
  protected void onStart() {
    super.onStart();
    if (!swatchReported && isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
      swatchReported = true;
      int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
      onToolbarSwatchReady(toolbarColor, ThemeUtils.contrastColor(toolbarColor));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        onDelayedAdLoad();
      }
    });
  }

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(resId);
    }
  }

  /**
   * Called by a subclass after inflating its own items. The base adds no items of its own, so
   * addBaseItems changes nothing; returns true so the menu is shown.
   */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      navigateUp();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Brings the parent activity back to the front when it is another activity, then finishes.
   */
  private void navigateUp() {
    String[] parents = getParentClassNamesArray();
    if (parents != null && parents.length > 0) {
      String parent = getPackageName() + "." + parents[0];
      if (!parent.equals(getClass().getName())) {
        Intent intent = new Intent();
        intent.setClassName(this, parent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
    }
    finish();
  }
}

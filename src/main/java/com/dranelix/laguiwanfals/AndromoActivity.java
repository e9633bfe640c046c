/*
 * Serves as the common base of the app's screens. onCreate asks the subclass for its layout
 * through the abstract setContentView(), then installs the layout's toolbar as the support action
 * bar. Only afterwards does it check for a parent and show the up arrow, because
 * getSupportActionBar returns the toolbar only once setSupportActionBar has run. Subclasses answer
 * the abstract questions about toolbar, parent and analytics, and a tap on the up arrow finishes
 * the screen.
 */
package com.dranelix.laguiwanfals;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. It sets the content through the setContentView() hook, makes the
 * layout's toolbar the action bar when the screen enables one, and shows the up arrow when a
 * parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Tells whether a screen has a parent to go up to: another class named in its parent class
   * list.
   */
  public static class ParentActivityHelper {
    /**
     * Reachable as soon as any name in the list differs from this screen's simple class name: for
     * a screen named Main, the list {Main, Home} gives true, while {Main} or an empty list gives
     * false.
     */
    public boolean isParentReachable(AndromoActivity activity, String style) {
      String ownName = activity.getClass().getSimpleName();
      for (String className : activity.getParentClassNamesArray()) {
        if (!ownName.equals(className)) {
          return true;
        }
      }
      return false;
    }
  }

  protected abstract boolean isParentReachable();

  public abstract String[] getParentClassNamesArray();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean isDetailActivity();

  protected abstract boolean getHandleCustomWindowColor();

  /**
   * Sets the screen's layout; it must hold a Toolbar with the id toolbar when isToolbarEnabled.
   */
  protected abstract void setContentView();

  /**
   * Called with the toolbar's text color and the controls' background color once they are known.
   */
  protected abstract void onToolbarSwatchReady(int textColor, int controlBackColor);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = findViewById(R.id.toolbar);
      // A layout without that id yields null here, and the screen keeps whatever action bar its
      // theme gives, possibly none.
      if (toolbar != null) {
        setSupportActionBar(toolbar);
      }
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null && isParentReachable()) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  protected void setToolbarTitle(int titleResId) {
    setTitle(titleResId);
  }

  /**
   * Ends a screen's own menu set-up; the menu is shown.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Called when ads may load after the screen has shown.
   */
  public void onDelayedAdLoad() {
  }
}

/*
 * Activity base that manages an indexed set of navigation drawers, which subclasses expose through
 * getDrawerLayout, getDrawerView and getDrawerToggle, with drainPendingResults giving the count.
 * Each loop walks indices from zero up to that count and skips slots whose getters return null;
 * with the defaults the count is zero, so the loops do nothing. The back key closes the first open
 * drawer, toggles get first say on menu items and configuration changes, and the options menu is
 * hidden while a drawer is open. The last hidden serial-entry dialog is kept so that a result for
 * request 5566 can be passed to it.
 */
package com.torvibex;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.dialogs.EnterSerialDialog;

public class NavDrawerActivity extends ActionBarActivity {

  private EnterSerialDialog resultDialog;

  /**
   * Called from onPostCreate, after state is restored, so each toggle icon matches whether its
   * drawer is open.
   */
  protected void syncDrawerToggles() {
    for (int drawerIndex = 0, drawerCount = this.drainPendingResults();
         drawerIndex < drawerCount; drawerIndex++) {
      final android.support.v7.app.ActionBarDrawerToggle toggle = getDrawerToggle(drawerIndex);

      if (toggle != null) {
        toggle.syncState();
      }
    }
  }

  /**
   * The loop breaks at the first open drawer, leaving the index below the count. Example: with
   * count 1 and drawer 0 open it breaks at 0 and returns true; if that drawer is closed the index
   * ends at 1 and it returns false.
   */
  public boolean isAnyDrawerOpen() {
    int drawerIndex = 0;
    final int drawerCount = drainPendingResults();

    for (; drawerIndex < drawerCount; drawerIndex++) {
      final DrawerLayout drawerLayout = this.getDrawerLayout(drawerIndex);
      final View drawerView = this.getDrawerView(drawerIndex);

      if (drawerLayout != null && drawerView != null && drawerLayout.isDrawerOpen(drawerView)) {
        break;
      }
    }

    return drawerIndex < drawerCount;
  }

  protected void onDrawerStateChanged() {};

  /**
   * Callers must pass an EnterSerialDialog, because the cast throws ClassCastException otherwise;
   * the stored dialog receives a later 5566 result.
   */
  @Override
  public void onDialogHidden(final Dialog dialog) {
    resultDialog = (EnterSerialDialog) dialog;
  }

  /**
   * Returns true only when the back key was pressed and a drawer was open, and it closes only the
   * first open drawer per press.
   */
  protected boolean handleBackKey(int keyCode, final KeyEvent event) {
    boolean handled = false;

    if (keyCode == KeyEvent.KEYCODE_BACK) {
      for (int drawerIndex = 0, drawerCount = this.drainPendingResults();
           drawerIndex < drawerCount; drawerIndex++) {
        final DrawerLayout drawerLayout = this.getDrawerLayout(drawerIndex);
        final View drawerView = this.getDrawerView(drawerIndex);

        if (drawerLayout != null && drawerView != null && drawerLayout.isDrawerOpen(drawerView)) {
          drawerLayout.closeDrawer(drawerView);
          handled = true;
          break;
        }

      }
    }

    return handled;
  }

  protected boolean handleMenuItem(final MenuItem item) {
    return false;
  }

  /**
   * Hook for the remaining key handling; by default it goes to the superclass and bypasses the
   * back handling in onKeyDown.
   */
  protected boolean dispatchKeyDown(final int keyCode, final KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  protected DrawerLayout getDrawerLayout(int index) {
    return null;
  }

  protected View getDrawerView(int index) {
    return null;
  }

  protected android.support.v7.app.ActionBarDrawerToggle getDrawerToggle(int index) {
    return null;
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode,
                                  final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case 5566: {
        // Requires both a successful result and a stored dialog; the serial is read from the
        // result_key extra.
        if (resultCode == RESULT_OK && resultDialog != null) {
          final Bundle bundle = data.getExtras();
          resultDialog.registerSerial(bundle.getString("result_key"));
        }
      }
        break;
    }
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    // The action bar background is set again before the superclass handles the change.
    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_background));
    super.onConfigurationChanged(newConfig);

    // forward this event to the drawer toggles
    for (int drawerIndex = 0, drawerCount = this.drainPendingResults();
         drawerIndex < drawerCount; drawerIndex++) {
      final android.support.v7.app.ActionBarDrawerToggle toggle = getDrawerToggle(drawerIndex);

      if (toggle != null) {
        toggle.onConfigurationChanged(newConfig);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Returning false hides the menu while the activity is finishing or any drawer is open.
    return super.onCreateOptionsMenu(menu)
      && !isFinishing() && !isAnyDrawerOpen();
  }

  public void onDrawerClosed(final View drawerView) {
    this.onDrawerStateChanged();
  }

  /**
   * Closes every drawer of each layout whose drawer view differs from the one just opened, then
   * reports the state change.
   */
  public void onDrawerOpened(final View drawerView) {
    // close other opened drawers, if any
    for (int drawerIndex = 0, drawerCount = this.drainPendingResults();
         drawerIndex < drawerCount; drawerIndex++) {
      final View otherDrawerView = this.getDrawerView(drawerIndex);
      final DrawerLayout drawerLayout = this.getDrawerLayout(drawerIndex);

      if (otherDrawerView != null && otherDrawerView != drawerView
        && drawerLayout != null) {
        drawerLayout.closeDrawers();
      }
    }

    this.onDrawerStateChanged();
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // Back handling runs first; if no drawer was closed, the key goes to dispatchKeyDown.
    return handleBackKey(keyCode, event) || dispatchKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = true;

    // A toggle that consumes the item ends handling with true before the subclass or superclass
    // sees it.
    for (int drawerIndex = 0, drawerCount = this.drainPendingResults();
         drawerIndex < drawerCount; drawerIndex++) {
      final android.support.v7.app.ActionBarDrawerToggle toggle = getDrawerToggle(drawerIndex);

      if (toggle != null && toggle.onOptionsItemSelected(item)) {
        return handled;
      }
    }

    // When handleMenuItem returns true, handled stays true and the superclass is not called.
    if (!handleMenuItem(item)) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    this.syncDrawerToggles();
  }

  /**
   * The default of zero means the activity has no drawers.
   */
  public int drainPendingResults() {
    return 0;
  }
}

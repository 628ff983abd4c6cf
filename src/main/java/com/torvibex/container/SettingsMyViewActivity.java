/*
 * Hosts the My View settings screen and owns the content URI that carries My View change notices.
 * registerObserver subscribes a ContentObserver to that URI, and notifyMyViewChanged, called from
 * SettingsMyViewFragment.onPause, notifies the observers. The activity inflates its layout, sets
 * the action bar icon and subtitle, and closes when Up is pressed.
 */
package com.torvibex.container;

import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class SettingsMyViewActivity extends ActionBarActivity {

    /**
     * Built from the application's package name. Observers are registered without descendants, so
     * only this exact URI reaches them.
     */
    private static final Uri MY_VIEW_URI =
            Uri.parse("content://" + LaunchApplication.getInstance().getPackageName() + "/settings/my_view");

    public static void registerObserver(ContentObserver myViewObserver) {
        LaunchApplication.getInstance().getContentResolver()
            .registerContentObserver(MY_VIEW_URI, false, myViewObserver);
    }

    static void notifyMyViewChanged() {
        LaunchApplication.getInstance().getContentResolver()
            .notifyChange(MY_VIEW_URI, null);
    }


     /**
     * Invoked by the system when a device configuration change occurs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the same spacer weight as onCreate, so the centred layout follows the new
        // configuration.
        DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View settingsFrgm = getLayoutInflater().inflate(R.layout.msettings_myview_activity, null);
        setContentView(settingsFrgm);
        DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        BrandSpecs.getInstance().getCatalogIntent(this);

        getSupportActionBar().setIcon(DrawerMenuItem.SETTINGS.getIcon());
        getSupportActionBar().setSubtitle(ResourceUtils.getStringByName("settings_myview_title"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up simply finishes, returning to whichever screen started this one.
            case android.R.id.home:
                result = true;
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}

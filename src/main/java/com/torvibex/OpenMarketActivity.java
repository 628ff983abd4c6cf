/*
 * Shows a screen that offers to open this app's store page or to exit, and on creation cancels all
 * download tasks and stops the download service. Both buttons finish the activity. Once it is
 * finishing, onPause finishes every other tracked activity and then kills the app process.
 * Choosing the store records an event before the page opens.
 */
package com.torvibex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.component.http_downloader.DownloadService;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.util.AppUtils;
import com.torvibex.dictionary.LaunchApplication;

import java.lang.ref.WeakReference;

public class OpenMarketActivity extends ActionBarActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pirate_activity);

        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                OpenMarketActivity.this.finish();
            }
        });

         findViewById(R.id.open_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //Save statistics
                LaunchApplication.getInstance().getEngine().trackEvent("VERIFY_PACKAGE", "GO_TO_MARKET");
                //Open market
                final String packageName = getPackageName();
                AppUtils.openStorePage(OpenMarketActivity.this, packageName);
                OpenMarketActivity.this.finish();
            }
        });

        // Hides the logo and home icon in the action bar.
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // immediately stop all downloads
        BaseDownloadManager.getInstance().cancelAllTasks();
        stopService(new Intent(this, DownloadService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
      // Because of this check, an ordinary pause, such as another app coming to the front, leaves
      // everything running.
      if (isFinishing()) {
            // close all activities below this one
        onTranslationResult(new ActionBarActivity.ActivityFilter() {
          @Override
          public boolean accept(final int i, final WeakReference<Activity> weakReference) {
            final Activity activity = ActionBarActivity.unwrapActivity(weakReference);
            if (activity != null && activity != OpenMarketActivity.this) {
              activity.finish();
              Log.d("LVL", "finishing activity: " + activity.getLocalClassName());
            }

            return true;
          }
        });

            // Runs after the other activities have been asked to finish, and ends the whole app
            // process, this activity included.
            Process.killProcess(Process.myPid());
        }
    }
}

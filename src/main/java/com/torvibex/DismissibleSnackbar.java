/*
 * Shows a message as a snackbar inside a transparent, full-screen activity, so it appears over
 * whatever is on screen. show attaches the callback and launches the activity through the base
 * class. onCreate builds a root frame, creates the snackbar with the message and duration the base
 * class read, and posts its display. Dismissal for any reason closes the activity, and only event
 * 1 forwards to the click callback.
 */
package com.torvibex;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.evrivo.branding.BrandSpecs;
import com.evrivo.widget.Snackbar;

import java.io.Serializable;

public class DismissibleSnackbar extends DismissibleActivityBase {
  /**
   * toastId must come from registerToast, or setClickListener throws. The action extra is added
   * only for a non-empty label, and that extra decides whether an action button appears.
   */
  public static void show(final Context context, final int toastId,
      final String message, final String actionLabel,
      final Serializable extraContext, final ToastClickCallback callback) {
    final Intent intent = new Intent(context, DismissibleSnackbar.class);

    if (!TextUtils.isEmpty(actionLabel)) {
      intent.putExtra("EXTRA_ACTION", actionLabel);
    }

    DismissibleActivityBase.setClickListener(toastId, callback);
    DismissibleActivityBase.launchToast(context, intent, toastId, message,
        extraContext);
  }

  private Snackbar snackbar;

  public DismissibleSnackbar() {
    super();
  }

  /**
   * Overrides the base behaviour, so tapping the action neither finishes the activity nor calls
   * the callback directly; the snackbar's own dismissal drives both.
   */
  @Override
  public void onClick(final View v) {
    this.snackbar = null;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Skipped when the base onCreate found no entry, because it has already restarted the app and
    // called finish.
    if (toasts.containsKey(toastId)) {
      final Intent intent = getIntent();
      final View root = new FrameLayout(this);

      root.setLayoutParams(new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT));
      root.setBackgroundResource(android.R.color.transparent);
      // A tap outside the snackbar dismisses it, and that dismissal then finishes the activity.
      root.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
          if (DismissibleSnackbar.this.snackbar != null) {
            DismissibleSnackbar.this.snackbar.dismiss();
          }
        }
      });

      setContentView(root);

      snackbar = Snackbar.make(root, message, duration)
          .setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(final Snackbar bar, final int event) {
              super.onDismissed(bar, event);

              // Cleared first so a later tap on root does not dismiss a snackbar that is already
              // gone.
              DismissibleSnackbar.this.snackbar = null;
              // finishAndRemoveTask exists from API 21 and also removes the separate task the base
              // class launched into.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DismissibleSnackbar.this.finishAndRemoveTask();

              } else {
                DismissibleSnackbar.this.finish();
              }

              // Only event value 1 reaches the click callback; any other dismissal just closes the
              // activity.
              if (event == 1) {
                final ToastClickCallback callback = DismissibleSnackbar.this
                    .getClickListener();
                if (callback != null) {
                  callback.onToastClicked(DismissibleSnackbar.this.toastId,
                      DismissibleSnackbar.this.extraContext);
                }
              }
            }
          });

      // Passing this as the action listener routes action taps to the onClick override above.
      if (intent.hasExtra("EXTRA_ACTION")) {
        snackbar.setActionTextColor(BrandSpecs.getInstance().getSnackbarActionColor(
            getResources())).setAction(intent.getStringExtra("EXTRA_ACTION"), this);
      }

      // show the snackbar once the root view is attached
      root.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              DismissibleSnackbar.this.snackbar.show();
            }
          }, 100);
    }
  }
}

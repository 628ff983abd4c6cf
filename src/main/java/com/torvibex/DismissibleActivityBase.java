/*
 * Implements toast-like messages as short-lived activities that a caller launches through an
 * intent and can react to when they are tapped. A caller first gets an id from registerToast and
 * attaches a callback with setClickListener. launchToast then finishes every live instance in the
 * static instances list before starting the new activity. Each constructed instance adds itself to
 * that list, and onCreate reads the id, message, optional context and duration back from the
 * intent extras. The static toasts map is shared by all instances and guarded by synchronizing on
 * it; each entry holds its callback weakly and counts duration extensions.
 */
package com.torvibex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.langenscheidt.german.phrasebooks.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DismissibleActivityBase extends Activity implements View.OnClickListener {
  public interface ToastClickCallback {
    public void onToastClicked(int toastId, Serializable context);
  }

  /**
   * Per-id state: listener stays null until setClickListener runs, and clickCount rises by one on
   * each shouldExtendDuration call for that id.
   */
  static class ToastEntry {
    WeakReference<ToastClickCallback> listener = null;
    int clickCount = 0;
  }

  /**
   * Running it starts the disappear animation on the toast frame, and the end of that animation
   * hides the frame and finishes the toast. The toast is held weakly so a pending run does not
   * keep a finished activity alive; if it has been collected, both callbacks do nothing.
   */
  static class ToastAnimator implements Animation.AnimationListener, Runnable {
    WeakReference<ClickableToast> toastRef;

    public ToastAnimator(final ClickableToast toast) {
      toastRef = new WeakReference<ClickableToast>(toast);
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
      final ClickableToast toast = toastRef.get();

      if (toast != null) {
        // hide then finish
        toast.findViewById(R.id.toast_frame).setVisibility(
            View.GONE);
        toast.finish();
      }
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public void onAnimationStart(final Animation animation) {
    }

    @Override
    public void run() {
      final ClickableToast toast = toastRef.get();

      if (toast != null) {
        final Animation animDisappear = AnimationUtils.loadAnimation(toast,
            R.anim.toast_disappear);
        // Registering this object as the listener is what lets onAnimationEnd finish the toast
        // once the animation completes.
        animDisappear.setAnimationListener(this);
        toast.findViewById(R.id.toast_frame).startAnimation(animDisappear);
      }
    }
  }

  private static int nextToastId = 0;
  final static List<WeakReference<DismissibleActivityBase>> instances;
  protected static final Map<Integer, ToastEntry> toasts;

  static {
    instances = new ArrayList<WeakReference<DismissibleActivityBase>>();
    toasts = new HashMap<Integer, ToastEntry>();
  }

  /**
   * Ids start at 0 and grow by one per call. The entry is stored before the id is returned, so
   * setClickListener and onCreate can find it. Example: the first call stores and returns 0, and
   * the next call returns 1.
   */
  public static int registerToast() {
    synchronized (toasts) {
      toasts.put(nextToastId, new ToastEntry());
      return nextToastId++;
    }
  }

  /**
   * Throws RuntimeException for an id registerToast never returned. Any earlier listener is
   * replaced, and the new one is held weakly, so the caller must keep its own strong reference or
   * the callback will not fire.
   */
  public static void setClickListener(final int toastId,
      final ToastClickCallback callback) {
    synchronized (toasts) {
      if (!toasts.containsKey(toastId)) {
        throw new RuntimeException("Clickable toast id not found.");
      }

      toasts.get(toastId).listener = new WeakReference<ToastClickCallback>(
          callback);
    }
  }

  /**
   * These extra keys must match the ones onCreate reads. The new-task flags are required because
   * context need not be an activity.
   */
  protected static void launchToast(final Context context, final Intent intent,
      final int toastId, final String message, final Serializable extraContext) {
    intent.putExtra("EXTRA_STRING", message);
    intent.putExtra("EXTRA_TOAST_ID", toastId);

    if (extraContext != null) {
      intent.putExtra("EXTRA_CONTEXT", extraContext);
    }

    // FLAG_ACTIVITY_MULTIPLE_TASK | FLAG_ACTIVITY_NEW_TASK
    intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        | Intent.FLAG_ACTIVITY_NEW_TASK);

    // close existing toasts, if any
    finishAll();

    // The new activity is constructed after this call returns, so the finishAll above cannot close
    // it.
    context.startActivity(intent);
  }

  /**
   * Clears the list after finishing its entries, collected references included, so the list does
   * not grow across launches.
   */
  private static void finishAll() {
    synchronized (instances) {
      for (final WeakReference<DismissibleActivityBase> entry : instances) {
        final DismissibleActivityBase activity = entry.get();
        if (activity != null) {
          activity.finish();
        }
      }

      instances.clear();
    }
  }
  protected int duration;

  protected Serializable extraContext = null;

  protected String message;

  protected int toastId;

  /**
   * Registration happens in the constructor, before onCreate, so even an instance that finishes
   * itself in onCreate stays tracked until the next finishAll.
   */
  public DismissibleActivityBase() {
    super();

    synchronized (DismissibleActivityBase.instances) {
      DismissibleActivityBase.instances.add(
          new WeakReference<DismissibleActivityBase>(this));
    }
  }

  /**
   * Requires toastId to be registered, which onCreate's else branch guarantees. Returns null when
   * no listener was set or the listener has been collected.
   */
  protected ToastClickCallback getClickListener() {
    synchronized (toasts) {
      final WeakReference<ToastClickCallback> reference = toasts.get(toastId).listener;
      return reference != null ? reference.get() : null;
    }
  }

  /**
   * Each call uses up one extension. Example: the first two calls for an id give 4000 ms, and
   * later calls give 2000 ms.
   */
  protected int getDisplayDuration() {
    return this.shouldExtendDuration() ? 4000 : 2000;
  }

  /**
   * The toast finishes before the callback runs; extraContext is null when none was passed at
   * launch.
   */
  @Override
  public void onClick(final View v) {
    final ToastClickCallback listener = this.getClickListener();

    this.finish();

    if (listener != null) {
      listener.onToastClicked(this.toastId, extraContext);
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Intent intent = getIntent();
    // -1 is the default for a missing extra, and registerToast never returns it, so such an intent
    // takes the restart branch.
    toastId = intent.getIntExtra("EXTRA_TOAST_ID", -1);

    // An unknown id means the static map has no entry for it, for example after a process restart
    // that redelivered the intent. In that case the app's launch activity starts in a cleared task
    // and this activity closes.
    if (!toasts.containsKey(toastId)) {
      final Intent start = this.getPackageManager().getLaunchIntentForPackage(
          this.getPackageName());
      this.startActivity(start.addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_CLEAR_TASK));
      this.finish();

    } else {
      message = intent.getStringExtra("EXTRA_STRING");
      if (intent.hasExtra("EXTRA_CONTEXT")) {
        extraContext = intent.getSerializableExtra("EXTRA_CONTEXT");
      }

      // The default argument is evaluated on every launch, so clickCount rises even when
      // EXTRA_DURATION is supplied.
      duration = intent.getIntExtra("EXTRA_DURATION", this
          .getDisplayDuration());
    }
  }

  /**
   * The check uses the count before the increment. Example: counts 0 and 1 return true, and 2 or
   * more return false.
   */
  protected boolean shouldExtendDuration() {
    synchronized (toasts) {
      if (!toasts.containsKey(toastId)) {
        throw new RuntimeException("Clickable toast id not found.");
      }

      final ToastEntry entry = toasts.get(toastId);

      // limit the number of times to enlarge
      return entry.clickCount++ < 2;
    }
  }
}

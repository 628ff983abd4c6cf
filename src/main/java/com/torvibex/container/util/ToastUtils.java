/*
 * Shows short custom toasts: a word-list notice with an icon, a plain message, and a message with
 * an image. The word-list toast is cancelled by a Handler after half a second, while the other two
 * go through showToastView with a chosen duration.
 */
package com.torvibex.container.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.spell_game.ResultsFragment;

public class ToastUtils {

	/**
	 * Shortcut for showWordListToast with the favourites target.
	 */
	public static void showFavouriteToast(Activity activity, boolean bRemove) {
		showWordListToast(activity, bRemove, ResultsFragment.ToggleTarget.FAVOURITES);
	}

	public static void showWordListToast(Activity activity, boolean bRemove, ResultsFragment.ToggleTarget target) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_add_to_fav, (ViewGroup) activity.findViewById(
				R.id.toast_layout_root));

        ImageView image = (ImageView) layout.findViewById(R.id.image);
        ((ImageView) image).setImageResource(R.drawable.icon_toast);

        TextView text = (TextView) layout.findViewById(android.support.v7.appcompat.R.id.text);

        // The message depends on both the target and bRemove; only the SPELLING and FAVOURITES
        // cases set any text.
        switch (target) {
            case SPELLING:
                text.setText(bRemove ? R.string.word_added_to_spell : R.string.word_remove_from_spell);
                break;
            case FAVOURITES:
                text.setText(bRemove ? R.string.word_added_to_fav : R.string.word_remove_from_fav);
                break;
        }

        final Toast	toast = new Toast(activity);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();

        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the main thread. It cancels the toast after 500 ms, well before
        // LENGTH_SHORT would end it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
           public void run() {
                toast.cancel();
           }
        }, 500);

	}

	private static void showToastView(Context context, View view, int nDuration) {
		Toast newToast = new Toast(context);
		newToast.setView(view);
		newToast.setDuration(nDuration);
		newToast.show();
	}

	public static void showMessageToast(Context context, String text) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null root because a toast, not an existing view tree, will host this
		// layout.
		View layout = inflater.inflate(R.layout.toast, null);
		TextView tv = (TextView) layout.findViewById(R.id.message);
		tv.setText(text);
		showToastView(context, layout, Toast.LENGTH_SHORT);
	}

	public static void showImageToast(Context context, String text, int iIdResource) {
		ToastUtils.showImageToastWithDuration(context, text, iIdResource, Toast.LENGTH_SHORT);
	}

	/**
	 * Uses the same layout as showMessageToast and also fills its BilderToast image with the given
	 * drawable id.
	 */
	public static void showImageToastWithDuration(Context context, String text, int iIdResource, int iDuration) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast, null);
		((TextView) layout.findViewById(R.id.message)).setText(text);
		((ImageView)layout.findViewById(R.id.BilderToast)).setImageResource(iIdResource);
		showToastView(context, layout, iDuration);
	}

}

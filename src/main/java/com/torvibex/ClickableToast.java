/*
 * Activity shown as a toast: it pins its window near the bottom, fills the layout with a message
 * and picture, listens for taps on the frame, and posts a ToastAnimator after duration. Content is
 * set only when toasts holds toastId.
 */
package com.torvibex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;

public class ClickableToast extends DismissibleActivityBase implements View.OnClickListener {
	private Handler handler = new Handler();

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		final Window window = getWindow();

		final View v = window.getDecorView();
		WindowManager.LayoutParams vParams = (WindowManager.LayoutParams) v.getLayoutParams();
		vParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		// verticalMargin is a fraction of the screen height, so 0.1f lifts the window by a tenth.
		vParams.verticalMargin = 0.1f;
		this.getWindowManager().updateViewLayout(v, vParams);

		final android.view.WindowManager.LayoutParams params = window.getAttributes();
		params.flags = params.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		window.setAttributes(params);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (toasts.containsKey(toastId)) {
			final Intent intent = this.getIntent();
			this.setContentView(R.layout.toast);
			findViewById(R.id.toast_frame).setOnClickListener(this);
			((TextView) findViewById(R.id.message)).setText(message);
			((ImageView) findViewById(R.id.BilderToast)).setImageResource(intent.getIntExtra("EXTRA_PICTURE_ID", R.drawable.icon));
			this.handler.postDelayed(new DismissibleActivityBase.ToastAnimator(this), duration);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// No animation on pause, while onStart plays toast_appear on entry.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		overridePendingTransition(R.anim.toast_appear, 0);
	}
}

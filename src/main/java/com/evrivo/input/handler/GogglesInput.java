/*
 * Offers photo-based input by launching an external camera app identified by a fixed package and
 * action. activate follows one of three paths: a purchase dialog in demo mode, launching the app
 * when its package is installed, or a prompt whose action opens the app's store page. Availability
 * needs the brand flag plus either the installed package or a positive vendor-store check.
 */
package com.evrivo.input.handler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.DictionaryVendors;
import com.evrivo.input.InputRequest;
import com.evrivo.input.SearchType;

public class GogglesInput implements InputHandler {

	private static final String UNVEIL_ACTION = "com.google.android.apps.unveil.ACTION_TAKE_PHOTO";
	private static final String UNVEIL_INTENT_PACKAGE = "com.google.android.apps.unveil";

	private Activity activity;

	public GogglesInput(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Probes the package manager. NameNotFoundException means the package is not installed, so the
	 * result stays false.
	 */
	private boolean isUnveilInstalled() {
		final PackageManager packageManager = activity.getPackageManager();
		boolean unveil = false;
		try {
			packageManager.getPackageInfo(UNVEIL_INTENT_PACKAGE, 0);
			unveil = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return unveil;
	}
	private static Intent unveilIntent() {
		return new Intent(UNVEIL_ACTION);
	}

	private void showUnveilPrompt() {
		DialogFactory.showDialog((FragmentActivity)activity, activity.getString(R.string.input_hint_googles), unveilInstallAction());
	}

	private Runnable unveilInstallAction() {
		return new Runnable() {
			@Override
			public void run() {
				openUnveilStore();
			}
		};
	}

	private void openUnveilStore() {
		AppUtils.openStorePage(activity, UNVEIL_INTENT_PACKAGE);
	}

	/**
	 * Request code 3 tags the result returned to the activity. If no activity handles the action,
	 * the exception is printed and the tracking call is skipped, because trackEvent runs only
	 * after a successful start.
	 */
	private void launchUnveil() {
		try {
			activity.startActivityForResult(unveilIntent(), 3);
			LaunchApplication.getInstance().getEngine()
					.trackEvent("INPUT_METHOD_GOGGLES", "LAUNCH");
		} catch (final ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void activate(InputRequest request) {
		if (LaunchApplication.isDemoMode()) {
			// The stored activity must be a FragmentActivity for the dialog and an
			// ActionBarActivity for the purchase action.
			DialogFactory
					.showOptionDialog((FragmentActivity)activity, activity.getString(R.string.buffer_buy_to_use),
							new Runnable() {
								
								@Override
								public void run() {
									AppUtils.startPurchase((ActionBarActivity)activity,
											LaunchApplication.getCurrentProduct());
								}
							}

					);
		}  
		else if (isUnveilInstalled()) {
			launchUnveil();
		} else {
			showUnveilPrompt();
		}
	}

	@Override
	public boolean isAvailable() {
		// The brand flag is checked first, so the package probe runs only when the flag is on.
		return BrandSpecs.getInstance().isGogglesEnabled()
				&& (isUnveilInstalled() || DictionaryVendors.Store
						.containsGoogle(DictionaryVendors.Store.GOOGLE));
	}

	@Override
	public SearchType getType() {
		return SearchType.GOGGLES;
	}

}

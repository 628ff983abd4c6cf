/*
 * Activity base that tracks which instance is current and which are still alive, registers three
 * permission handlers, reports each screen to analytics and reapplies branding to the action bar.
 * Activity results other than request 1122 are queued in pendingResults and replayed by
 * drainPendingResults from onCreate and onPostResume, where handleResult turns them into dialogs.
 * onStart registers the account listener and the trial listener and requests trial state on the
 * first start of the process. onResume runs the startup and licence checks, and onStop removes the
 * account listener. Several dialog-close paths and the trial-over button end in
 * showPurchaseDialog, which either launches the current product or opens the dictionary search.
 * The static fields activeActivities, currentActivity, started and exitWarningShown are shared by
 * every instance.
 */
package com.torvibex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.permissions.CameraPermission;
import com.torvibex.permissions.PermissionHolder;
import com.torvibex.permissions.PermissionRequest;
import com.torvibex.permissions.PhoneStatePermission;
import com.torvibex.permissions.RecordAudioPermission;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.BuildMode;
import com.torvibex.container.DialogFactory;
import com.torvibex.container.ProductLauncher;
import com.torvibex.container.PreferenceGroup;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.RestoreManager;
import com.torvibex.container.ThemeHelper;
import com.torvibex.container.account.AccountManager2;
import com.torvibex.container.account.StateListener;
import com.torvibex.container.account.dialog.DialogCloseListener;
import com.torvibex.container.account.dialog.ResultDialog;
import com.torvibex.container.account.dialog.UnavailableProductDialog;
import com.torvibex.container.account.dialog.UnavailableProductsDialog;
import com.torvibex.container.catalog.FeatureFlag;
import com.torvibex.container.catalog.FilterManager;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.CommonDialogCharSequence;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.DeviceUtils;
import com.torvibex.container.util.ToastUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.security.LicenseVerifier;
import com.torvibex.security.trial.TrialManager;
import com.torvibex.security.trial.TrialRequestTask;
import com.evrivo.analytics.EventAction;
import com.evrivo.analytics.ProductInfo;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.cache.LegacyMigrator;
import com.evrivo.preferences.Preferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Activity with actionbar settings
 */
public class ActionBarActivity extends AppCompatActivity implements CommonDialogFragment.ButtonListener, TrialManager.TrialListener {
	/**
	 * Weak references to every instance that ran onCreate, oldest first; onCreate prunes entries
	 * whose activity was collected before it appends itself, so the list never keeps dead screens
	 * reachable.
	 */
	private static List<WeakReference<Activity>> activeActivities = new ArrayList<>();
	/**
	 * Last instance to run onCreate, onStart or onResume; onDestroy clears it only while it still
	 * points at that instance, so isCurrent is true for at most one activity.
	 */
	private static ActionBarActivity currentActivity;
	/**
	 * Static, so it is false only until the first onStart of the process; that first start passes
	 * true to onRestoreComplete and updateSecurity and is the only one that runs TrialRequestTask.
	 */
	private static boolean started;
	/**
	 * Filled in onCreate with the phone-state, record-audio and camera handlers; onCardSelected
	 * and onRequestPermissionsResult both walk it in that order.
	 */
	private List<PermissionRequest> permissionHandlers = new ArrayList<>();
	/**
	 * Set true in onCreate and onPostResume, false in onSaveInstanceState and onStop; read through
	 * isActivityResumed.
	 */
	private boolean resumed;
	/**
	 * Held weakly, so onPause runs the runnable only while some other object still references it.
	 */
	private WeakReference<Runnable> pendingRunnable;
	/**
	 * Static across instances; in ONCE mode onBackPressed reloads it from preferences, and in
	 * ALWAYS mode a posted runnable clears it five seconds after it is set.
	 */
	private static boolean exitWarningShown = false;
	/**
	 * Results keyed by request code; a later result with the same code replaces the earlier one
	 * until drainPendingResults empties the map.
	 */
	private HashMap<Integer, Intent> pendingResults = new HashMap<Integer, Intent>();

	/**
	 * Returns null both for a null reference and for one whose activity has been collected.
	 */
	protected static Activity unwrapActivity(WeakReference<Activity> reference) {
		return reference != null ? reference.get() : null;
	}

	/**
	 * Chooses a dialog by request code; codes other than 5555, 6666 and 7777 are ignored. Each
	 * handled code needs a non-null Intent carrying the extras read below.
	 */
	private void handleResult(final Map.Entry<Integer, Intent> en) {
		switch (en.getKey()) {

			case 5555:
				// Serial
				String[] serial = (String[]) en.getValue().getSerializableExtra("RESULT_SERIAL");
				// Only the first element of the serial array is shown.
				com.torvibex.container.dialogs.DialogFactory.showDialog(ActionBarActivity.this, serial[0]);
				break;
			case 6666:
				String[] response = (String[]) en.getValue().getSerializableExtra("RESULT_SERIAL");
				// For 6666 the serial array needs at least two strings, and every product id is
				// looked up in ProductCatalog before the list is passed on as an array.
				final ArrayList<String> productIdsList = (ArrayList<String>) en.getValue().getSerializableExtra("PRODUCT_IDS");
				List<Product2> purchasedProducts = new ArrayList<>();
				for (String productId : productIdsList) {
					purchasedProducts.add(ProductCatalog.getInstance().getProduct(productId));
				}
				DialogFactory.showPurchasedItems(ActionBarActivity.this, response[0], response[1], purchasedProducts.toArray(new Product2[purchasedProducts.size()]));
				break;
			case 7777:
				final ArrayList<CharSequence> purchasedIDsList = (ArrayList<CharSequence>) en.getValue().getSerializableExtra("listProductIds");
				// selectByMode picks one of the two restore-success strings according to the
				// current build mode.
				DialogFactory.showPurchasedProducts(ActionBarActivity.this, BuildMode.getInstance().selectByMode(R.string.restore_purchasing_success, R.string.restore_purchasing_success_single_product), purchasedIDsList);
				break;
		}
	}

	/**
	 * Posted to this thread's looper instead of run at once, so the licence check happens after
	 * the current lifecycle callback has returned.
	 */
	private void updateSecurity(final boolean checkPremium) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				LicenseVerifier.checkLicense(ActionBarActivity.this, checkPremium);
			}
		});
	}

	/**
	 * The enum Activity mode.
	 */
	public enum ActivityMode {
		/**
		 * Container activity mode.
		 */
		CONTAINER,

		/**
		 * Product activity mode.
		 */
		PRODUCT,

		/**
		 * Unspecified activity mode.
		 */
		UNSPECIFIED,

		/**
		 * Flashcards activity mode.
		 */
		FLASHCARDS,

		/**
		 * Api activity mode.
		 */
		API,

		/**
		 * Share mode
		 */
		SHARE;

		/**
		 * Is product boolean.
		 *
		 * @return the boolean
		 */
		public boolean isProduct() {
			return this == PRODUCT;
		}

		/**
		 * Is one of boolean.
		 *
		 * @param variants the variants
		 * @return the boolean
		 */
		public boolean isOneOf(ActivityMode... variants) {
			// Linear scan over the arguments; called with no variants it returns false.
			for (final ActivityMode variant : variants) {
				if (this == variant) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Callback service interface to get configuration changes by other
	 * fragments.
	 */
	public interface ConfigurationListener {
		public void onConfigurationChanged(Configuration orientation);
	}

	/**
	 * The interface Activity filter.
	 */
	protected interface ActivityFilter {
		/**
		 * Returning false stops the backwards walk in onTranslationResult; index is the entry's
		 * position in activeActivities, so a filter may remove that entry.
		 */
		public boolean accept(int index, WeakReference<Activity> activity);
	}

	/**
	 * Notified in insertion order by dispatchConfigurationChanged; a listener added twice is
	 * called twice.
	 */
	private List<ConfigurationListener> configurationListeners = new ArrayList<ConfigurationListener>();

	/**
	 * Gets mode.
	 *
	 * @return the mode
	 */
	public ActivityMode getMode() {
		// Reads the serializable extra "w"; a missing intent or extra gives UNSPECIFIED. For
		// example, an intent started without "w" makes isOneOf(CONTAINER, PRODUCT, FLASHCARDS)
		// false, so handleStartupState and the account restore in onStart skip that screen.
		final ActivityMode result = (ActivityMode) (getIntent() != null ? getIntent().getSerializableExtra("w") : null);
		if (result == null) {
			return ActivityMode.UNSPECIFIED;
		}
		return result;
	}

	/**
	 * Is current boolean.
	 *
	 * @return the boolean
	 */
	public boolean isCurrent() {
		return this == currentActivity;
	}

	/**
	 * Name passed to trackScreen in onCreate; unless overridden it is the runtime class's simple
	 * name.
	 */
	protected String getScreenName() {
		return getClass().getSimpleName();
	}

	/**
	 * Apply branding.
	 */
    protected void applyBranding() {
        // Runs only when an action bar (getSupportActionBar()) exists, so activities without one skip this step.
        if (BrandSpecs.getInstance().isFlashcardsEnabled() && getSupportActionBar() != null) {
			getSupportActionBar().setElevation(0.f);
        }
		// Called from onCreate, onResume and onConfigurationChanged, so the theme is applied again
		// after each; a null theme helper leaves only the elevation step.
		final ThemeHelper newTheme = BrandSpecs.getInstance().getThemeHelper();
		if (newTheme != null) {
			newTheme.applyToActionBar(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1122 is handled here and never queued; only result code 3344 starts
		// AppUtils.restorePurchases.
		if (requestCode == 1122) {
			// Restore purchases
			if (resultCode == 3344) {
				AppUtils.restorePurchases(ActionBarActivity.this, false, null);
			}
		} else {
			// Every other code is queued with its data, which may be null, and turned into a
			// dialog from onPostResume once the activity has resumed; 5567 is queued too, but
			// handleResult ignores it.
			pendingResults.put(requestCode, data);
		}

		// 5567 is also handled at once: it needs RESULT_OK and a register dialog fragment that
		// still has a dialog.
		switch (requestCode) {
			case 5567:
				if (resultCode == Activity.RESULT_OK) {
					CommonDialogFragment fragment = (CommonDialogFragment) getSupportFragmentManager()
							.findFragmentByTag(DialogTag.PD_REGISTER_DIALOG_TAG.name());
					if (fragment != null) {
						Dialog dialog = fragment.getDialog();
						if (dialog != null) {
							// The serial returned in the result is validated for the still-open
							// register dialog; the dialog closes only when it validates.
							String registeredSerial = data.getExtras().getString("result_key");
							if (DialogFactory.validateSerial(this, dialog, registeredSerial)) {
								fragment.dismissDialog();
							}
						}
					}
				}
				break;
		}
	}

	/** Opens the QR scanner; its code comes back in onActivityResult (5567). */
	public void onQrScannerRequested(com.torvibex.container.QRCodeScanner.QRCodeClickListener listener) {
		// Only delegates to the listener's run method.
		listener.run();
	}

	@Override
	public void onBackPressed() {
		// On the task root, unless the mode is NO, leaving takes two presses: the first shows the
		// warning toast and sets exitWarningShown, the second calls super. In ONCE mode the flag
		// is stored under "exit_wrn_shown", so the warning shows only once while that preference
		// lasts; in ALWAYS mode the flag is cleared after 5 seconds; in any other mode this method
		// never resets it.
		final BrandSpecs.ManageMode mm = BrandSpecs.getInstance().getManageMode();
		final SharedPreferences sp = Preferences.getPreferences();
		if (mm == BrandSpecs.ManageMode.ONCE) {
			exitWarningShown = sp.getBoolean("exit_wrn_shown", false);
		}
		// Activities that are not the task root go back normally whatever the mode.
		if (isTaskRoot() && mm != BrandSpecs.ManageMode.NO) {
			if (!exitWarningShown) {
				ToastUtils.showMessageToast(ActionBarActivity.this, getString(R.string.leave_warning));
				exitWarningShown = true;
				if (mm == BrandSpecs.ManageMode.ONCE) {
					sp.edit().putBoolean("exit_wrn_shown", true).apply();
				}
				if (mm == BrandSpecs.ManageMode.ALWAYS) {
					// Worked case in ALWAYS mode: a press at 0 s shows the toast, a press at 3 s
					// exits, but a second press at 6 s finds the flag cleared and shows the toast
					// again.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							exitWarningShown = false;
						}
					}, 5 * 1000);
				}
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration orientation) {
		super.onConfigurationChanged(orientation);
		// Listeners hear the change before branding is reapplied.
		dispatchConfigurationChanged(orientation);
		applyBranding();
	}

	/**
	 * Dispatches configuration changes to the registered listeners.
	 *
	 * @param orientation configuration state
	 */
	public void dispatchConfigurationChanged(Configuration orientation) {
		for (ConfigurationListener fragment : configurationListeners) {
			fragment.onConfigurationChanged(orientation);
		}
	}

	/**
	 * Iterates over the tracked activities from the newest one, stopping
	 * when the filter returns false.
	 *
	 * @param filter filter
	 */
	protected void onTranslationResult(final ActionBarActivity.ActivityFilter filter) {
		// Walks from the end so a filter may remove the entry at index without skipping any entry
		// not yet visited.
		for (int i = activeActivities.size() - 1; i >= 0; --i) {
			if (!filter.accept(i, activeActivities.get(i))) {
				break;
			}
		}
	}

	/**
	 * Adds a configuration listener to the service.
	 *
	 * @param fragment fragment
	 */
	public void addConfigurationListener(final ActionBarActivity.ConfigurationListener fragment) {
		configurationListeners.add(fragment);
	}

	/**
	 * Removes a configuration listener from the service.
	 *
	 * @param fragment fragment
	 */
	public void removeConfigurationListener(final ActionBarActivity.ConfigurationListener fragment) {
		// remove drops only the first matching entry.
		configurationListeners.remove(fragment);
	}

	/**
	 * Passes the holder to every permission handler that matches it.
	 */
	public void onCardSelected(PermissionHolder permissionFragment) {
		// Every matching handler is asked, not just the first.
		for (PermissionRequest request : permissionHandlers) {
			if (request.matches(permissionFragment)) {
				request.request(permissionFragment);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This order decides which handler sees a permission result first in
		// onRequestPermissionsResult.
		permissionHandlers.add(new PhoneStatePermission());
		permissionHandlers.add(new RecordAudioPermission());
		permissionHandlers.add(new CameraPermission());

		resumed = true;

		if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0.f);
        }
		currentActivity = this;

		// When a product is current and the app is not in full mode, the screen is tracked with
		// that product and PROMO or DEMO depending on promo mode; otherwise only the screen name
		// is sent.
		if (LaunchApplication.getCurrentProduct() != null && !LaunchApplication.isFullMode()) {
			final Product2 current = LaunchApplication.getCurrentProduct();
			final ProductInfo info = new ProductInfo(current);
			LaunchApplication
					.getInstance()
					.getEngine()
					.trackScreen(getScreenName(), info,
							LaunchApplication.isPromoMode() ? EventAction.PROMO : EventAction.DEMO);
		} else {
			LaunchApplication
					.getInstance()
					.getEngine().trackScreen(getScreenName());
		}

		// Prunes collected entries before this one is added; the filter always returns true, so
		// the whole list is walked.
		onTranslationResult(new ActivityFilter() {
			@Override
			public boolean accept(final int index, final WeakReference<Activity> enumeratedWeakActivity) {
				final Activity enumeratedActivity = unwrapActivity(enumeratedWeakActivity);
				if (enumeratedActivity == null) {
					activeActivities.remove(index);
				}
				return true;
			}
		});
		activeActivities.add(new WeakReference<Activity>(this));

		applyBranding();

		DeviceUtils.disablePermanentMenuKey(this);

		drainPendingResults();
	}

    @Override
    protected void onDestroy() {
		super.onDestroy();

		// Clears the shared reference only while it still points here, so a newer activity that
		// has already set it stays current.
		if (currentActivity == this) {
			currentActivity = null;
        }

		// Pairs with addListener in onStart; as onStop does not remove it, a stopped activity
		// keeps getting trial callbacks until destroyed.
		TrialManager.getInstance().removeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Runs on every pause while the runnable is reachable; the reference is not cleared after
		// running.
		if (pendingRunnable != null && pendingRunnable.get() != null) {
			pendingRunnable.get().run();
        }

		// The same fade pair is applied in onResume.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
	protected void onPostResume() {
		super.onPostResume();

		resumed = true;

		// onActivityResult runs before onResume, so results wait in the map and are drained here,
		// after the activity and its fragments have resumed, where handleResult can show its
		// dialogs.
		drainPendingResults();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Stops at the first handler that reports the result as its own, in the order registered
		// in onCreate.
		for (PermissionRequest permissionHandler : permissionHandlers) {
			if (permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
				break;
			}
		}

	}

	@Override
    protected void onResume() {
        super.onResume();
		currentActivity = this;
		// LicenseVerifier receives this activity before handleStartupState and the posted licence
		// check run.
		LicenseVerifier.setCurrentActivity(this);

		handleStartupState();
		checkSecurity();

        applyBranding();

		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		// Cleared before the state is saved; it becomes true again only in onPostResume.
		resumed = false;

		super.onSaveInstanceState(outState, outPersistentState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		currentActivity = this;

		// Account work runs only when the catalog has an account; the listener added here is
		// removed in onStop.
		if (ProductCatalog.getInstance().hasAccount()) {
			AccountManager2.getInstance().getListeners()
					.addListener(containerListener);

			// Only container, product and flashcards screens trigger restore completion and the
			// posted licence check.
			if (getMode().isOneOf(ActivityMode.CONTAINER, ActivityMode.PRODUCT, ActivityMode.FLASHCARDS)) {
				AccountManager2.getInstance().onRestoreComplete(
						getApplicationContext(), !started);
				updateSecurity(!started);
			}
		}

		if (ProductCatalog.getInstance().isPremium()) {
			// Premium builds offer the sound download at most once: the key is committed before
			// the check, so the offer is not repeated even when the first product has no pending
			// sound. Only the first product in the catalog's list is examined.
			if (!PreferenceGroup.getPrefs(this, PreferenceGroup.Bases).contains("sound_offered")) {
				PreferenceGroup.getPrefs(this, PreferenceGroup.Bases).edit().putBoolean("sound_offered", true).commit();
				if (ProductCatalog.getInstance().getProducts2().get(0).hasPendingSound()) {
					showOfferDownload();
				}
			}
			// The legacy data check repeats on every start until LegacyMigrator reports the
			// cleanup done.
			if (!LegacyMigrator.isCleanupDone()) {
				LegacyMigrator.checkLegacyData(ActionBarActivity.this);
			}
		}

		if (!started) {
			// The run's first screen asks for the trial's state, which the screens read on resume.
			new TrialRequestTask().execute();
		}
		// Added on every start; onDestroy removes it.
		TrialManager.getInstance().addListener(this);

		// Set last so the checks above still see the first start as !started.
		started = true;
	}

    @Override
    protected void onStop() {
        super.onStop();

        resumed = false;

        if (ProductCatalog.getInstance().hasAccount()) {
            AccountManager2.getInstance().getListeners()
                    .removeListener(containerListener);
        }
    }

    protected ViewGroup getContentView() {
        final View content = findViewById(android.R.id.content);
        if (content != null && content instanceof ViewGroup) {
            return (ViewGroup) content;
        } else {
            return null;
        }
    }

	/**
	 * Posted so the snackbar appears after onResume returns; isAllowed is read when the runnable
	 * runs, not when it is posted.
	 */
	protected void checkSecurity() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (!LicenseVerifier.isAllowed())
					LicenseVerifier.showUnlicensedSnackbar(ActionBarActivity.this);
			}
		});

	}

	/**
	 * Revokes purchased products of unknown purchase type and handles the
	 * license and trial state of the current product.
	 *
	 * @return true if products were revoked or the license state was handled
	 */
	public boolean handleStartupState() {
		// Returns false when the mode is not container, product or flashcards, when finishing,
		// while a restore runs, without a current product or with one that has only games, when no
		// licence check is needed, or when consumeExpiryPending(false) returns true.
		if (getMode().isOneOf(ActivityMode.CONTAINER, ActivityMode.PRODUCT, ActivityMode.FLASHCARDS)
				&& !isFinishing()) {
			// Collect purchased products whose purchase type is unknown
			LinkedList<Product2> pendingDownload = new LinkedList<Product2>();
			List<Product2> purchased = AccountManager2.getInstance().getPurchasedProducts();
			for (Product2 product : purchased) {
				if (PurchaseType.typeOf(product) == PurchaseType.UNKNOWN) {
					pendingDownload.add(product);
				}
			}

			if (!pendingDownload.isEmpty()) {
				// Such products are treated as not bought
				AccountManager2.getInstance().getListeners().notifyProductsChanged(new LinkedList<Product2>(), pendingDownload);
				for (Product2 product : pendingDownload) {
					AccountManager2.getInstance().revokeProduct(product);
				}
                return true;
        	} else if (!RestoreManager.getInstance().isRestoring()) {
				// With no UNKNOWN products and no restore running, the licence branch needs a
				// current product with more than games and a due licence check; the session is
				// stopped before any dialog is shown.
				if (LaunchApplication.getCurrentProduct() != null && !LaunchApplication.getCurrentProduct().hasOnlyGames()) {
					if (LaunchApplication.needsLicenseCheck()) {
						LaunchApplication.getInstance().stopSession();

						if (getMode().isProduct()) {
							// The trial checks run in order and the first that returns true picks
							// the outcome: trial-length dialog, trial-end-date dialog, or, when
							// consumeExpiryPending(false) is false, a restart of the app.
							if (TrialManager.getInstance().consumeFirstLaunch()) {
								// The flag value must parse as an integer or parseInt throws; for
								// example "7" gives trialValue 7, which picks the plural form and
								// fills its number.
								final int trialValue = Integer.parseInt(FeatureFlag.getTrialValue(LaunchApplication.getCurrentProduct()));
								DialogFactory.showCommonDialog(
										ActionBarActivity.this,
										getString(R.string.trial_good_message_title),
										getString(R.string.trial_good_message_body,
												getResources().getQuantityString(R.plurals.quantityOfDay, trialValue, trialValue)));
							} else if (TrialManager.getInstance().markFirstLaunch()) {
								Calendar trialEnd = TrialManager.getInstance().getTrialEndCalendar();
								Resources res = getResources();
								// Calendar.MONTH is zero-based, so it indexes the month array
								// directly: a trial ending on 3 March gives 2 and the array's
								// third entry.
								com.torvibex.container.dialogs.DialogFactory.showDialog(this,
										getString(R.string.trial_good_message_title),
										getString(R.string.trial_is_get,
												trialEnd.get(Calendar.DAY_OF_MONTH),
												res.getStringArray(R.array.month)[trialEnd.get(Calendar.MONTH)],
												trialEnd.get(Calendar.YEAR)));
							} else if (!TrialManager.getInstance().consumeExpiryPending(false)) {
								// NEW_TASK with CLEAR_TASK replaces the whole task with a fresh
								// start of the package's launch activity.
								final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
								launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(launchIntent);
							} else {
								return false;
							}
						} else if (MainNavDrawerActivity.class.isAssignableFrom(getClass())) {
							final NavDrawerController controller = ((MainNavDrawerActivity) this).getController();
							if (controller != null) {
								controller.refreshIfStudy();
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Account listener active between onStart and onStop; onRefresh and onProductsChanged return
	 * early while finishing, dialogs are shown only on the current activity, and the one shown is
	 * kept in currentDialog.
	 */
	private final StateListener containerListener = new StateListener() {
		@Override
		public void onRefresh() {
			if (isFinishing())
				return;
			if (isCurrent()) {
				// Fills the message placeholders in order: %ivs_my% with brand text, %email% with
				// a mailto link, then %subject% with the URL-encoded subject resource, itself with
				// %ivs_my% replaced. The order matters because the inserted link carries its own
				// %subject% placeholder, which only the later replacement fills.
				Dialog dialog = AccountManager2.getInstance().createResultDialog(ActionBarActivity.this,
						Html
								.fromHtml(getString(R.string.ivs_account_inaccessible)
										.replace(
												"%ivs_my%",
												BrandSpecs.getInstance().getIvsMyText(
														(Context) ActionBarActivity.this))
										.replace("%email%", "<a href=\"mailto:%email%?subject=%subject%\">%email%</a>".replace("%email%", BrandSpecs.getInstance().getSupportEmail()))
										.replace(
												"%subject%",
												Uri.encode(getString(R.string.ivs_account_inaccessible_email_subject)
												.replace(
														"%ivs_my%",
														BrandSpecs.getInstance().getIvsMyText(
																(Context) ActionBarActivity.this))))));
				currentDialog = dialog;
				((ResultDialog)dialog).setMessageMovement(new LinkMovementMethod()).setDismissListener(new DialogCloseListener() {
					@Override
					public void onDialogClosed(Dialog dialog, boolean useOk) {
						if (currentDialog == dialog) {
							currentDialog = null;
						}
						onPurchaseDialogDismissed();
					}
				});
				currentDialog.show();
			}
		}

		@Override
		public void onProductsChanged(List<Product2> productsBought,
									  List<Product2> productsRevoked) {
			if (isFinishing())
				return;
			final LinkedList<Product2> unavailableProducts = new LinkedList<>();
			// Only revoked products missing locally count: one gives the single-product dialog,
			// several the list dialog, and none, or a non-current activity, goes straight to
			// onPurchaseDialogClosed.
			for (final Product2 product : productsRevoked) {
				if (!product.isAvailableLocally()) {
					unavailableProducts.add(product);
				}
			}
			if (unavailableProducts.size() == 1 && isCurrent()) {
				Dialog dialog = AccountManager2.getInstance().createUnavailableDialog(
						ActionBarActivity.this,
						unavailableProducts.get(0));
				currentDialog = dialog;
				// A null dialog from the factory means nothing is shown and the close handler
				// never runs.
				if (currentDialog != null) {
					((UnavailableProductDialog) currentDialog).setDismissListener(new DialogCloseListener() {
						@Override
						public void onDialogClosed(Dialog dialog, boolean useOk) {
                            if (currentDialog == dialog) {
                                currentDialog = null;
                            }
							onPurchaseDialogClosed();
						}
					});
					currentDialog.show();
				}
			} else if (unavailableProducts.size() > 1 && isCurrent()) {
				Dialog dialog = AccountManager2.getInstance().createMultipleUnavailableDialog(
						ActionBarActivity.this, unavailableProducts);
				currentDialog = dialog;
				if (currentDialog != null) {
					((UnavailableProductsDialog) currentDialog).setDismissListener(new DialogCloseListener() {
						@Override
						public void onDialogClosed(Dialog dialog, boolean useOk) {
                            if (currentDialog == dialog) {
                                currentDialog = null;
                            }

							onPurchaseDialogClosed();
						}
					});
					currentDialog.show();
				}
			} else {
				onPurchaseDialogClosed();
			}
		}

		@Override
		public boolean isSyncing() {
			return false;
		}

		@Override
		public boolean hasPendingPurchases() {
			// Always returns true; on the current non-product screen, the saved filter
			// BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS opens dictionary management and any other
			// filter opens the search state with that filter. compareTo returning 0 means the same
			// enum constant.
			if (isCurrent()) {
				if (!getMode().isProduct()) {
					final FilterManager.FilterKind filter = FilterManager.getSavedFilter();
					if (filter.compareTo(FilterManager.FilterKind.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS) == 0) {
						DrawerActions.navigate(null, ActionBarActivity.this, DrawerMenuItem.MY_DICTIONARIES_MANAGE);
					} else {
						DrawerActions.navigate(null, ActionBarActivity.this, DrawerMenuItem.FIND_DICTIONARY_STATE, filter);
					}
				} else {
					// With lock checking on, a locked current product outside demo mode first gets
					// the unavailable dialog and reaches the purchase path only after it closes;
					// in any other case the purchase path runs at once.
					if (BrandSpecs.getInstance().isProductLockCheckEnabled() && LaunchApplication.getCurrentProduct() != null && !LaunchApplication.isDemoMode() && !LaunchApplication.getCurrentProduct().isUnlocked()) {
						currentDialog = AccountManager2.getInstance().createUnavailableDialog(
								ActionBarActivity.this,
								LaunchApplication.getCurrentProduct());
						if (currentDialog != null) {
							((UnavailableProductDialog) currentDialog).setDismissListener(new DialogCloseListener() {
								@Override
								public void onDialogClosed(Dialog dialog, boolean useOk) {
                                    if (currentDialog == dialog) {
                                        currentDialog = null;
                                    }
									showPurchaseDialog();
								}
							});
							currentDialog.show();
						}
					} else {
						showPurchaseDialog();
					}
				}
			}
			return true;
		}
	};

	/**
	 * Dialog shown for account events; close listeners null it only while it still refers to the
	 * closing dialog.
	 */
	private Dialog currentDialog;

	/**
	 * The answer comes back through onButtonPressed under TAG_OFFER_DOWNLOAD.
	 */
	private void showOfferDownload() {
		CommonDialogCharSequence.CharSequenceArgs args = new CommonDialogCharSequence.CharSequenceArgs();
		args.setHtmlMessage(getResources().getString(R.string.offer_download));
		args.setMaxLines(2);
		args.setButtons(CommonDialogFragment.DialogButton.positive(getResources().getString(R.string.yes_offer)),
				CommonDialogFragment.DialogButton.negative(getResources().getString(R.string.no_offer)));
		new CommonDialogCharSequence().showWithType(this, args, DialogTag.TAG_OFFER_DOWNLOAD, null);
	}

	private void showPurchaseDialog() {
		Product2 product = LaunchApplication.getCurrentProduct();
		// Does nothing unless this is the current activity and the current product has more than
		// games. The status is fetched for the dictionary chosen by whether the purchase type is
		// UNKNOWN; with no status, or one other than ASSETS or DOWNLOADED, the search opens with
		// filter ALL, otherwise the product launches with that status.
		if (isCurrent() && product != null) {
			if (!product.hasOnlyGames()) {
				BaseDownloadManager.DownloadState st = BaseDownloadManager.getInstance().getStatus(product, product.getDictionary(PurchaseType.typeOf(product) == PurchaseType.UNKNOWN));
				if (st == null || !st.isAnyOf(BaseDownloadManager.DownloadState.ASSETS, BaseDownloadManager.DownloadState.DOWNLOADED)) {
					try {
						((MainNavDrawerActivity) this).getController().notifyAdapter();
					} catch (Exception ignored) {
						// not a drawer activity or no controller
					}
					DrawerActions.navigate(null, this, DrawerMenuItem.FIND_DICTIONARY_STATE, FilterManager.FilterKind.ALL);
				} else {
					ProductLauncher.launchProduct(this, product, st);
				}
			}
		}
	}

	/**
	 * Both hooks are protected and default to showPurchaseDialog; the unavailable-product dialogs
	 * call this one, the account refresh dialog calls onPurchaseDialogDismissed.
	 */
	protected void onPurchaseDialogClosed() {
		showPurchaseDialog();
	}

	protected void onPurchaseDialogDismissed() {
		showPurchaseDialog();
	}

	private void drainPendingResults() {
		// HashMap order is unspecified, so several queued results are handled in no fixed order;
		// the map is cleared only after all of them.
		for (Map.Entry<Integer, Intent> entry : pendingResults.entrySet()) {
			handleResult(entry);
		}
		pendingResults.clear();
	}

	public void onDialogHidden(Dialog dialog) {

	}

	@Override
	public void onButtonPressed(DialogTag tag, int which, Bundle extra) {
		// TAG_TRIAL_IS_OVER consumes the expiry with true and goes to the purchase path whatever
		// the button; for TAG_OFFER_DOWNLOAD only the positive button navigates.
		switch (tag) {
			case TAG_TRIAL_IS_OVER:
				TrialManager.getInstance().consumeExpiryPending(true);
				showPurchaseDialog();
				break;
			case TAG_OFFER_DOWNLOAD:
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						DrawerActions.navigate(null, ActionBarActivity.this, DrawerMenuItem.MY_DICTIONARIES_MANAGE);
						break;
				}

		}
	}

	@Override
	public void onTrialExpired() {
		// The dialog appears only when consumeExpiredFlag returns true; it is built non-cancelable
		// and its button lands in onButtonPressed under TAG_TRIAL_IS_OVER.
		if (TrialManager.getInstance().consumeExpiredFlag()) {
			CommonDialogCharSequence.CharSequenceArgs args = new CommonDialogCharSequence.CharSequenceArgs();
			args.setMessageResId(R.string.trial_sad_message_title);
			args.setCancelable(false);
			args.setFallbackResId(R.string.trial_sad_message_body);
			new CommonDialogCharSequence().showWithType(ActionBarActivity.this, args, DialogTag.TAG_TRIAL_IS_OVER, null);
		}
	}

	/**
	 * Only a weak reference is kept, so the caller must hold the runnable for it to run in
	 * onPause.
	 */
	public void setPendingRunnable(Runnable runnable) {
		if (runnable == null) {
			pendingRunnable = null;
		}
		pendingRunnable = new WeakReference<>(runnable);
	}

	public boolean isActivityResumed() {
		return resumed;
	}
}

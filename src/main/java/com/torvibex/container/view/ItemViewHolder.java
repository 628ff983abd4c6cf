/*
 * Binds one product's purchase and download controls: buy, launch, demo and restore buttons, a
 * pause button, status texts and a progress bar. The constructor hides everything. Views are
 * revealed through setViewVisibility, which also shows the root, so the row appears only once
 * something inside it is visible. bind must run before any click is handled, because it stores the
 * activity, product and callback in BuyButtons through setTarget. The download buttons receive
 * this holder in their bind calls. updateDownloadState and updateTitle switch visibility according
 * to the state of the product's dictionary.
 */
package com.torvibex.container.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.BaseDownloadManager.DownloadState;
import com.torvibex.container.ProductLauncher;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.RestoreManager;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.util.TextFormatter;
import com.torvibex.component.http_downloader.DownloadTask;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.analytics.EventAction;
import com.evrivo.analytics.ProductInfo;
import com.evrivo.branding.BrandSpecs;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ItemViewHolder {
	public final View root;
	public final BuyButtons buyButtons;
	public final Button pauseButton;
	public final TextView stateText;
	private final TextView statusLeftText;
	private final TextView statusRightText;
	private final ProgressBar progressBar;

	public ItemViewHolder(View root) {
		this.root = root;
		root.setVisibility(View.GONE);
		buyButtons = new BuyButtons(root.findViewById(R.id.buy_container));
		pauseButton = (Button) root.findViewById(R.id.pause);
		pauseButton.setVisibility(View.GONE);
		stateText = (TextView) root.findViewById(R.id.state);
		// stateText is the only view checked for null, so a layout may omit the state view.
		if (stateText != null) {
			stateText.setVisibility(View.GONE);
		}
		statusLeftText = (TextView) root.findViewById(R.id.status_left);
		statusLeftText.setVisibility(View.GONE);
		statusRightText = (TextView) root.findViewById(R.id.status_right);
		statusRightText.setVisibility(View.GONE);
		progressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Single click handler shared by the four buttons; it dispatches on view id and acts on the
	 * target stored by setTarget.
	 */
	public class BuyButtons implements View.OnClickListener {
		/**
		 * Starts as an empty reference, so a click before setTarget finds no activity and does
		 * nothing. The weak references let the activity and callback be collected while the views
		 * still hold this listener.
		 */
		private WeakReference<ActionBarActivity> activityRef = new WeakReference<>(null);
		private WeakReference<Runnable> callbackRef = new WeakReference<>(null);
		private Product2 product;

		public final View root;
		public final Button buyButton;
		public final Button appButton;
		public final Button demoButton;
		public final Button restoreButton;


		BuyButtons(View root) {
			this.root = root;
			root.setVisibility(View.GONE);
			buyButton = (Button) root.findViewById(R.id.buy);
			appButton = (Button) root.findViewById(R.id.app);
			demoButton = (Button) root.findViewById(R.id.demo);
			restoreButton = (Button) root.findViewById(R.id.restore);
			List<Button> buttons = Arrays.asList(buyButton, appButton, demoButton, restoreButton);
			for (Button button : buttons) {
				button.setVisibility(View.GONE);
				button.setOnClickListener(this);
			}
		}

		public void setOrientation(int orientation) {
			((LinearLayout) root).setOrientation(orientation);
		}

		/** Updates visibility of {@code button} and {@link #root}. */
		public void setButtonVisibility(View button, int visibility) {
			// Goes through the outer holder's setViewVisibility, so a visible button shows the
			// outer root as well as this container.
			setViewVisibility(button, visibility);
			if (visibility == View.VISIBLE) {
				root.setVisibility(visibility);
			}
		}

		public void setTarget(ActionBarActivity activity, Product2 product, Runnable callback) {
			this.activityRef = new WeakReference<>(activity);
			this.product = product;
			this.callbackRef = new WeakReference<>(callback);
		}

		@Override
		public void onClick(View button) {
			ActionBarActivity activity = activityRef.get();
			Runnable callback = callbackRef.get();
			// Returns early when the activity has been collected or setTarget has not supplied a
			// product yet.
			if (activity == null || product == null) {
				return;
			}
			switch (button.getId()) {
			case R.id.buy:
				buy(activity, product);
				break;
			case R.id.app:
				openApp(activity, product, callback);
				break;
			case R.id.demo:
				startDemo(activity, product, callback);
				break;
			case R.id.restore:
				restore(activity, callback);
				break;
			}
		}

		/**
		 * Clears the selection and cancels the full dictionary download first. A purchase starts
		 * only when BrandSpecs reports the product cannot already be accessed. For backend-enabled
		 * products, the backend's product is bought instead.
		 */
		private void buy(ActionBarActivity activity, Product2 product) {
			ProductLauncher.clearSelected();
			BaseDownloadManager.getInstance().cancelDownloads(product, new Component[]{product.getDictionary(true)});
			if (!BrandSpecs.getInstance().canAccessProduct(product, activity)) {
				AppUtils.startPurchase(activity, product.isBackendEnabled() ? product.getBackend().getProduct() : product);
			}
		}

		private void restore(final ActionBarActivity activity, final Runnable callback) {
			AppUtils.restorePurchases(activity, false, new RestoreManager.NoOpRestoreListener() {
				@Override
				public void onRestoreFinished() {
					callback.run();
				}
			});
		}

		/**
		 * Uses the getDictionary(true) status. ASSETS or DOWNLOADED launches the product; MISSED
		 * asks first and downloads the bases on confirmation; any other state falls back to the
		 * callback.
		 */
		private void startDemo(final ActionBarActivity activity, final Product2 product, final Runnable callback) {
			LaunchApplication.getInstance().getEngine().trackCommerce(new ProductInfo(product), EventAction.DEMO);
			DownloadState status = BaseDownloadManager.getInstance().getStatus(product, product.getDictionary(true));
			if (status == DownloadState.ASSETS || status == DownloadState.DOWNLOADED) {
				ProductLauncher.launchProduct(activity, product, status);
			}
			else if (status == DownloadState.MISSED) {
				DialogFactory.showOptionDialog(activity, activity.getString(R.string.need_download_base_before_continue), new Runnable() {
					@Override
					public void run() {
						BaseDownloadManager.downloadProductBases(activity, product);
					}
				});
			}
			else {
				callback.run();
			}
		}

		/**
		 * Works like startDemo but checks getDictionary(false) and has no MISSED branch, so a
		 * missing base goes to the callback.
		 */
		private void openApp(ActionBarActivity activity, Product2 product, Runnable callback) {
			DownloadState status = BaseDownloadManager.getInstance().getStatus(product, product.getDictionary(false));
			if (status == DownloadState.ASSETS || status == DownloadState.DOWNLOADED) {
				ProductLauncher.launchProduct(activity, product, status);
			}
			else {
				callback.run();
			}
		}
	}

	public void setViewVisibility(View view, int visibility) {
		view.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			root.setVisibility(visibility);
		}
	}

	/**
	 * Accepts only products whose status is ASSETS, DOWNLOADED, MISSED or DOWNLOADING; any other
	 * state throws IllegalArgumentException.
	 */
	public void updateDownloadState(Activity activity, Product2 product) {
		BaseDownloadManager.DownloadState status = BaseDownloadManager.getInstance().getStatus(product, product.getDictionary(true));
		switch (status) {
		case ASSETS:
		case DOWNLOADED:
			buyButtons.setButtonVisibility(buyButtons.demoButton, View.VISIBLE);
			// The content description records which state revealed the demo button.
			buyButtons.demoButton.setContentDescription("DOWNLOADED");
			break;
		case MISSED:
			buyButtons.setButtonVisibility(buyButtons.demoButton, View.VISIBLE);
			buyButtons.demoButton.setContentDescription("MISSED");
			break;
		case DOWNLOADING:
			DownloadTask task = BaseDownloadManager.getInstance().getTask(product.getDictionary(true));
			// With a known size the bar is determinate and shows a percentage; otherwise it is
			// indeterminate and no percentage text appears.
			if (DownloadTask.isSizeKnown(task)) {
				statusLeftText.setText(activity.getString(R.string.download_size_of, TextFormatter.formatByteSize(task.downloadedBytes), TextFormatter.formatByteSize(task.request.size)));
				// Divides as double before truncating, so 2,500,000 of 10,000,000 bytes gives 25.0
				// and shows "25%"; integer division would give 0 for any partial download.
				int percentage = (int) ((double) task.downloadedBytes / task.request.size * 100.0);
				statusRightText.setText(String.format(Locale.US, "%d%%", percentage));
				setViewVisibility(statusRightText, View.VISIBLE);
				progressBar.setIndeterminate(false);
				progressBar.setProgress(percentage);
			}
			else {
				statusLeftText.setText(BrandSpecs.getInstance().getDownloadingLabel(activity.getApplicationContext()));
				progressBar.setIndeterminate(true);
			}
			setViewVisibility(statusLeftText, View.VISIBLE);
			setViewVisibility(progressBar, View.VISIBLE);
			setViewVisibility(pauseButton, View.VISIBLE);
			// During a download the buy button is hidden and pause is shown; bind reads the pause
			// button's visibility to decide whether to show buy.
			setViewVisibility(buyButtons.buyButton, View.GONE);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Shows the launch button only when the picture button's updateState reports ASSETS or
	 * DOWNLOADED; other states leave the buttons unchanged.
	 */
	public void updateTitle(Product2 product, DownloadButtonHolder pict) {
		switch (pict.button.updateState(product)) {
		case ASSETS:
		case DOWNLOADED:
			buyButtons.appButton.setText(BrandSpecs.getInstance().getLaunchStringId(product));
			buyButtons.setButtonVisibility(buyButtons.appButton, View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/** Listeners, visibility, texts */
	public void bind(final DownloadButtonHolder pict, final DownloadButtonHolder[] infoButtons, final ActionBarActivity activity, final Product2 product, final Runnable callback) {
		// For a collection, local availability means the shelf reports no unowned group; for other
		// products, the product's own flag decides.
		boolean isLocallyAvailable = product.isCollection() ?
				!ProductCatalog.getInstance().getShelf().hasUnownedGroup() : product.isAvailableLocally();
		boolean isStoreOnly = product.isStoreOnly();
		PurchaseType.PriceDiscount discount = product.getBrandingConfig();

		buyButtons.setTarget(activity, product, callback);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ProductLauncher.clearSelected();
				boolean canceled = BaseDownloadManager.getInstance().cancelDownloads(product, new Component[]{product.getDictionary(true)});
				if (!canceled) {
					callback.run();
				}
			}
		});

		// The picture button is bound before the check below, which reads the pause button's
		// visibility after this call.
		pict.button.bind(this, activity, product, callback);
		//if the product is not available locally and no download is shown, show the buy button

		if (!isLocallyAvailable && pauseButton.getVisibility() != View.VISIBLE) {
			//NOTE: Initially, all buttons are set to GONE. Here the buy button is set to be visible.

			if (discount.discountPercent > 0) { //if discount
				// A discounted price uses a struck-through title and a vertical layout; otherwise
				// the brand's price span is used with a horizontal layout.
				buyButtons.buyButton.setText(TextFormatter.buildStrikethroughTitle(discount, 11));
				buyButtons.setOrientation(LinearLayout.VERTICAL);
			}
			else {
				buyButtons.buyButton.setText(BrandSpecs.getInstance().buildPriceSpan(activity, discount));
				buyButtons.setOrientation(LinearLayout.HORIZONTAL);
			}

			buyButtons.setButtonVisibility(buyButtons.buyButton, View.VISIBLE);
		}
		for (DownloadButtonHolder button : infoButtons) {
			// Info buttons are bound only when the product is available locally or store-only;
			// otherwise they stay hidden, as their holders' constructors left them.
			if (isLocallyAvailable || isStoreOnly) {
				button.button.bind(this, activity, product, callback);
			}
		}
	}
}

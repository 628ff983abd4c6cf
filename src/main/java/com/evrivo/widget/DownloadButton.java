/*
 * Panel of download and pause buttons, two status texts and a progress bar that shows the download
 * state of one Component of a product. Each constructor inflates download_button into this view
 * and wraps its children in DownloadButtonViews, which starts with the panel and every child GONE.
 * setComponent comes before bind; bind wires the click listeners, and updateState asks
 * BaseDownloadManager for the state and turns on only the children for that state. A child made
 * visible through setChildVisibility also shows the whole panel and runs the on-appear callback,
 * while hide() turns everything off again.
 */
package com.evrivo.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.ProductLauncher;
import com.torvibex.container.StorageVolumes;
import com.torvibex.container.Styleables;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.util.TextFormatter;
import com.torvibex.container.view.ItemViewHolder;
import com.torvibex.component.http_downloader.DownloadTask;
import com.evrivo.branding.BrandSpecs;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Download button with attached progress-bar for dictionary state.
 */
public class DownloadButton extends LinearLayout {
    /**
     * Created in every constructor before readAttributes, since the attribute setters write into
     * downloadButton.
     */
    private DownloadButtonViews views;
    /**
     * Null until setComponent; the download click listener reads its type without a null check.
     */
    private Component component;
    /**
     * Held weakly, so the panel does not keep the callback alive: the caller must hold a strong
     * reference or it may stop running. It starts as an empty reference whose get() returns null.
     */
    private WeakReference<Runnable> onAppearCallback = new WeakReference<>(null);

    public DownloadButton(Context context) {
        super(context);
        // The one-argument constructor reads no attributes, so text and icon stay as the layout
        // defines them.
        views = createViews(context, this);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        views = createViews(context, this);
        readAttributes(context, attrs, 0, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public DownloadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        views = createViews(context, this);
        readAttributes(context, attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DownloadButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        views = createViews(context, this);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Typed handles to the inflated children, tied to the owner so that showing a child can also
     * show the owner.
     */
    private static class DownloadButtonViews {
        final DownloadButton owner;
        final Button downloadButton;
        final Button pauseButton;
        final TextView leftStatus;
        final TextView rightStatus;
        final ProgressBar progressBar;

        DownloadButtonViews(DownloadButton owner) {
            this.owner = owner;
            // The panel and all children start GONE; only setChildVisibility, directly or through
            // setVisibility(View, int), brings the panel back.
            owner.setVisibility(GONE);
            // Download
            downloadButton = (Button) owner.findViewById(R.id.download);
            downloadButton.setVisibility(GONE);
            // Pause
            pauseButton = (Button) owner.findViewById(R.id.pause);
            pauseButton.setVisibility(GONE);
            // Status
            leftStatus = (TextView) owner.findViewById(R.id.status_left);
            leftStatus.setVisibility(GONE);
            rightStatus = (TextView) owner.findViewById(R.id.status_right);
            rightStatus.setVisibility(GONE);
            // Progress
            progressBar = (ProgressBar) owner.findViewById(R.id.progress_bar);
            progressBar.setVisibility(GONE);
        }

        /**
         * Sets visibility of a single view. If it's visible, makes sure
         * the DownloadButton is also visible.
         */
        void setChildVisibility(View child, int visibility) {
            child.setVisibility(visibility);
            // Only VISIBLE has this effect: INVISIBLE or GONE on a child leaves the panel alone
            // and runs no callback. The callback runs on every such call, for example four times
            // in one DOWNLOADING update with known size.
            if (visibility == VISIBLE) {
                owner.setVisibility(visibility);
                Runnable runnable = owner.onAppearCallback.get();
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
    }

    private static DownloadButtonViews createViews(Context context, DownloadButton container) {
        // Passing this view as the root attaches the layout's views to it, which is what lets
        // DownloadButtonViews find them by id.
        LayoutInflater.from(context).inflate(R.layout.download_button, container);
        return new DownloadButtonViews(container);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // Index 1 is read as the button text and index 0 as its icon; values that are not set keep
        // the layout's own. recycle runs in finally, so the TypedArray is returned even when a
        // setter throws.
        TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.Attrs.DownloadButton,
                defStyle, defStyleRes);
        try {
            // Text
            if (ta.hasValue(1)) {
                setDownloadText(ta.getText(1));
            }
            // Icon
            if (ta.hasValue(0)) {
                setDownloadIcon(ta.getDrawable(0));
            }
        } finally {
            ta.recycle();
        }
    }

    /**
     * Updates visual state and returns it.
     */
    public BaseDownloadManager.DownloadState updateState(Product2 product) {
        // The state is queried on each call and not cached.
        BaseDownloadManager.DownloadState state = BaseDownloadManager.getInstance().getStatus(product, component);
        // Each case only turns views on, never off, so views shown for an earlier state stay
        // visible; hide() is what turns them all off.
        switch (state) {
            case MISSED:
                views.setChildVisibility(views.downloadButton, VISIBLE);
                break;
            case ASSETS: // nobreak
            case DOWNLOADED:
                // Don't show anything
                break;
            case DOWNLOADING:
                // Show progress-bar and progress text details
                DownloadTask task = BaseDownloadManager.getInstance().getTask(component);
                if (DownloadTask.isSizeKnown(task)) {
                    // Progress with known size
                    views.leftStatus.setText(getContext().getString(R.string.download_size_of,
                            TextFormatter.formatByteSize(task.downloadedBytes),
                            TextFormatter.formatByteSize(task.request.size)));
                    // Division is done in double so it does not truncate to 0. For example,
                    // 3,145,728 of 12,582,912 bytes gives 0.25 × 100 = 25, shown as "25%"; the
                    // cast truncates, so 99.9 shows as 99.
                    int progressPercent = (int) ((double) task.downloadedBytes / task.request.size * 100.0);
                    // Locale.US keeps the digits ASCII whatever the device locale.
                    views.rightStatus.setText(String.format(Locale.US, "%d%%", progressPercent));
                    views.setChildVisibility(views.rightStatus, VISIBLE);
                    views.progressBar.setIndeterminate(false);
                    views.progressBar.setProgress(progressPercent);
                } else {
                    // Progress with unknown size
                    views.leftStatus.setText(BrandSpecs.getInstance().getDownloadingLabel(getContext().getApplicationContext()));
                    // With unknown size the bar spins indeterminate and the right status text is
                    // not made visible here.
                    views.progressBar.setIndeterminate(true);
                }
                views.setChildVisibility(views.leftStatus, VISIBLE);
                views.setChildVisibility(views.progressBar, VISIBLE);
                views.setChildVisibility(views.pauseButton, VISIBLE);
                break;
            default:
                // Any state not listed above throws.
                throw new IllegalArgumentException();
        }
        return state;
    }

    /**
     * Children are hidden directly rather than through setChildVisibility, so the on-appear
     * callback does not run.
     */
    public void hide() {
        setVisibility(GONE);
        views.downloadButton.setVisibility(GONE);
        views.pauseButton.setVisibility(GONE);
        views.leftStatus.setVisibility(GONE);
        views.rightStatus.setVisibility(GONE);
        views.progressBar.setVisibility(GONE);
    }

    public void bind(ItemViewHolder holder, ActionBarActivity activity, final Product2 product, final Runnable action) {
        if (!product.isCollection()) {
            // Collections keep whatever download text the button already has.
            views.downloadButton.setText(BaseDownloadManager.downloadingText(getContext(), product, component, views.downloadButton, 0.9f, 0.8f));
        }
        views.downloadButton.setOnClickListener(createDownloadListener(holder, activity, product, action));
        views.pauseButton.setOnClickListener(createPauseListener(product, action));
        // With no component, or a DICT component, the listeners are still set but the visual state
        // is not updated here.
        if (component != null && component.getType() != Component.ComponentType.DICT) {
            updateState(product);
        }
    }

    private View.OnClickListener createPauseListener(final Product2 product, final Runnable action) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Try to cancel downloading
                boolean anyDownloadCancelled = BaseDownloadManager.getInstance().cancelDownloads(product, component);
                if (!anyDownloadCancelled) {
                    action.run();
                }
            }
        };
    }

    private View.OnClickListener createDownloadListener(final ItemViewHolder holder, final ActionBarActivity activity, final Product2 product, final Runnable action) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For sound components of a product not available locally, a purchase prompt is
                // shown and the download does not start.
                if (component.getType() == Component.ComponentType.SOUND && promptPurchaseForSound(activity, product, holder)) {
                    return;
                }

                BaseDownloadManager.DownloadState componentState = BaseDownloadManager.getInstance().getStatus(product, component);
                // Any state other than MISSED, such as downloading or downloaded, is handed to the
                // action instead of starting a download.
                if (componentState != BaseDownloadManager.DownloadState.MISSED) {
                    action.run();
                    return;
                }

                // The status is checked again inside the storage callback because it can change
                // between the first check and the callback, and enqueueing a component that is no
                // longer MISSED would start a second download.
                BaseDownloadManager.chooseStorage(activity, component, new AppUtils.Converter<StorageVolumes.StorageVolume, Void>() {
                    @Override
                    public Void apply(StorageVolumes.StorageVolume volume) {
                        BaseDownloadManager dManager = BaseDownloadManager.getInstance();
                        // check the status again before enqueueing
                        if (dManager.getStatus(product, component) == BaseDownloadManager.DownloadState.MISSED) {
                            // Outdated files for the component are deleted before the new download
                            // is enqueued; for dictionaries the product is also marked selected
                            // when the brand asks for the dictionary prompt.
                            dManager.deleteOutdatedFiles(ProductCatalog.getInstance(), component);
                            dManager.enqueueDownload(product, component, volume);
                            if (component.getType() == Component.ComponentType.DICT) {
                                if (BrandSpecs.getInstance().shouldPromptDictionary()) {
                                    ProductLauncher.setSelected(product);
                                }
                            }
                        } else {
                            action.run();
                        }
                        return null;
                    }
                });
            }
        };
    }

    /**
     * Returns true when the purchase dialog was shown, and false when the product is available
     * locally. The activity must be a FragmentActivity for the cast to succeed, and choosing the
     * option clicks the holder's buy button as if it had been tapped.
     */
    private static boolean promptPurchaseForSound(Activity activity, final Product2 product, final ItemViewHolder holder) {
        boolean promptShowed;
        if (product.isAvailableLocally()) {
            promptShowed = false;
        } else {
            DialogFactory.showOptionDialog((FragmentActivity) activity,
                    activity.getString(R.string.promo_buy_to_get_sound_message),
                    new Runnable() {
                        @Override
                        public void run() {
                            holder.buyButtons.buyButton.performClick();
                        }
                    }
            );
            promptShowed = true;
        }
        return promptShowed;
    }

    public Component getComponent() {
        return component;
    }

    public void setComponent(Component component) {
        this.component = component;
    }

    public void setDownloadIcon(int icon) {
        // With a resource id the drawable takes its intrinsic size, and passing 0 for the other
        // sides clears them.
        views.downloadButton.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    public void setDownloadIcon(Drawable icon) {
        // Bounds already set on the drawable are kept; empty bounds fall back to its intrinsic size.
        if (icon != null && icon.getBounds().isEmpty()) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        views.downloadButton.setCompoundDrawables(icon, null, null, null);
    }

    public void setDownloadText(int text) {
        views.downloadButton.setText(text);
    }

    public void setDownloadText(CharSequence text) {
        views.downloadButton.setText(text);
    }

    /**
     * Sets callback which will be called when something inside the buttons panel
     * is made visible.
     *
     * @param callback callback to run when button will come to visible
     */
    public void setOnAppearCallback(Runnable callback) {
        onAppearCallback = new WeakReference<>(callback);
    }

    /**
     * Sets visibility to a specified sub-element of the DownloadButton. Works like default
     * setVisibility except it will set the entire button visibility to "visible" on
     * VISIBLE child's visibility.
     */
    public void setVisibility(View view, int visibility) {
        views.setChildVisibility(view, visibility);
    }
}

/*
 * Dialog that shows the progress of a favourites import. It registers itself as an
 * ImportProgressListener with the BrandSpecs colour set when built, and unregisters when
 * dismissed. The bar stays indeterminate until the first onProgress, then shows a percentage. When
 * an ImportDialogCallback is given, a successful finish replaces the OK button with a clickable
 * text that runs the callback's action and closes the dialog.
 */
package com.evrivo.branding.favourites;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class ImportFavouritesDialog extends Dialog implements ImportProgressListener {
    /**
     * May be null, in which case the dialog only ever offers the OK button.
     */
    private final ImportDialogCallback extras;
    private TextView descriptionView;
    private ProgressBar progressBar;

    private View okButton;

    public ImportFavouritesDialog(Context context) {
        this(context, null);
    }

    public ImportFavouritesDialog(Context context, ImportDialogCallback extras) {
        super(context, R.style.ContainerDialogTheme);
        this.extras = extras;

        // Back and OK both cancel the dialog; touches outside do not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        initViews(context);
    }

    /**
     * Static, so the label can be read without a dialog instance.
     */
    public static String getOpenText() {
        return LaunchApplication.getAppResources().getString(R.string.dlg_import_fav_open);
    }

    private void initViews(Context context) {
        // This registration is undone in DismissListener when the dialog is dismissed.
        BrandSpecs.getInstance().getColorSet().addListener(this);

        View view = LayoutInflater.from(context).inflate(getLayoutId(), null);

        okButton = view.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });


        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setIndeterminate(true);
        // Secondary progress at 100 fills the track behind the primary bar, given the default
        // maximum of 100.
        progressBar.setSecondaryProgress(100);

        // The action view is looked up by resource name at runtime rather than through a generated
        // id.
        descriptionView = (TextView) view.findViewById(getAfterCompleteId());
        descriptionView.setVisibility(View.GONE);


        // Text and click handling are set only when a callback exists. The view stays hidden until
        // onFinished(true).
        if (null != extras) {
            descriptionView.setText(extras.getActionText());
            descriptionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    extras.onAction();
                    dismiss();
                }
            });
        }

        setOnDismissListener(new DismissListener());

        ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(view, vlp);
    }

    public static String getAddText() {
        return LaunchApplication.getAppResources().getString(R.string.dlg_import_fav_add);
    }

    private int getAfterCompleteId() {
        Resources r = getContext().getResources();
        // getIdentifier returns 0 when the package has no id of that name.
        return r.getIdentifier("after_complete_btn", "id", getContext().getPackageName());
    }

    private int getLayoutId() {
        return R.layout.dlg_importing_favourites_olt;
    }

    /**
     * Converts a step count into a percentage of the bar's default range; for example, step 3 of 8
     * gives 0.375 and shows 37. The division is done in float, so of = 0 yields infinity or NaN
     * instead of throwing.
     */
    @Override
    public void onProgress(int respondId, int of) {
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
        }

        float ratio = ((float) respondId / (float) of);
        int p = (int) (ratio * 100);
        progressBar.setProgress(p);
    }

    /**
     * A failure puts the bar back to indeterminate and offers no action. Success fills the bar
     * and, when there is a callback, replaces OK with the action text.
     */
    @Override
    public void onFinished(boolean success) {
        if (!success) {
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setProgress(100);
            if (null != extras) {
                descriptionView.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Supplies the label and the behaviour of the action offered after a successful import.
     */
    public static interface ImportDialogCallback {
        String getActionText();

        void onAction();
    }

    /**
     * Runs on every dismissal, whether by OK, back or the action text, since cancel also
     * dismisses.
     */
    private class DismissListener implements OnDismissListener {


        @Override
        public void onDismiss(DialogInterface dialog) {
            Log.d("shdz", hashCode() + "|\tDismissListenerInternal.onDismiss; unregister InitFavouritesListener");
            BrandSpecs.getInstance().getColorSet().removeListener(ImportFavouritesDialog.this);
        }
    }
}

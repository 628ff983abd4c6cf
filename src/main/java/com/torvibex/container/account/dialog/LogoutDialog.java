/*
 * Confirmation dialog for logging out: it shows the stored login name in the message and, on yes,
 * queues the account for deletion, clears the saved credentials and revokes every purchased
 * product.
 */
package com.torvibex.container.account.dialog;

import android.app.Dialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.account.AccountManager2;
import com.torvibex.container.ivs.IvsManager;
import com.torvibex.container.ivs.IvsSettings;
import com.torvibex.container.catalog.Product2;
import shdd.android.components.activation.model.Credentials;

import java.util.regex.Matcher;

public class LogoutDialog extends Dialog {

    public LogoutDialog(ActionBarActivity activity) {
        super(activity, R.style.ContainerDialogTheme);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        populateView(activity);
    }

    private void populateView(final ActionBarActivity activity) {
        final IvsSettings settings = new IvsSettings(activity.getApplicationContext());

        // In the message, quoteReplacement stops a $ or backslash in the name from being read as a
        // group reference by replaceAll, and htmlEncode makes the name show literally inside the
        // bold tags; a null login appears as the text null.
        final View contentView = LayoutInflater.from(activity).inflate(R.layout.ivs_logout, null);

        ((TextView) contentView.findViewById(R.id.message)).setText(Html.fromHtml(activity
                .getString(R.string.ivs_logout_message)
                .replaceAll("%username%", Matcher.quoteReplacement("<b>" + TextUtils.htmlEncode(String.valueOf(Credentials.load(settings).getLogin())) + "</b>"))
                .replaceAll("%linebreaks%", "<br/><br/>")));

        contentView.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        contentView.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performLogout(activity, settings);
            }
        });

        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void performLogout(ActionBarActivity activity, IvsSettings settings) {
        // The credentials are loaded for the pending delete before they are cleared; swapping
        // those two steps would leave nothing to queue.
        dismiss();

        IvsManager.savePendingDelete(activity.getApplication(), settings, Credentials.load(settings));
        Credentials.clear(settings);
        // Revokes each product whose purchase key is stored.
        for (Product2 product : AccountManager2.getInstance().getPurchasedProducts()) {
            AccountManager2.getInstance().revokeProduct(product);
        }

        AccountManager2.getInstance().getListeners().isAnySyncing();
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

}

/*
 * Dialog listing several unavailable products, each row showing the product's icon and name, with
 * an OK button to close it. Cancel and dismiss report to the optional close listener the same way
 * as in the single-product dialog.
 */
package com.torvibex.container.account.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Product2;

import java.util.List;

public class UnavailableProductsDialog extends Dialog {

    private DialogCloseListener dismissListener;

    public UnavailableProductsDialog(final ActionBarActivity activity, List<Product2> products) {
        super(activity, R.style.ContainerDialogTheme);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        // Cleared after reporting the cancel so the dismiss that follows does not report again.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.onDialogClosed(UnavailableProductsDialog.this, true);
                    dismissListener = null;
                }
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.onDialogClosed(UnavailableProductsDialog.this, false);
                }
            }
        });

        final View contentView = LayoutInflater.from(activity).inflate(R.layout.ivs_unavailable_multiple, null);

        ((TextView) contentView.findViewById(R.id.message)).setText(activity.getString(R.string.ivs_products_unavailable));

        ListView list = (ListView) contentView.findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<Product2>(activity, R.layout.mcatalog_item_in_purchase_dialog, products) {
            private LayoutInflater inflater = activity.getLayoutInflater();

            // Disabled rows cannot be selected or clicked, so the list is for display only.
            @Override
            public boolean isEnabled(int position) {
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled row views are reused; a new row is inflated against the parent without
                // being attached, so the list's layout params apply to it.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.mcatalog_item_in_purchase_dialog, parent, false);
                }

                // The icon resource id is looked up from the app's resources and package name, and
                // the name's parts are joined with <br/>.
                Product2 product = getItem(position);
                ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(product.getResourceId(activity.getResources(), activity.getPackageName()));
                ((TextView) convertView.findViewById(R.id.name)).setText(product.getText("<br/>", true));

                return convertView;
            }
        });

        contentView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public UnavailableProductsDialog setDismissListener(DialogCloseListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }
}

/*
 * Shows a list dialog whose rows are catalog products rather than plain text. The args store
 * product codes as list items, and the replaced adapter uses each row's text as a key into
 * ProductCatalog to fill an icon and a name. Every row reports itself as disabled, so the list
 * does not deliver item taps.
 */
package com.torvibex.container.dialogs;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class CommonDialogProductList extends CommonDialogCharSequenceList {

    /**
     * The raw ArrayList signature matches the parent's raw return type; the call is forwarded to
     * the typed factory.
     */
    @Override
    protected ArrayAdapter createAdapter(ArrayList data) {
        return createProductAdapter(data);
    }

    protected ProductAdapter createProductAdapter(ArrayList<Spanned> data) {
        return new ProductAdapter(getActivity(), data);
    }

    /**
     * Each row's Spanned is a product code, trimmed by setupList, and is turned back into a string
     * to serve as the catalog key.
     */
    private final class ProductAdapter extends ArrayAdapter<Spanned> {

        private final LayoutInflater inflater;

        public ProductAdapter(Context context, ArrayList<Spanned> items) {
            super(context,
                  R.layout.mcatalog_item_in_purchase_dialog,
                  items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Every row reports itself disabled, so ListView does not deliver item clicks for these
         * rows.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given and inflates a new one only otherwise.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mcatalog_item_in_purchase_dialog,
                                               parent,
                                               false);
            }
            final Product2 item = ProductCatalog.getInstance()
                                                .getProduct(
                                                       getItem(position).toString());
            ((ImageView) convertView.findViewById(R.id.icon))
                    .setImageResource(
                           item.getResourceId(getActivity().getResources(),
                                              getActivity().getPackageName()));

            ((TextView) convertView.findViewById(R.id.name))
                    .setText(
                            item.getText("<br/>", true));
            return convertView;
        }
    }

    public static class ProductListArgs extends CharSequenceListArgs {

        /**
         * Plain items are refused so the list can only hold product codes. setProductIds and
         * setItemsRaw call the parent version directly and bypass this override.
         */
        @Override
        public <T extends CharSequenceListArgs> T setItems(List<CharSequence> list) {
            throw new UnsupportedOperationException("use setProductIds otherwise");
        }

        /**
         * Each product contributes its code. A null or empty array stores no items, which hides
         * the list.
         */
        public <T extends ProductListArgs> T setProductIds(Product2... items) {
            if (items == null) {
                super.setItems(null);
            } else {
                List<CharSequence> strings = new ArrayList<>(items.length);
                for (Product2 item : items) {
                    strings.add(item.code);
                }
                super.setItems(strings);
            }
            return (T) this;
        }

        public <T extends ProductListArgs> T setItemsRaw(List<CharSequence> list) {
            super.setItems(list);
            return (T) this;
        }
    }
}

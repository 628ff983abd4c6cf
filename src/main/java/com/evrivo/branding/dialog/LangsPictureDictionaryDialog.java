/*
 * Builds a language picker that takes its entries from the product catalog and splits them into a
 * "full" section of locally available products and a "demo" section holding the rest. onCreate
 * sorts each catalog product, except the brand's first active product, into one of two lists.
 * createContentView passes both lists to LanguageAdapter, which flattens headers and items into
 * one indexed list and records where the headers sit. The row whose language id matches the active
 * list language is shown as checked. Tapping a non-header row stores that product as the search
 * language and moves to the words screen.
 */
package com.evrivo.branding.dialog;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvibex.container.PurchaseType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Language;
import com.evrivo.core.SearchSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Lets the user pick a language, listing full languages and demo languages in separate sections.
 */
public class LangsPictureDictionaryDialog extends CommonDialogFragment
{
    /**
     * Both lists are filled in onCreate and read in createContentView, and they keep the catalog's
     * iteration order because nothing here sorts them.
     */
    private ArrayList<com.evrivo.branding.dialog.LangsPictureDictionaryDialog.LanguageItem> fullLanguages;
    private ArrayList<com.evrivo.branding.dialog.LangsPictureDictionaryDialog.LanguageItem> demoLanguages;

    private AdapterView.OnItemClickListener createItemClickListener(final com.evrivo.branding.dialog.LangsPictureDictionaryDialog.LanguageAdapter adapter) {
        return new AdapterView.OnItemClickListener() //Click handling on the dialog
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                // This runs on every tap, header rows included, before the header check below.
                PurchaseType.refresh();

                // section headers are not clickable
                final int adapterType = adapter.getItemViewType(position);
                // View type 1 marks a section header (see getItemViewType). A header item has no
                // product, so without this check a null product would be passed to setLanguage.
                if (adapterType != 1) {
                    final Adapter listAdapter = adapterView.getAdapter();
                    final LanguageItem languageItem = (LanguageItem) listAdapter.getItem(position);
                    SearchSettings.setLanguage(getActivity(), languageItem.product);

                    DrawerActions.startAndFinish(getActivity(), new Intent(getActivity(), WordsActivity.class));
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        fullLanguages = new ArrayList<com.evrivo.branding.dialog.LangsPictureDictionaryDialog.LanguageItem>();
        demoLanguages = new ArrayList<com.evrivo.branding.dialog.LangsPictureDictionaryDialog.LanguageItem>();


        // collect full and demo languages.
        for ( Product2 product : ProductCatalog.getInstance().getProducts2()) {
            // This is fetched again on every iteration. The comparison is by reference, so only
            // that exact product object is left out of both sections.
            final Product2 collectionHeader = BrandSpecs.getInstance().getFirstActiveProduct();
            if (product != collectionHeader) {
                final LanguageItem item = new LanguageItem();
                item.product = product;
                item.label = product.getLocalizedText(" ");
                // Locally available products go to the full section and all others go to the demo
                // section.
                final List<LanguageItem> container =
                        product.isAvailableLocally() ? fullLanguages : demoLanguages;

                // Exclude Arabic from language list
                // for Android SDK <= 4.1 if it not available locally.
                if (product.langTo.equals(Language.Arabic.code) && Build.VERSION.SDK_INT <= 16 && !product.isAvailableLocally()) {
                   continue;
                }

                container.add(item);
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The list is created in code rather than inflated. Single choice mode is what lets
        // setItemChecked mark exactly one row.
        ListView listView = new ListView(getActivity());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        LanguageAdapter adapter = new LanguageAdapter(getActivity());
        String fullText = ResourceUtils.getStringByName("select_language_full");
        String demoText = ResourceUtils.getStringByName("select_language_demo");

        //bound the text to adapter.
        adapter.addSection(fullText, fullLanguages);
        // Full comes before demo, and an empty list adds neither its header nor any rows. Example:
        // 3 full and 2 demo items give header 0, languages 1–3, header 4 and languages 5–6, so
        // headerPositions is {0, 4}.
        adapter.addSection(demoText, demoLanguages);
        listView.setAdapter(adapter);

        // Highlight the currently active language.
        long currentLang = SearchSettings.getActiveListLanguage();
        // The returned index counts header rows as well, so it matches the ListView position
        // directly.
        int langPosition = adapter.findPositionById(currentLang);
        if (langPosition != -1) {
            listView.setItemChecked(langPosition, true);
        }
        listView.setOnItemClickListener(createItemClickListener(adapter));
        // A null divider with zero height removes the separators between rows.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setFocusable(false);
        listView.setFocusableInTouchMode(false);
        return listView;
    }
    @Override
    public void onClick(View v)
    {
        // The negative button dismisses the dialog, and super.onClick still runs afterwards for
        // every view.
        if(v.getId() == com.langenscheidt.german.phrasebooks.R.id.common_dialog_btn_negative){
            dismiss();
        }
        super.onClick(v);
    }

    /**
     * Header rows use this class with only label set and product left null. Language rows set both
     * fields.
     */
    private class LanguageItem implements Comparable
    {
        public String label;
        public Product2 product;

        public int compareRank(LanguageItem item) {

            // Orders items by the position of their products.
            return this.product.getPosition() - item.product.getPosition();
        }

        public int compareTo(Object another)   {
            return this.compareRank((LanguageItem) another);
        }
    }

    private class LanguageAdapter extends BaseAdapter {
        /**
         * items holds header and language rows in display order, and headerPositions holds the
         * indices of the header rows within items.
         */
        private ArrayList<LanguageItem> items = new ArrayList<LanguageItem>();
        private TreeSet<Integer> headerPositions = new TreeSet<Integer>();

        private LayoutInflater inflater;
        private Context context;

        LanguageAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Builds the header row view: 22sp gray text with 16dp horizontal and 5dp vertical
         * padding, converted to pixels.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private TextView createTextView() {
            final TextView textView;
            final float sectionTextSize = 22f;
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sectionTextSize);
            final int sectionsPadding = DeviceUtils2.dpToPx(16);
            final int sectionVerticalPadding = DeviceUtils2.dpToPx(5);
            textView.setPadding(sectionsPadding, sectionVerticalPadding, sectionsPadding, sectionVerticalPadding);
            final int sectionTextColor = Color.GRAY;
            textView.setTextColor(sectionTextColor);
            return textView;
        }

        /**
         * Retrieves the position of the item whose language has the given id.
         *
         * @param id id of the language.
         * @return index of the item in the list, when found, -1 otherwise.
         */
        int findPositionById(long id) {

            int found = -1;
            // A linear scan that returns the first match. Header rows are skipped because their
            // product is null.
            for(int i = 0; i < items.size(); ++i) {
                final Product2 product2 = items.get(i).product;
                if (product2 != null) {
                    Language cl = Language.fromCode(product2.langTo);
                    if (cl.getId() == id) {
                        found = i;
                        break;
                    }
                }
            }

            return found;
        }
        public LanguageItem getLanguage(int position) {
            return items.get(position);
        }

        /**
         * The header's index is recorded as size − 1 right after it is added and before its
         * languages are appended, so the recorded index is exactly the header's position.
         */
        void addSection(String header, List<LanguageItem> languageItems) {
            if (!languageItems.isEmpty()) {
                final LanguageItem item = new LanguageItem();
                item.label = header;
                items.add(item);
                headerPositions.add(items.size() - 1);
                items.addAll(languageItems);
                notifyDataSetChanged();
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row. That method accepts
            // only type 0, so header rows cannot be selected.
            return false;
        }
        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == 0;
        }

        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int position) {
            return getLanguage(position);
        }

        /**
         * The id is simply the position, so it is stable only as long as addSection is not called
         * again.
         */
        @Override
        public long getItemId(int position) {
            // position is item id, our list is constant
            return position;
        }
        @Override
        public int getViewTypeCount() {
            // Two types, where 0 is a language row and 1 is a header. The count must match the
            // values getItemViewType returns so that recycled views come back with the matching
            // type.
            return 2;
        }
        @Override
        public int getItemViewType(int position) {
            return headerPositions.contains(position) ? 1 : 0;
        }

        class ViewHolder {
            TextView nameView;
            ImageView flagView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is created on every call, but on the recycled path it is replaced by
            // the holder stored in the view's tag.
            ViewHolder holder = new ViewHolder();

            int type = getItemViewType(position);
            // ListView recycles views per view type, so a recycled convertView always carries the
            // holder built for this same type.
            if (convertView == null) {
                switch (type) {
                case 0:
                    convertView = inflater.inflate(com.langenscheidt.german.phrasebooks.R.layout.lang_dialog, null);
                    holder.nameView = (TextView) convertView.findViewById(com.langenscheidt.german.phrasebooks.R.id.tv_lang_dialog);
                    holder.flagView = (ImageView) convertView.findViewById(com.langenscheidt.german.phrasebooks.R.id.iv_lang_dialog);
                    break;
                case 1:
                    convertView = createTextView();
                    holder.nameView = (TextView) convertView;
                    break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Only the label text is bound for each position, whether the row is a header or a
            // language.
            holder.nameView.setText(items.get(position).label);

            return convertView;
        }
    }
}

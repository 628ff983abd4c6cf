/*
 * Holds the views of one word row, found by id in an inflated layout. Any id missing from that
 * layout leaves its field null. The view constructor applies the word-item font style to every
 * text view found. updateTextSizes later scales those views from the search settings. bindSound
 * wires the row's sound view either to a result listener or to the session's word display.
 */
package com.evrivo.core.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.FontHelper;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.DictionaryKey;
import com.evrivo.core.ResultListener;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;

/**
 * Describes item view holder used in getting template of view. 
 *
 */
public class ItemViewHolder {

	public int position;
	public int type;
	public DictionaryKey key;
	public int listId;
	public boolean fromLookup;
    public boolean hasVariants = false;
	public TextView pathView;

	public TextView textView;
	public TextView text1View;
	public TextView text2View;
	public TextView text3View;
	public TextView folderView;
	
	/**
	 * Collects the six text views so font and size changes can loop over them. Null entries stand
	 * for ids absent from the layout.
	 */
	protected TextView[] textViews;
	
	public View soundView;
	public ImageView leftIconView;	
	public ImageView rightIconView;
	public ImageView topIconView;
	public LinearLayout parentLayout;
	
	/**
	 * Leaves every field null, textViews included. Only holders built with the view constructor
	 * can call updateTextSizes.
	 */
	public ItemViewHolder() {}
	
	public ItemViewHolder(Context context, View view) {
		pathView = (TextView) view.findViewById(R.id.path);

		textView = (TextView) view.findViewById(android.support.v7.appcompat.R.id.text);
		text1View = (TextView) view.findViewById(R.id.text1);
		text2View = (TextView) view.findViewById(android.support.v7.appcompat.R.id.text2);
		text3View = (TextView) view.findViewById(R.id.text3);
		
		folderView = (TextView) view.findViewById(R.id.folder_name);
		
		textViews = new TextView[] {pathView, textView, text1View, text2View, text3View, folderView};
		for (TextView tv : textViews) {
		    if (tv != null)	applyFontStyle(context, tv);
		}
		soundView = view.findViewById(R.id.sound);
		leftIconView = (ImageView) view.findViewById(R.id.icon_left);
		rightIconView = (ImageView) view.findViewById(R.id.icon_right);
		// This id is looked up by name at run time rather than through a generated R constant.
		topIconView = (ImageView) view.findViewById(ResourceUtils.getIdResourceId("icon_top"));
		parentLayout = (LinearLayout) view.findViewById(R.id.parent);

	}
	
	/**
	 * Apply font styles without resetting sizes.
	 * @param context - the Context
	 * @param v - the text view
	 */
	public static void applyFontStyle(Context context, TextView v){
		// A registered word-item style wins. Otherwise the view keeps its current bold and italic
		// flags: BOLD_ITALIC sets both b and i, and a null typeface counts as NORMAL. A typeface
		// with those flags comes from FontManager.
		if (FontHelper.hasStyle(FontHelper.TextStyle.WORD_ITEM)){
			FontHelper.applyStyle(FontHelper.TextStyle.WORD_ITEM, v);
		} else {
			Typeface tf = v.getTypeface();
			int style = (tf != null) ? tf.getStyle() : Typeface.NORMAL;
			boolean b = (style == Typeface.BOLD) || (style == Typeface.BOLD_ITALIC);
			boolean i = (style == Typeface.ITALIC) || (style == Typeface.BOLD_ITALIC);
			tf = FontManager.getTypeface(context, b, i);
			FontHelper.TypefaceApplier.applyTypefaceStyle(v, tf, style);
		}
	}
	
	public void updateTextSizes() {
		for (TextView tv : textViews) {
		    if (tv == null) continue;
            // textView and folderView get the full scale, pathView gets scale minus 6 and the rest
            // get scale minus 3. With a scale of 18 that gives 18, 12 and 15.
            // TextView.setTextSize(float) reads these values as sp.
            tv.setTextSize((tv != textView && tv != folderView) ? (SearchSettings.getScale() - (tv == pathView ? 6 : 3)) : SearchSettings.getScale());
		}
	}
	
	public void bindSound(final ResultListener listener, final WordItem item) {
        // Rows whose position is -1 get no sound handler. hasVariants is recorded at bind time
        // from the item.
        if (-1 != position) {
            hasVariants = item.hasVariants();
            // Keeps the sound view from taking focus away from its row.
            soundView.setFocusable(false);
            soundView.setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(View view) {
                    try {
                        // Items without a dictionary index go to the listener, which receives this
                        // holder. Any other item is shown through the current session. Any
                        // exception is printed and swallowed.
                        if (!item.hasDictionaryIndex()) {
                            listener.onResult(ItemViewHolder.this);
                        } else {
                            LaunchApplication.getInstance().getOrCreateSession().showWordResult(item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
	}
}

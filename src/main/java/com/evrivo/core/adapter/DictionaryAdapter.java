/*
 * Base list adapter that draws word items from a Dictionary. getView fetches the item for a
 * position and passes it to bindItem. bindItem reuses a recycled view's holder or inflates a new
 * view through newItemView, then lets the subclass's bindView fill it and sets a brand-specific
 * background. The active flag goes into every default word lookup, and the count comes from the
 * dictionary's word count unless a subclass overrides it. A static helper applies font and style
 * spans to text.
 */
package com.evrivo.core.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.ResourceUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.ResultListener;
import com.evrivo.core.SearchType;
import com.evrivo.core.WordItem;
import com.evrivo.widget.FitWidthSquareCardViewLayout;
import com.evrivo.widget.HalfSelectionAwareLinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class DictionaryAdapter extends BaseAdapter {

    protected Dictionary dictionary;
    public ActionBarActivity activity;
    protected LayoutInflater inflater;
    /**
     * Stays Undefined until setSortMode is called; this class only stores it for getSortMode.
     */
    protected SearchType sortMode = SearchType.Undefined;
    /**
     * Controls whether bindItem resets a holder's text sizes before each bind; subclasses may
     * switch it off.
     */
    protected boolean recycleHolders = true;
    /**
     * Set to true in the constructor and passed to the dictionary as the last argument of each
     * default getWordItem lookup.
     */
    private boolean active;
    protected ViewType viewType = ViewType.UNDEFINED;

    public DictionaryAdapter(ActionBarActivity context, Dictionary dict){
        this.activity = context;
        this.dictionary = dict;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.active = true;
    }

    /**
     * The holder is stored as the view's tag when the view is first inflated, so any convertView
     * passed here must come from this adapter. With a null item the view is returned without
     * binding or background and keeps its earlier content.
     */
    public View bindItem(int position, WordItem item, View convertView){
        ItemViewHolder holder;
        if (convertView == null) {
            convertView = newItemView();
            holder = new ItemViewHolder(activity, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        if (recycleHolders)
            holder.updateTextSizes(); // Reset all item view state
        if (item != null) {
            bindView(position, holder, item);
            applyBackground(convertView, item, position);
        }
        return convertView;
    }

    /**
     * Returns an empty container at once and fills it later. After position * 7 milliseconds it
     * adds a square card with a centred icon, sets padding and background, and binds the item. For
     * example, position 10 gets its content after 70 ms, so the list shows it blank until then.
     */
    protected View createDelayedItemView(final Context context, final int position, final WordItem item) {
            View result = new HalfSelectionAwareLinearLayout(context);
            result.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FitWidthSquareCardViewLayout cardView = new FitWidthSquareCardViewLayout(context);
                    ImageView iconView = new ImageView(context);
                    ViewGroup.LayoutParams cardViewLayoutParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The anonymous subclass's initializer sets gravity so the icon is centred
                    // inside the card.
                    ViewGroup.LayoutParams iconViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT) {
                        {
                            gravity = Gravity.CENTER;
                        }
                    };
                    int padding = context.getResources().getDimensionPixelSize(ResourceUtils.getDimenId("inside_category_pad"));
                    result.setPadding(padding, padding, padding, padding);
                    result.setBackgroundResource(R.color.empty_space_fill_color);
                    result.setId(R.id.parent);
                    iconView.setId(R.id.icon_left);
                    cardView.addView(iconView, iconViewLayoutParams);
                    ((HalfSelectionAwareLinearLayout) result).addView(cardView, cardViewLayoutParams);
                    ItemViewHolder holder = new ItemViewHolder(activity, result);
                    if (item != null) {
                        bindView(position, holder, item);
                    }
                }
            }, position * 7);
            return result;
    }

    /**
     * The default lookup passes no headword and false, with the adapter's active state as the last
     * argument.
     */
    public WordItem getWordItem(int position){
        return dictionary.getWordItem(null, position, false, isActive());
    }

    public abstract ResultListener getSectionHeader();
    public abstract void bindView(int position, ItemViewHolder holder, WordItem item);

    protected void applyBackground(View convertView, WordItem item, int position) {
        convertView.setBackgroundDrawable(BrandSpecs.getInstance().getItemBackground(item, activity, dictionary, position, this));
    }

    public void setSortMode(SearchType sortType) {
        sortMode = sortType;
    }

    /**
     * Does nothing here; subclasses that highlight words override it.
     */
    public void setHighlightedWords(final HashSet<String> set) {
    }

    protected void setActive(boolean active) {
        this.active = active;
    }

    protected abstract View newItemView();

    public boolean isActive() {
        return active;
    }

    public SearchType getSortMode() {
        return this.sortMode;
    }

    /**
     * Follows the dictionary's current word count, so it changes whenever the dictionary's list
     * does.
     */
    @Override public int getCount(){
        return dictionary.getWordCount();
    }

    @Override public Object getItem(int position){
        return getWordItem(position);
    }

    /**
     * Item ids are simply the positions.
     */
    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        return bindItem(position, getWordItem(position), convertView);
    }

    public Dictionary getDictionary() {
        return this.dictionary;
    }

    public ViewType getViewType() {
        return viewType;
    }

    /**
     * Reuses the input when it is already Spannable, so its spans change in place; otherwise wraps
     * it in a new SpannableString. Two spans cover the whole text: a font span with the typeface
     * for the bold/italic pair, and a matching StyleSpan. For example, italic true and bold false
     * gives Typeface.ITALIC.
     */
    public static Spannable styleText(final CharSequence in, final Context context, final boolean italic, final boolean bold) {
		Spannable out;
		if (in instanceof Spannable) out = (Spannable) in;
		else {
			out = new SpannableString(in);
		}
		List<Object> characterStyles = new ArrayList<Object>(2);
		characterStyles.add(new FontManager.FontSpan(FontManager.getTypeface(context, bold, italic)));
		characterStyles.add(new StyleSpan(italic ? bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC : bold ? Typeface.BOLD : Typeface.NORMAL));
		for (Object characterStyle : characterStyles)
			out.setSpan(characterStyle, 0, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return out;
	}

    /**
     * Kind of list an adapter shows; UNDEFINED until a subclass sets viewType in its constructor.
     */
    public enum ViewType {
        UNDEFINED,
        SIMPLE_DICT,
        FTS,
        CUSTOM_LIST,
        WILDCARD_SIMILAR_ANAGRAM;
    }

}

/*
 * Displays shared text in which every word that has dictionary entries becomes a clickable,
 * highlighted span. Clicking a span selects it and asks ShareActivity to show that word's
 * morphology result. setContent stores the results and text; spans are built on the first
 * onResume, or right away on later setContent calls once content has loaded. Selection changes
 * swap the replacement span drawn over a word and then reset the text view so the change is drawn.
 * selectWord keeps the selection in step with the word item chosen elsewhere.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;
import com.evrivo.morphology.MorphologyAnalyzer.MorphologyResult;

import java.util.LinkedList;

public class ShareWordsFragment extends Fragment
{

	/**
	 * Widens the measured word by padding on each side plus one dp, leaving room for a background.
	 * density is one dp in pixels, computed once; e.g. density 2, padding 8, text width 40 gives
	 * 2+16+40 = 58.
	 */
	private abstract static class PaddedReplacementSpan extends ReplacementSpan
	{
		static float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				LaunchApplication.getInstance().getResources().getDisplayMetrics());
		float padding;
		int color;

		PaddedReplacementSpan(float padding, int color)
		{
			this.padding = padding;
			this.color = color;
		}

		@Override public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
		{
			return (int) (density + padding * 2 + paint.measureText(text.subSequence(start, end).toString()));
		}
	}

	private static class RoundedHighlightSpan extends PaddedReplacementSpan
	{
		private int fillColor;
		private int shadowColor;
		private float radius;

		private RoundedHighlightSpan(float padding, int color, int fillColor, int shadowColor, float radius)
		{
			super(padding, color);
			this.fillColor = fillColor;
			this.shadowColor = shadowColor;
			this.radius = radius;
		}

		/**
		 * The rounded box spans from x+1dp to x+2·padding+length and stops 4dp above bottom. The
		 * shadow is cleared before the text is drawn, so the text itself has no shadow. The text
		 * sits at padding and 1dp lower.
		 */
		@Override public void draw(Canvas canvas, CharSequence text, int start, int end,
								   float x, int top, int y, int bottom, Paint paint)
		{
			float length = paint.measureText(text.subSequence(start, end).toString());
			paint.setColor(fillColor);
			paint.setShadowLayer(density * 2, 0, density, shadowColor);
			canvas.drawRoundRect(
					new RectF(x + density, top, x + padding * 2 + length, bottom - density * 4),
					radius, radius, paint);
			paint.clearShadowLayer();
			paint.setColor(color);
			canvas.drawText(text, start, end, x + padding, y + density * 1, paint);
		}
	}

	private static class PlainHighlightSpan extends PaddedReplacementSpan
	{
		private PlainHighlightSpan(float padding, int color)
		{
			super(padding, color);
		}

		/**
		 * No background is drawn, only coloured text with the underline flag added to the supplied
		 * paint.
		 */
		@Override public void draw(Canvas canvas, CharSequence text, int start, int end,
								   float x, int top, int y, int bottom, Paint paint)
		{
			paint.setColor(color);
			paint.setFlags(paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
			canvas.drawText(text, start, end, x + padding, y, paint);
		}
	}

	/**
	 * Ties one morphology result to its character range and owns the replacement span that
	 * currently draws that range.
	 */
	class WordClickSpan extends ClickableSpan
	{
		/**
		 * The word item for this entry, set to the first one on selection and replaced by
		 * selectWord when another matching item is chosen.
		 */
		WordItem item;
		MorphologyResult entry;
		private ReplacementSpan span;
		private int start;
		private int end;

		private WordClickSpan(MorphologyResult entry, int start, int end)
		{
			this.entry = entry;
			this.start = start;
			this.end = end;
			applyStyle(false);
		}

		/**
		 * Any previous replacement span is removed first, so only one drawing span covers the
		 * range. When selected, or when the brand does not use underlines, a rounded highlight is
		 * used: padding 4dp with underlines or 10dp without, radius 4dp, and selected or
		 * unselected colours. Otherwise a plain underlined span with 4dp padding is used.
		 * Selecting reads getFirst, so the entry needs at least one word item; buildSpans only
		 * creates spans for such entries.
		 */
		private void applyStyle(boolean selected)
		{
			if (selected)
				item = entry.wordItems.getFirst();

			if (span != null)
				spannable.removeSpan(span);

			spannable.setSpan(span = (selected || !BrandSpecs.getInstance().useUnderlinedWords()) ?
							new RoundedHighlightSpan(
									TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
											BrandSpecs.getInstance().useUnderlinedWords() ? 4 : 10, getResources().getDisplayMetrics()),
									Color.parseColor(selected ? "#ffffff" : "#393939"),
									Color.parseColor(selected ? "#002c70" : "#eaeaea"),
									Color.parseColor("#666666"),
									TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()))
							:
							new PlainHighlightSpan(
									TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()),
									Color.parseColor("#002c70")),
					start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		@Override public void onClick(View view)
		{
			// Clicking the already selected word does nothing.
			if (selectedSpan != this)
				selectSpan(this, true);
		}

		/**
		 * Left empty so ClickableSpan's default link colour and underline are not applied; the
		 * look comes only from the replacement span.
		 */
		@Override public void updateDrawState(TextPaint ds) {
		}
	}

	private boolean contentLoaded;
	private ScrollView scrollView;
	private TextView textView;
	private ShareActivity activity;
	private SpannableStringBuilder spannable;
	private LinkedList<MorphologyResult> items;
	private LinkedList<WordClickSpan> spans;
	private String text;

	WordClickSpan selectedSpan;
	/**
	 * Appended to every text by setContent; buildSpans shrinks its final character.
	 */
	private static String separator = "\n ";

	/**
	 * The old selection is restyled before the new one. Resetting the text makes the view show the
	 * changed spans. fromClick is passed on to the activity.
	 */
	private void selectSpan(final WordClickSpan clickSpan, boolean fromClick)
	{
		if (selectedSpan != null)
			selectedSpan.applyStyle(false);

		selectedSpan = clickSpan;
		selectedSpan.applyStyle(true);

		textView.setText(spannable);
		activity.showMorphologyResult(selectedSpan.entry, fromClick);
	}

	private void initView()
	{
		// LinkMovementMethod is what delivers taps to the ClickableSpans.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		buildSpans();
	}

	private void buildSpans()
	{
		WordClickSpan span = null;
		selectedSpan = null;
		spannable = new SpannableStringBuilder(text);
		spans = new LinkedList<WordClickSpan>();
		int position0 = 0;
		// the first word that has translations gets selected
		WordClickSpan lastSpan = null;
		for (MorphologyResult entry : items) {
			// The search starts after the previous word, so repeated words map to successive
			// occurrences; e.g. "the cat the" gives positions 0, 4 and 8. Each result's word must
			// appear in order in the text.
			int position = text.indexOf(entry.word, position0);
			if (!entry.wordItems.isEmpty()) {
				spannable.setSpan(
						(span = new WordClickSpan(entry, position, position + entry.word.length())),
						position, position + entry.word.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spans.add(span);
			}
			else
				span = null;

			// Advances even for words without entries, so later searches skip past them.
			position0 = position + entry.word.length();
			if (lastSpan == null && span != null)
				lastSpan = span;
		}

		// shrink the trailing separator character
		spannable.setSpan(new RelativeSizeSpan(0.01f),
				text.length() - 1, text.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// New content always starts scrolled to the top.
		scrollView.scrollTo(0, 0);

		// If no word has entries, the text is shown unselected and the purchase dialog is shown
		// instead.
		if (lastSpan == null) {
			textView.setText(spannable);
			activity.showPurchaseDialog();
		}
		else selectSpan(lastSpan, false);
	}

	@Override public void onResume()
	{
		super.onResume();
		// Spans are built only once the views exist; later content arrives through setContent,
		// which rebuilds directly.
		if (!contentLoaded) {
			initView();
			contentLoaded = true;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.share_words, null);
		scrollView = (ScrollView) view.findViewById(R.id.scroll);
		// Software rendering is needed for the shadow layer that RoundedHighlightSpan draws under
		// its rectangles, because hardware-accelerated canvases on older platform versions do not
		// draw shadows for shapes.
		scrollView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		textView = (TextView) view.findViewById(android.support.v7.appcompat.R.id.text);
		return view;
	}

	@Override public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = (ShareActivity) activity;
	}

	void selectWord(WordItem wordItem)
	{
		// A word item that matches the selected entry, by real list id and position, only updates
		// the selected item. Otherwise the selection is cleared and redrawn unselected. A null
		// item, or no selection, changes nothing.
		if (selectedSpan != null && wordItem != null) {
			for (WordItem item : selectedSpan.entry.wordItems)
				if (wordItem.getRealListId() == item.getRealListId() &&
					wordItem.getPosition() == item.getPosition()) {
					selectedSpan.item = item;
					return;
				}
			selectedSpan.applyStyle(false);
			selectedSpan = null;
			textView.setText(spannable);
		}
	}

	void setContent(LinkedList<MorphologyResult> items, String text)
	{
		this.items = items;
		this.text = text + separator;
		if (contentLoaded)
			buildSpans();
	}

	void setEnabledState(boolean b)
	{
		// Inverted: passing true disables the text view.
		textView.setEnabled(!b);
	}

	public LinkedList<MorphologyResult> getItems() {
		return items;
	}
}

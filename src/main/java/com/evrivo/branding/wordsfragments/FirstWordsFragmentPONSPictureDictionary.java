/*
 * Shows picture-dictionary words either as a plain word grid or, after a query, as search results,
 * with a two-tab language switch above the grid when the dictionary's source language differs from
 * the active list language. onCreateView builds the tabs and wires them through setActiveTab; a
 * tab change re-runs the current input text, and setSearchText and onQueryPrepared read the
 * checked tab to pick the search direction and to show or hide the tabs. The static fromChecked
 * flag and radioGroupId are shared by every instance of this class. A scroll listener records the
 * first visible item on tablets, and onConfigurationChanged scrolls back to it after the next
 * draw.
 */
package com.evrivo.branding.wordsfragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.dialog.RegisterDialog;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Language;
import com.evrivo.core.ResultListener;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.CountedAdapter;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.adapter.SearchResultAdapter;
import com.evrivo.core.adapter.SelectionHost;
import com.evrivo.core.adapter.WordItemAdapter;
import com.evrivo.input.SearchType;

import java.util.ArrayList;
import java.util.List;

public class FirstWordsFragmentPONSPictureDictionary extends WordsFragmentPONSPictureDictionary {
	/**
	 * Static, so the last tab chosen in any instance is what isFromChecked reports; setActiveTab
	 * resets it to true whenever a view is created.
	 */
	private static boolean fromChecked;
	
	/**
	 * Generated once when the class loads, so every radio group this class builds carries the same
	 * id, and lookups through activity.findViewById find the first one in the activity's
	 * hierarchy.
	 */
	private static final int radioGroupId = ResourceUtils.generateViewId();
	private int lastPosition = 0;
	
	/**
	 * Builds two equal-width tabs, native language first and foreign language second, each tagged
	 * with the SearchType it selects, and starts with the first tab checked. Each tab's background
	 * is a state-colored layer covered by a plain background layer inset from the bottom by
	 * borderWidth, so only a strip of that height at the bottom takes the checked color. At a
	 * density of 2.0, borderWidth is 4 px, giving 20 px top padding and 28 px bottom padding.
	 */
	private static RadioGroup buildRadioGroup(Context context, int languageFrom, int languageTo) {
		String nativeTitle = Language.fromId(languageFrom).getNameKey();
		String foreignTitle = Language.fromId(languageTo).getNameKey();
		RadioGroup radioGroup = new RadioGroup(context);
		radioGroup.setId(radioGroupId);
		radioGroup.setOrientation(RadioGroup.HORIZONTAL);
		radioGroup.setBackgroundResource(com.langenscheidt.german.phrasebooks.R.color.word_list_background);
		RadioButton[] radioButtons = new RadioButton[2];
		radioButtons[0] = new RadioButton(context);
		radioButtons[0].setText(ResourceUtils.getLocalizedString(nativeTitle, ""));
		radioButtons[0].setTag(SearchType.PICTURE_DICTIONARY_FROM);
		radioButtons[1] = new RadioButton(context);
		radioButtons[1].setText(ResourceUtils.getLocalizedString(foreignTitle, ""));
		radioButtons[1].setTag(SearchType.PICTURE_DICTIONARY_TO);
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		int paddingSide = 0;
		int bgColor = res.getColor(com.langenscheidt.german.phrasebooks.R.color.word_list_background);
		int checkedTextColor = Color.WHITE;
		int checkedBgColor = Color.rgb(232, 217, 64);
		int uncheckedTextColor = Color.rgb(203, 234, 253);
		int borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
		for (RadioButton rb : radioButtons) {
			StateListDrawable slv = new StateListDrawable();
			slv.addState(new int[] {android.R.attr.state_checked}, new ColorDrawable(checkedBgColor));
			slv.addState(StateSet.WILD_CARD,  new ColorDrawable(bgColor));
			ColorDrawable backColor = new ColorDrawable(bgColor);
			LayerDrawable ld = new LayerDrawable(new Drawable[]{slv, backColor});
			ld.setLayerInset(1, 0, 0, 0, borderWidth);
			// The upper-casing reads the text set above, so it must come after setText.
			rb.setText(rb.getText().toString().toUpperCase());
			rb.setGravity(Gravity.CENTER);
			rb.setButtonDrawable(null);
			rb.setBackgroundDrawable(ld);
			rb.setPadding(paddingSide, borderWidth * 5, paddingSide, borderWidth * 7);
			// Pressed and checked states both use white text; any other state falls through to the
			// wildcard and uses the light blue color.
			ColorStateList csl = new ColorStateList(
				    new int[][] { new int[] { android.R.attr.state_pressed },
				                  new int[] { android.R.attr.state_checked },
				    			  StateSet.WILD_CARD},
				    new int[] { checkedTextColor, checkedTextColor, uncheckedTextColor }
				);
			rb.setTextColor(csl);
		}
		radioGroup.addView(radioButtons[0], new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		radioGroup.addView(radioButtons[1], new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		radioButtons[0].setChecked(true);
		return radioGroup;
	}

	@Override
	protected View createPictureView(Context context, AttributeSet atts) {
		GridView content = new GridView(context, atts);
		int horSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7F, getResources().getDisplayMetrics());
		content.setHorizontalSpacing(horSpace);
		content.setVerticalSpacing(horSpace);
		int hvSpace = horSpace * 2;
		content.setPadding(hvSpace, hvSpace, hvSpace, 3);	
		return content;
	}

	/**
	 * Writes fixed values into the first three rows and two columns of stateMatrix, choosing one
	 * of two value sets by multiTab; a smaller array throws ArrayIndexOutOfBoundsException.
	 */
	public static void fillStateMatrix(boolean multiTab, int[][] stateMatrix) {
		if (multiTab) {
			stateMatrix[0][0] = 1;
			stateMatrix[0][1] = 1;
			stateMatrix[1][0] = 1;
			stateMatrix[1][1] = 2;
			stateMatrix[2][0] = 2;
			stateMatrix[2][1] = 3;
		}
		else {
			stateMatrix[0][0] = 2;
			stateMatrix[0][1] = 3;
			stateMatrix[1][0] = 3;
			stateMatrix[1][1] = 4;
			stateMatrix[2][0] = 3;
			stateMatrix[2][1] = 4;
		}		
	}

	/**
	 * Returns true only when dictionary.search reports a count of zero for the text.
	 */
	private boolean hasMatches(Dictionary dictionary, String text) {
		int resultCount = dictionary.search(text, "");
		return resultCount == 0; 
	}
	
	public static boolean isFromChecked() {
		return fromChecked;
	}

	/**
	 * Gives both tabs one shared listener. The listener posts its work to the next message so that
	 * it runs after the check change has finished. It re-applies the current input text first and
	 * then updates fromChecked. The button being unchecked also fires the listener, but only the
	 * newly checked button sets fromChecked. When the content holds no radio group, only the flag
	 * reset takes effect.
	 */
	private void setActiveTab(View content) {
		View radioGroup = content.findViewById(radioGroupId);
		fromChecked = true;
		if (radioGroup instanceof RadioGroup) {
			ViewGroup vg = (ViewGroup) radioGroup;
			int childCount = vg.getChildCount();
			CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					new Handler().post(new Runnable() {
						
						@Override
						public void run() {
							if (inputField != null) {
								applySearchText(inputField.getText());
							}
							if (isChecked) {
								fromChecked = buttonView.getTag() ==  SearchType.PICTURE_DICTIONARY_FROM;
							}
						}
					});
				}
			}; 
			for (int i = 0; i < childCount; i++) {
				View child = vg.getChildAt(i);
				if (child instanceof RadioButton) {
					RadioButton rb = (RadioButton) child;
					rb.setOnCheckedChangeListener(listener);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When the two languages differ, the content from the superclass is wrapped in a vertical
		// layout below the tabs, and that wrapper is returned in its place.
		View content = super.onCreateView(inflater, container, savedInstanceState);
		WordsActivity act = activity;
		if (content != null && act != null) {
			Dictionary dictionary = act.productTheme.getCurrentDictionary();
			int nativeLang = dictionary.getLanguageFrom();
			int foreignLang = SearchSettings.getActiveListLanguage();
			if (nativeLang != foreignLang) {
				LinearLayout linearLayout = new LinearLayout(act);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				View tabsView = buildRadioGroup(act, nativeLang, foreignLang);
				linearLayout.addView(tabsView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				linearLayout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				content = linearLayout;
			}
		}
		setActiveTab(content);
		return content;
	}

	@Override
	protected CountedAdapter createAdapter(ActionBarActivity activity, Dictionary dictionary) {
		int dictionaryIndex = dictionary.getCurrentListId();
		int productIndex = dictionary.getWordCount();
		return new SearchResultAdapter(activity, dictionary, dictionaryIndex, productIndex, isSelectable()) {

			@Override
			public boolean isEnabled(int position) {
				return true;
			}

			@Override
			public ResultListener getSectionHeader() {
				return FirstWordsFragmentPONSPictureDictionary.this;
			}
		};
	}

	@Override
	protected CountedAdapter createAdapter(Dictionary dictionary) {
		int dictionaryIndex = dictionary.getCurrentListId();
		int productIndex = dictionary.getWordCount();
		return new WordItemAdapter(activity, dictionary, dictionaryIndex, productIndex, true, isExpandable()) {
			@Override
			public View bindItem(int position, WordItem item, View view) {
				View res = super.bindItem(position, item, view);
				ItemViewHolder holder = (ItemViewHolder) res.getTag();
				holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F);
				return res;
			}

			@Override
			public ResultListener getSectionHeader() {
				return FirstWordsFragmentPONSPictureDictionary.this;
			}
		};
	}

	@Override
	protected void setSearchText(CharSequence sequence, boolean gestureInput) {
		cancelPendingSearch();
		String text = sequence.toString().trim();
		SearchSettings.setUserInput(activity, text);
		SearchSettings.saveState(activity);
		Dictionary dictionary = activity.productTheme.getCurrentDictionary();
		onQueryPrepared(text);
		// When the search count is zero, the search-result adapter is installed, but only if it is
		// not already the list's adapter, and the results view is shown. Otherwise, a new search
		// starts in the checked tab's direction, which defaults to PICTURE_DICTIONARY_FROM when no
		// tab group exists.
		if (hasMatches(dictionary, text)) {
			if (!(wordList.getAdapter() instanceof SearchResultAdapter)) {
				wordList.setAdapter(createAdapter(activity, dictionary));
			}
			showResultsView();
		}
		else {
			SearchType searchType = SearchType.PICTURE_DICTIONARY_FROM;
			View radioGroup = activity.findViewById(radioGroupId);
			if (radioGroup instanceof RadioGroup) {
				int selectedButtonId = ((RadioGroup) radioGroup).getCheckedRadioButtonId();
				View selectedButton = activity.findViewById(selectedButtonId);
				if (selectedButton.getTag() instanceof SearchType) {
					searchType = (SearchType) selectedButton.getTag();
				}
			}
			startSearch(searchType, text);
		}
	}

	@Override
	protected void computeColumnCounts(int[][] stateMatrix) {
		fillStateMatrix(wordList != null && wordList.getAdapter() instanceof WordItemAdapter, stateMatrix);
	}

	@Override
	protected com.evrivo.core.adapter.SelectionHost.ScrollListener createScrollListener() {
		return new com.evrivo.core.adapter.SelectionHost.ScrollListener() {
			// True only while the last reported scroll state is 1; the keyboard is hidden when
			// that state starts.
			private boolean scrolling;
			
			@Override
			public void onScrollStateChanged(SelectionHost selectionHost, int state) {
				scrolling = state == 1;
				if (scrolling) {
					AppUtils.hideKeyboard(inputField);
				}
			}
			
			@Override
			public void onScroll(SelectionHost selectionHost, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Records the position only on tablets, during such a scroll, and never for
				// position 0, so lastPosition keeps the last non-zero top item for restoring after
				// a rotation.
				if (firstVisibleItem != 0 && DeviceUtils2.isTablet() && scrolling) {
					lastPosition = firstVisibleItem;
				}
			}
		};
	}

	@Override
	protected void showResultsView() {
		resetColumnCache();
		super.showResultsView();
		updateGridColumns();
	}

	@Override
	protected int getLayoutId() {
		return com.langenscheidt.german.phrasebooks.R.layout.words_view_dictionary;
	}

	@Override
	protected com.evrivo.core.adapter.SelectionHost.ItemClickListener createItemClickListener() {
		return new SelectionHost.ItemClickListener() {
			private void showRegisterDialog() {
				// A locked item leads to the register dialog only when the catalog shelf has a
				// group not yet owned; otherwise the click does nothing.
				if (ProductCatalog.getInstance().getShelf().hasUnownedGroup()) {
					RegisterDialog.RegisterArgs args = new RegisterDialog.RegisterArgs();
					args.setMessage(ResourceUtils.getStringByName("category_locked_header"));
					args.setKey(ResourceUtils.getStringByName("category_locked_body"));
					args.setCancelable(false);
					args.setButtons(CommonDialogFragment.DialogButton.OK, CommonDialogFragment.DialogButton.CANCEL, CommonDialogFragment.DialogButton.neutral(ResourceUtils.getStringId("reg_dlg_qr_code")));
					new RegisterDialog().showWithType(getActivity(), args, DialogTag.PD_REGISTER_DIALOG_TAG, null);
				}
			}

			// For reference items, stores the number parsed from extra field 4 as the category id;
			// when the field fails to parse, sign stays null and null is stored.
			private void rememberCategory(WordItem item) {
				if (item.isReference()) {
					int rights = 4;
					Integer sign = null;
					try {
						sign = Integer.parseInt(item.getExtraField(rights));
					}
					catch (NumberFormatException e) {
					}
					BrandSpecs.getInstance().setCategoryId(sign);
				}
			}
			
			// Reference items open in their own dictionary: the first entry of getIndexList is
			// used as the position and the second as the selection. Any other item opens at its
			// list position with selection -1. An empty index list gives no positions.
			private Bundle createBundle(int position, Dictionary dictionary, WordItem item) {
				List<Integer> positions = new ArrayList<Integer>(1);
				int dictionaryId = dictionary.getCurrentListId();
				int selection = -1;
				if (item.isReference()) {
					dictionaryId = item.getDictionaryIndex();
					List<Integer> pair = dictionary.getIndexList(item.getGlobalId());
					if (pair.size() > 0) {
						positions.add(pair.get(0));
					}
					if (pair.size() > 1) {
						selection = pair.get(1);
					}
				}
				else {
					positions.add(position);
				}
				return WordsActivity.createLaunchBundle(LaunchApplication.getCurrentProduct(), dictionaryId, positions, selection, null);
			}

			// The category is remembered before either branch runs. On tablets, and for every
			// non-reference item, a new WordsActivity is launched with the bundle. A reference
			// item on a phone is shown in this fragment instead.
			private void openItem(int index, Dictionary dictionary, WordItem item) {
				rememberCategory(item);
				if (DeviceUtils2.isTablet() || !item.isReference()) {
					Intent intent = new Intent(activity, WordsActivity.class);
					intent.putExtras(createBundle(index, dictionary, item));
					intent.putExtra("dont_reopen_engine", true);
					DrawerActions.launch(activity, intent); 
				}
				else {
					showWordItem(item, true);
				}
			}

			public void onItemClick(SelectionHost cursorAdapter, View view, int position, long id) {
				WordsActivity act = activity;
				if (act != null) {
					Dictionary dictionary = act.productTheme.getCurrentDictionary();
					if (dictionary != null) {
						WordItem wordItem = (WordItem) cursorAdapter.getAdapter().getItem(position);
						if (wordItem.isLocked()) {
							showRegisterDialog();
						}
						else {
							openItem(position, dictionary, wordItem);
						}
					}
				}
				
			}
		};
	}

	@Override
	protected void onQueryPrepared(String query) {
		if (activity == null) {
			return;
		}
		Dictionary dictionary = activity.productTheme.getCurrentDictionary();
		boolean hasResources = !hasMatches(dictionary, query);
		int color = hasResources ? Color.WHITE : activity.getResources().getColor(com.langenscheidt.german.phrasebooks.R.color.word_list_background);
		activity.findViewById(com.langenscheidt.german.phrasebooks.R.id.listc).setBackgroundColor(color);
		wordList.getView().setBackgroundColor(color);
		wordList.getView().setDrawingCacheBackgroundColor(color);
		View radioGroup = activity.findViewById(radioGroupId);
		if (radioGroup != null) {
			radioGroup.setVisibility(hasResources ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (DeviceUtils2.isTablet()) {
			final ViewTreeObserver observer = wordList.getView().getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							wordList.setSelection(lastPosition);
						}
					}, 50);
					observer.removeOnPreDrawListener(this);
					return true;
				}
			});
		}
		super.onConfigurationChanged(newConfig);
	}
}

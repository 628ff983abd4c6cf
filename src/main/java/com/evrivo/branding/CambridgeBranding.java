/*
 * Adapts the app to one brand by overriding BrandSpecs hooks for list and card rendering,
 * flashcard menus and dialogs, options menus, drawer choice, quiz and running-head HTML, font-size
 * substitution and accent styles. Most product-specific branches read
 * LaunchApplication.getCurrentProduct() on each call and compare its code with CEPD_ID or
 * KNOWN_CALD_IDS, so results follow whichever product is current and nothing is cached per
 * product. Brand dialogs are built as CambridgeFCDialog fragments, filled by
 * CambridgeDialogFactory, then shown or placed through a FragmentManager. The nested ListItemStyle
 * decorator gives menu and settings rows their pressed and normal backgrounds and their text
 * colour.
 */
package com.evrivo.branding;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.HelpItemsActivity;
import com.torvibex.container.SettingsFragment;
import com.torvibex.container.SettingsFragment.SettingItem;
import com.torvibex.container.SettingsFragment.ViewDecorator;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.container.flashcard.ui.FCMainActivity;
import com.torvibex.container.flashcard.ui.FCMainFragment;
import com.torvibex.container.flashcard.ui.FCSettingsFragment.SelectionMode;
import com.torvibex.container.flashcard.ui.FlashCardMenuItem;
import com.torvibex.container.flashcard.ui.adapter.CardSettingsAdapter;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.PanelCallback;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.WordsFragment;
import com.torvibex.dictionary.WordsFragmentCald;
import com.evrivo.branding.dialog.cambridge.DialogMessage.DialogType;
import com.evrivo.branding.dialog.cambridge.CambridgeDialogFactory;
import com.evrivo.branding.dialog.cambridge.CambridgeFCDialog;
import com.evrivo.branding.drawer.ExtrasDrawerMenu;
import com.evrivo.branding.drawer.MainDrawerMenu;
import com.evrivo.branding.drawer.SoftwareDrawerMenu;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.DictionarySnapshot;
import com.evrivo.core.Language;
import com.evrivo.core.ListNavigator;
import com.evrivo.core.ResultListener;
import com.evrivo.core.SearchResult;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.adapter.SelectionHost;
import com.evrivo.core.storage.HistoryStore;
import com.evrivo.core.storage.WordListStore;
import com.evrivo.input.handler.BufferInput;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.PenReaderInput;
import com.evrivo.input.handler.VoiceInput;
import com.evrivo.translation.ArticleHtmlBuilder.DotlessIStyles.DotlessIPair;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CambridgeBranding extends BrandSpecs {

	/**
	 * Product codes are compared as strings with equals, so a product matches only when its code
	 * text is exactly this value.
	 */
	private final String CEPD_ID = "9580";
	private final String CALD_ID_1 = "12491";
	private final String CALD_ID_2 = "12492";
	private final String CALD_ID_3 = "12493";
	/**
	 * Built by the instance initializer below, so each instance holds its own three-element set;
	 * isCaldEdition tests the current product's code against it.
	 */
	private final Set<String> KNOWN_CALD_IDS;

	{
		// The three id fields are declared above this block, so they are already assigned when it
		// runs and the set never holds nulls.
		KNOWN_CALD_IDS = new HashSet<String>();
		KNOWN_CALD_IDS.add(CALD_ID_1);
		KNOWN_CALD_IDS.add(CALD_ID_2);
		KNOWN_CALD_IDS.add(CALD_ID_3);
	}

	/**
	 * Parsed once when the class loads; getItemLabel uses it to colour extra field 0, and
	 * buildQuizHtml writes the same hex value inline in its span style.
	 */
	private static final int ACCENT_COLOR = Color.parseColor("#58A203");

	/**
	 * Row decorator for settings-style lists: the container gets a state-dependent background, the
	 * text gets a fixed colour, and other views are left as they are.
	 */
	public static class ListItemStyle extends ViewDecorator {
		private final int backgroundColor;

		public ListItemStyle(int backgroundColor) {
			this.backgroundColor = backgroundColor;
		}

		@Override
		public void decorateContainer(View container) {
			// A new drawable is built for every container, so rows that share one ListItemStyle
			// never share drawable state.
			container.setBackgroundDrawable(createStateBackground(backgroundColor));
		}

		@Override
		public void decorateView(View aView) {
		}

		/**
		 * StateListDrawable uses the first state that matches, so the pressed entry must be added
		 * before WILD_CARD; WILD_CARD matches every state, and adding it first would stop the
		 * pressed colour from ever showing.
		 */
		public static Drawable createStateBackground(int normal) {
			StateListDrawable background = new StateListDrawable();

			// The pressed colour is looked up by resource name on every call rather than stored.
			int pressed = ResourceUtils.getColorByName("cambridge_list_selected_color");

			// selection color
			background.addState(new int[] { android.R.attr.state_pressed },
					new ColorDrawable(pressed));

			// normal background
			background.addState(StateSet.WILD_CARD, new ColorDrawable(normal));

			return background;
		}

		@Override
	    public void decorateText(TextView tv) {
			// Every decorated text view gets the same colour, whatever colour it had before.
			tv.setTextColor(ResourceUtils.getColorByName("cambridge_text_def_color"));
		}
	}

	/**
	 * Asks for confirmation before removing one history entry; removeFromRoot runs only when
	 * DialogFactory runs the Runnable, so nothing changes at the moment the dialog is shown.
	 */
	private void showClearHistoryDialog(final FragmentActivity activity,
			final WordItem item, final HistoryStore historyStore) {

		DialogFactory.showDialog(activity,
	            ResourceUtils.getStringByName("history_clear_dialog_title_one"),
	            (CharSequence) ResourceUtils.getStringByName("history_clear_dialog_msg_one"),
	            new Runnable() {
	                    @Override
	                    public void run() {
	                            historyStore.removeFromRoot(item);
	                    }
	            });

	}

	/**
	 * replace removes any fragment held in containerId and adds f under tag; the transaction is
	 * not added to the back stack, so Back does not restore the earlier fragment, and commit only
	 * schedules the change.
	 */
	private void replaceFragment(ActionBarActivity activity, Fragment f, String tag,
	        int containerId) {
	    activity.getSupportFragmentManager()
	    .beginTransaction()
	    .replace(containerId, f, tag)
	    .commit();
	}

	// true when the current product is CEPD
	private boolean isCepdProduct() {
		// A null current product counts as not CEPD.
		Product2 product = LaunchApplication.getCurrentProduct();
		return product != null && product.code.equals(CEPD_ID);
	}
	
	/**
	 * True only when a product exists and its code is one of the three CALD ids.
	 */
	private boolean isCaldEdition() {
		Product2 product = LaunchApplication.getCurrentProduct();
		return product != null && KNOWN_CALD_IDS.contains(product.code);
	}

	@Override
	public int[] getDefaultBlockIds() {
		// A null product or any non-CEPD product gets this fixed list, and a new array is built on
		// each call, so a caller that changes it does not affect later calls.
		Product2 product = LaunchApplication.getCurrentProduct();
		if (product == null || !product.code.equals(CEPD_ID)) {
			return new int[] { 0, 3, 17, 18 };
		}
		return super.getDefaultBlockIds();
	}

    @Override
    public int getSnackbarActionColor(Resources res) {
        // The colour is resolved by resource name; the Resources argument is not consulted.
        return ResourceUtils.getColorByName("cambridge_accent_color");
    }

	@Override
	public NavDrawerController createDrawerController(MainNavDrawerActivity context,
			View navDrawer) {
		// CALD is checked before CEPD. Product code 12492 gives SoftwareDrawerMenu, 9580 gives
		// MainDrawerMenu, and any other code or a null product falls through to ExtrasDrawerMenu.
		if(isCaldEdition()) {
			return new SoftwareDrawerMenu(context, navDrawer);
		} else if (isCepdProduct())
			return new MainDrawerMenu(context, navDrawer);

		return new ExtrasDrawerMenu(context, navDrawer);
	}

	@Override
	public WordsFragment createWordsFragment(WordsActivity activity, Dictionary dictionary) {
		// The same fragment type is returned for every activity and dictionary.
		return new WordsFragmentCald();
	}

	@Override
	public CharSequence getItemText(WordItem word, Context context, Dictionary dictionary) {
		// A loaded word gets its whole headword in bold and no suffix. Otherwise a non-empty extra
		// field 1 is appended: an unloaded "run" whose field 1 is "X" yields "run, at X", and an
		// empty field 1 leaves the plain headword.
		SpannableStringBuilder builder = new SpannableStringBuilder(word.getHeadword());
		if(word.isLoaded()) {
			builder.setSpan(new StyleSpan(Typeface.BOLD), 0, word.getHeadword().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if(!TextUtils.isEmpty(word.getExtraField(1))) {
			builder.append(", at ").append(word.getExtraField(1));
		}
		return builder;
	}

    @Override
    protected CharSequence getFolderTitle(WordItem word, Dictionary dictionary) {
        // Items get no folder title.
        return null;
    }

	@Override
	public String buildQuizHtml(QuizCard card, final Dictionary dictionary) {
		// The application context is passed to getItemText and getItemLabel, so no activity is
		// needed to build the quiz HTML.
		Context context = LaunchApplication.getInstance().getApplicationContext();
		// The card box stores the parent article, and the quiz text is built from that resolved
		// WordItem, not from the card itself.
		WordItem subArticle = dictionary.getWordItem(card.getBox().getParentArticle());
		// getItemText is called here only for its plain text; concatenation drops the bold span,
		// and "&nbsp;" keeps a gap before the coloured example.
		String itemText = getItemText(subArticle, context, dictionary) + "&nbsp;";
		// dir="ltr" forces left-to-right layout of the paragraph, and the colour span is opened
		// here and closed on the next line.
		String dividedText = "<p dir=\"ltr\">" + itemText + "<span style=\"color: #58A203;\">";
		// The example is wrapped in italics only when showsExamples() holds and the article has a
		// non-empty example; otherwise the green span is left empty but still closed.
		dividedText =dividedText + (showsExamples() && !TextUtils.isEmpty(subArticle.getExample()) ? "<i>" + subArticle.getExample() + "</i>" : "") + "</span>";
		// Only CEPD appends the label from extra field 0; getItemLabel colours it, and toHtml
		// turns that span into markup after the closed example span.
		if (isCepdProduct()) {
			CharSequence extra = getItemLabel(subArticle, context);
			if(!TextUtils.isEmpty(extra)) {
				dividedText += toHtml(extra);
			}
		}
		// For a loaded "run" with example "to go fast" on a non-CEPD product the result is <div
		// align="center" style="font-size: 150%; margin-bottom: 1em"><p dir="ltr">run&nbsp;<span
		// style="color: #58A203;"><i>to go fast</i></span></div>.
		return "<div align=\"center\"" + " style=\"font-size: 150%; margin-bottom: 1em\">" + dividedText  +"</div>";
	}

    @Override
    public String getBarSubtitle(final Dictionary dictionary, final ActionBarActivity activity,
            final WordItem item) {
        // The action bar gets no subtitle for any item.
        return null;
    }

	@Override
	public String getResultWord(Dictionary dictionary, SearchResult result) {
		// An exact hit is read at result.offset; when result.exists is false the word at
		// result.matchIndex is returned instead.
		return dictionary.getWord(result.exists ? result.offset : result.matchIndex);
	}

	@Override
	public String getWordText(WordItem word) {
		// Apart from CEPD, including when no product is set, the stored text encodes headword,
		// example and extra fields 0 and 1 into one path through WordListStore.encodePath; CEPD
		// keeps the base encoding.
		Product2 product = LaunchApplication.getCurrentProduct();
		if (product == null || !product.code.equals(CEPD_ID)) {
			return WordListStore.encodePath(word.getHeadword(), word.getExample(),
					word.getExtraField(0), word.getExtraField(1));
		}
		return super.getWordText(word);
	}

	@Override
	public String getSoundIconUrl(String writtenForm, int offset, Context context) {
		// The empty check comes before the equals calls, so a null or empty form goes straight to
		// the base icon.
		if (TextUtils.isEmpty(writtenForm)) {
			return super.getSoundIconUrl(writtenForm, offset, context);
		}
		// The comparison is exact and case-sensitive: only "enUS" and "enUK" get brand icons, and
		// every other form uses the base icon.
		if (writtenForm.equals("enUS")) {
			return "file:///android_asset/sound/sound_blue.png";
		} else if (writtenForm.equals("enUK")) {
			return "file:///android_asset/sound/sound_red.png";
		}
		return super.getSoundIconUrl(writtenForm, offset, context);
	}

	/**
	 * Shared by all instances and created on first use in postProcessHtml, then reused for every
	 * later call.
	 */
	private static DecimalFormat percentFormat = null;
	
	@Override
	public ArrayList<SettingsFragment.SettingItem> buildFlashcardMenu(Context context,
	        LinearLayout container, final FCMainFragment.ButtonListener listener) {
		// One ListItemStyle is shared by all five rows, which works because createStateBackground
		// builds a fresh drawable for each container.
		LayoutInflater inflater = LayoutInflater.from(context);
        ListItemStyle updateListItem = new ListItemStyle(ResourceUtils.getColor(R.color.item_bg_toolbar_default));
        
        // Each row's Runnable only forwards a FlashCardMenuItem to the listener; the listener
        // decides what each button does.
        final SettingItem howToMake = new SettingItem(ResourceUtils.getStringByName("flashcard_how_make_card"),
                "", inflater, new Runnable() {
                    @Override
                    public void run() {
                        listener.onButtonPressed(FlashCardMenuItem.BUTTON_HOW_TO_MAKE_CARD);
                    }
                });
        // Rows are added in call order, so the on-screen order is how-to, settings, start, icons
        // help, delete all.
        howToMake.setDecorator(updateListItem).setChevronVisible(true).build().addTo(container);

        // A divider follows every row, including the last one.
        inflater.inflate(R.layout.divider_settings, container);
        
        final SettingItem settings = new SettingItem(ResourceUtils.getString(R.string.flashcard_main_settings),
                ResourceUtils.getString(R.string.flashcard_main_settings_description), inflater, new Runnable() {
                    @Override
                    public void run() {
                        listener.onButtonPressed(FlashCardMenuItem.BUTTON_OPEN_SETTINGS);
                    }
                });
        settings.setDecorator(updateListItem).setChevronVisible(true).build().addTo(container);

        inflater.inflate(R.layout.divider_settings, container);
        
        final SettingItem start = new SettingItem(ResourceUtils.getString(R.string.flashcard_main_start),
                ResourceUtils.getString(R.string.flashcard_main_start_description), inflater, new Runnable() {
                    @Override
                    public void run() {
                        listener.onButtonPressed(FlashCardMenuItem.BUTTON_START_TEST);
                    }
                });
        start.setDecorator(updateListItem).setChevronVisible(true).build().addTo(container);

        inflater.inflate(R.layout.divider_settings, container);

        final SettingItem icons = new SettingItem(ResourceUtils.getStringByName("flashcard_icons_help"),
                "", inflater, new Runnable() {
                    @Override
                    public void run() {
                        listener.onButtonPressed(FlashCardMenuItem.BUTTON_ICONS_HELP);
                    }
                });
        icons.setDecorator(updateListItem).setChevronVisible(true).build().addTo(container);

        inflater.inflate(R.layout.divider_settings, container);

        final SettingItem deleteAll = new SettingItem(
                ResourceUtils.getString(R.string.flashcard_main_delete_all), "", inflater, new Runnable() {
                    @Override
                    public void run() {
                        listener.onButtonPressed(FlashCardMenuItem.BUTTON_DELETE_ALL);
                    }
                });
        // Delete-all is the one row built without setChevronVisible(true).
        deleteAll.setDecorator(updateListItem).build().addTo(container);
        
        inflater.inflate(R.layout.divider_settings, container);
        
        // The returned list keeps the same order as the rows in the container, so callers can
        // match list index to visual position.
        ArrayList<SettingItem> buttons = new ArrayList<SettingItem>();
        buttons.add(howToMake);
        buttons.add(settings);
        buttons.add(start);
        buttons.add(icons);
        buttons.add(deleteAll);
        
        return buttons;
	}

	@Override
	public Collection<? extends InputHandler> getWordListItems(
			WordsActivity activity, CoreController coreController, PanelCallback panelCallback) {
		// Handlers are returned in insertion order: voice, pen reader, then buffer input.
		LinkedList<InputHandler> handlers = new LinkedList<InputHandler>();
		handlers.add(new VoiceInput(activity, coreController));
		handlers.add(new PenReaderInput(panelCallback, activity, coreController));
		handlers.add(new BufferInput(activity));
		return handlers;
	}

	@Override
	public void bindCardItem(Context ctx, CardSettingsAdapter.CardItemHolder holder, CardBox cardBox, Dictionary dict,
			SelectionMode selectionMode, int position, View.OnClickListener onClick) {
		
		// The snapshot is taken before bindItemView and restored after the visibility changes, so
		// whatever state of dict it captures is put back before the card-specific binding.
		DictionarySnapshot snapshot = DictionarySnapshot.capture(dict);
		WordItem subArticle = dict.getWordItem(cardBox.getParentArticle());
		// Binding goes through BrandSpecs.getInstance() with a null listener, and the holder is
		// filled with the parent article's data.
		BrandSpecs.getInstance().bindItemView(holder, subArticle, null, dict);
		
		// The subtitle is hidden when showsExamples() is false, or when the text view already shows
		// text; it stays as bound only when that text is empty.
		if (!showsExamples()) {
			holder.text1View.setVisibility(View.GONE);
		} else if (holder.textView != null && !TextUtils.isEmpty(holder.textView.getText())) {
			holder.text1View.setVisibility(View.GONE);
		}

		snapshot.restore();

		// updateTextSizes() runs after the restore and before the card-specific views are set, so the
		// visibility and text settings below are not undone by it.
		holder.updateTextSizes();
		
		// INVISIBLE keeps the icon's space in the layout, so rows do not shift when the selection
		// mode changes.
		holder.selectionIcon.setVisibility(selectionMode == SelectionMode.NORMAL ? View.INVISIBLE : View.VISIBLE);
		// The marker shows only when the box has refresh enabled and the list is in NORMAL mode;
		// in any selection mode it is hidden.
		holder.markerIcon.setVisibility(cardBox.refreshEnabled() && selectionMode == SelectionMode.NORMAL ? View.VISIBLE : View.INVISIBLE);
		// The colour comes from the box's percentage through AppUtils.ScoreColors, and the text on
		// the next line comes from the box's own formatting.
		holder.percentageText.setTextColor(AppUtils.ScoreColors.getScoreColor(
				holder.itemView.getContext(),
				cardBox.getPercentage()
		));
		holder.percentageText.setText(cardBox.getPercentageText());
		
		// Only MANY_CARDS_FOR_ARTICLE rows set the details icon. The adapter position goes in its
		// tag so that one shared onClick listener can tell which row was tapped; for other types
		// the icon's visibility is left as it was.
		if(CardBox.CardBoxType.MANY_CARDS_FOR_ARTICLE.equals(holder.type)) {
			if(selectionMode == SelectionMode.NORMAL) {
				holder.detailsIcon.setVisibility(View.VISIBLE);
				holder.detailsIcon.setTag(position);
				holder.detailsIcon.setOnClickListener(onClick);
			} else {
				holder.detailsIcon.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onHistoryAttached(	final FragmentActivity activity, SelectionHost adapter,
			final HistoryStore historyStore) {
		// Returning true consumes the long click, and the tapped entry is passed to the clear
		// dialog; the cast assumes the host's items are WordItems.
		adapter.setItemLongClickListener(new SelectionHost.ItemLongClickListener() {
			@Override
			public boolean onItemLongClick(SelectionHost host, View view, int position, long id) {
				showClearHistoryDialog(activity, (WordItem) host.getItemAt(position), historyStore);
				return true;
			}
		});
	}

	@Override
	public void applyDrawerBranding(View view, ActionBarActivity mainActivity) {
		// The drawer view is not changed; only the action bar subtitle is cleared.
		mainActivity.getSupportActionBar().setSubtitle(null);
	}

	@Override
	public void styleButton(Button turnCard) {
		// A null product or any non-CEPD product gets the compiled resource string, while CEPD
		// gets a string looked up by name.
		Product2 product = LaunchApplication.getCurrentProduct();
		if (product == null || !product.code.equals(CEPD_ID))
			turnCard.setText(ResourceUtils.getString(R.string.flashcard_quiz_turn_card));
		else
			turnCard.setText(ResourceUtils.getStringByName("flashcard_quiz_turn_card_cepd"));
	}

	@Override
	public void showQuitTestDialog(ActionBarActivity activity, DialogTag dialogTag) {
		// The quit prompt is the brand dialog of type FORCE_STOP_QUIZ, not a platform dialog.
		showCambridgeDialog(DialogType.FORCE_STOP_QUIZ, dialogTag, activity.getSupportFragmentManager());
	}

	@Override
	public void refreshOptionsMenu(final FCMainFragment.ButtonListener listener, Activity activity) {
		// On tablets, refreshing the menu acts as a press of getFlashcardButton(), which is the
		// how-to-make-card button; phones do nothing here.
		if (DeviceUtils2.isTablet())
			listener.onButtonPressed(getFlashcardButton());
	}

	@Override
	public void createOptionsMenu(WordsActivity activity, Menu menu, CoreController coreController, ListNavigator listNavigator) {
		// CEPD uses the compiled menu ids, while other products resolve their menus by name at
		// runtime with getIdentifier.
		boolean isCepd = isCepdProduct();
		int menuAlwaysId = isCepd ? R.menu.words_always
				: activity.getResources().getIdentifier("words_always_cald", "menu", activity.getPackageName());
		int menuId = isCepd ? R.menu.words
				: activity.getResources().getIdentifier("words_cald", "menu", activity.getPackageName());

		// Landscape or any tablet gets the "always" menu variant, and portrait phones get the
		// regular one.
		activity.getMenuInflater().inflate((activity.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE || DeviceUtils2.isTablet()) ? menuAlwaysId : menuId, menu);

		// Direction is shown only for a bidirectional product with a valid current list; history
		// and favourites are made visible every time the menu is created.
		final MenuItem direction = menu.findItem(R.id.direction);
		direction.setVisible(coreController.getProductType().isBidirectional() &&
				listNavigator.isCurrentValid());
		final MenuItem history = menu.findItem(R.id.history);
        history.setVisible(true);
		final MenuItem favorite = menu.findItem(R.id.favorites);
        favorite.setVisible(true);
	}
	
	/**
	 * The dialog fragment is filled by the factory before it is shown, and its fragment tag is
	 * dialogType.toString(), so each dialog type is registered under its own tag.
	 */
	public void showCambridgeDialog(DialogType dialogType, DialogTag dialogTag, FragmentManager fragmentManager) {
		CambridgeFCDialog d = new CambridgeFCDialog();
		CambridgeDialogFactory.createWithData(dialogType, dialogTag).show(d);
		d.show(fragmentManager, dialogType.toString());
	}

	@Override
	public void setupBar(Dictionary dictionary, ActionBar bar, ActionBarActivity activity) {
		// The title comes from a named string resource, and the subtitle is cleared whatever the
		// dictionary.
		bar.setTitle(ResourceUtils.getStringByName("words_activity_title"));
		bar.setSubtitle(null);
	}

	@Override
	protected void bindCaption(
			ItemViewHolder viewHolder, WordItem word, Context context) {
		// An empty or null example hides the caption. Otherwise the example plus a trailing space
		// goes through formatPartOfSpeech, and the caption is hidden again if that returns empty
		// text.
		String example = word.getExample();
        if(TextUtils.isEmpty(example)) {
        	viewHolder.text2View.setVisibility(View.GONE);
        } else {
            Spannable  spannable = formatPartOfSpeech(context, " ", example + " ");
			if(!TextUtils.isEmpty(spannable)) {
				viewHolder.text2View.setText(spannable);
				viewHolder.text2View.setVisibility(View.VISIBLE); 
			} else {
				viewHolder.text2View.setVisibility(View.GONE);
			}
        }  
	}

    @Override
    public void bindWordViewHolder(ItemViewHolder viewHolder, WordItem word, Context context,
    		CoreController coreController, ResultListener listener, CharSequence suggestSubtitle,
    		CharSequence FTSSubtitle) {
		// The list id, group and rank are copied to the holder before any text binding, so later
		// code reading the holder sees them.
		viewHolder.listId = word.getRealListId();
		viewHolder.key = word.getGroup();
		viewHolder.position = word.getRank();
    	updateVisibility(word, viewHolder);
    	
    	// The sound control is bound only when the word's group resolves to a list id in the
    	// loaded dictionaries.
    	if (coreController.getDictionaries().findListId(word.getGroup()) != null)
    		viewHolder.bindSound(listener, word);
    	
    	// With a suggestion subtitle, text1 shows it and the main text shows the headword; without
    	// one, bindSmallText binds against the current dictionary.
    	if (suggestSubtitle != null) {
            viewHolder.text1View.setText(suggestSubtitle);
            viewHolder.text1View.setVisibility(View.VISIBLE);
            viewHolder.textView.setText(word.getHeadword());
    	} else {
    		bindSmallText(viewHolder, word, listener, coreController.getCurrentDictionary());
    	}
    }

    @Override
    public void bindItemView(ItemViewHolder viewHolder, WordItem word,
            ResultListener listener, Dictionary dictionary) {
        // bindSmallText runs before the base binding, so the base class can override what it set;
        // after both, loaded words show a chevron and have their sound icon hidden.
        bindSmallText(viewHolder, word, listener, dictionary);
        super.bindItemView(viewHolder, word, listener, dictionary);
        if (word.isLoaded()) {
            viewHolder.rightIconView.setImageResource(R.drawable.ic_chevron_right_grey600_36dp);
            viewHolder.rightIconView.setVisibility(View.VISIBLE);
            viewHolder.soundView.setVisibility(View.GONE);
        }
    }

	@Override
	public boolean canStartQuiz(FCMainActivity activity) {
		// Empty card boxes are checked before flagged cards, so an empty set shows NO_CARDS_ADDED
		// and never CANT_START_QUIZ; the quiz may start only when cards exist and at least one is
		// flagged.
		boolean canStart = false;
		if (LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().getCardBoxes().isEmpty()) {
			activity.showCambridgeDialog(DialogType.NO_CARDS_ADDED);
		} else if (!LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().hasFlaggedCards()) {
			activity.showCambridgeDialog(DialogType.CANT_START_QUIZ);
		} else {
			canStart = true;
		}
		return canStart;
	}

	@Override
	public boolean isMatchingItem(WordItem word1, WordItem word2) {
        // TextUtils.equals treats two null headwords as equal, and the comparison is
        // case-sensitive.
        return TextUtils.equals(word1.getHeadword(), word2.getHeadword());
	}

	@Override
	public boolean canOpenDictionaryLink(String headword, String secondary, WordItem item) {
		// Only the secondary text decides: a non-empty value allows the link, whatever the
		// headword or item.
		return !TextUtils.isEmpty(secondary);
	}

	@Override
	public int getRunningHeadColumns() {
		return 1;
	}

	@Override
	public boolean usesCompactLayout() {
		return true;
	}

	@Override
	protected String getRecallLabel() {
		Product2 product = LaunchApplication.getCurrentProduct();
		// A null or non-CEPD product gets the CALD recall label, and only CEPD gets its own.
		return product == null || !product.code.equals(CEPD_ID) ? ResourceUtils.getStringByName("flashcard_quiz_recall_translation_cald") : ResourceUtils.getStringByName("flashcard_quiz_recall_translation_cepd");
	}

	@Override
	public FlashCardMenuItem getFlashcardButton() {
		return FlashCardMenuItem.BUTTON_HOW_TO_MAKE_CARD;
	}

	@Override
	public boolean isRevisitEnabled() {
		return true;
	}

	@Override
	public int getMenuToggleId() {
		return R.drawable.empty_toggle;
	}

	@Override
	public ViewDecorator getSettingsDecorator() {
		// A new decorator is returned on each call, using the same background colour as the
		// flashcard menu rows.
		return new ListItemStyle(ResourceUtils.getColor(R.color.item_bg_toolbar_default));
	}

	public boolean usesCompactHeader() {
		// Follows usesCompactLayout, so a subclass that overrides that method changes both
		// results.
		return usesCompactLayout();
	}

	@Override
	public Class<?> getHelpClass() {
		return HelpItemsActivity.class;
	}

	@Override
	public String getTitleAt(int listIndex, String defaultTitle) {
		String result;
		// On CEPD, indices 0, 1 and 2 map to drawer_addition_info_0..2 and any other index throws.
		// On CALD every index gives R.string.wissenwertes. Other products map 0 to
		// drawer_addition_info_2 and 1 to R.string.wissenwertes, and other indices go to the base
		// class.
		if (isCepdProduct()) {
			switch (listIndex) {
			case 0: {
				result = ResourceUtils.getStringByName("drawer_addition_info_0");
				break;
			}
			case 1: {
				result = ResourceUtils.getStringByName("drawer_addition_info_1");
				break;
			}
			case 2: {
				result = ResourceUtils.getStringByName("drawer_addition_info_2");
				break;
			}
			default:
				throw new IllegalArgumentException(
						"Cant get title(from resources) for additional list index-offset : " + listIndex);
			}
		} else {
			if(isCaldEdition()) {
				result = ResourceUtils.getString(R.string.wissenwertes);
			} else {
				switch (listIndex) {
				case 0: {
					result = ResourceUtils.getStringByName("drawer_addition_info_2");
					break;
				}
				case 1: {
					result = ResourceUtils.getString(R.string.wissenwertes);
					break;
				}
				default:{
					result = super.getTitleAt(listIndex, defaultTitle);
				}
				}
			}
		}
		return result;
	}

	@Override
	public String getHighlightStyle(DictionarySet dicSet){
		// CEPD gets an empty style string, and every other product gets the base style.
		String code = LaunchApplication.getCurrentProduct().code;
		return CEPD_ID.equals(code) ? "" : super.getHighlightStyle(dicSet);
	}

	@Override
	public void showDeleteAllDialog(ActionBarActivity activity, DialogTag dialogTag) {
		// Delete-all confirmation uses the brand dialog of type DELETE_ALL_CARDS.
		showCambridgeDialog(DialogType.DELETE_ALL_CARDS, dialogTag, activity.getSupportFragmentManager());
	}

	@Override
	public boolean canOpenQuizSettings(FCMainActivity activity) {
		// Settings only need at least one card box, unlike canStartQuiz, which also needs a
		// flagged card.
		if (LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().getCardBoxes().isEmpty()) {
			activity.showCambridgeDialog(DialogType.NO_CARDS_ADDED);
			return false;
		}
		return true;
	}

	@Override
	public boolean hasSearchSuggestions() {
		// Search suggestions are offered for every product except CEPD.
		return !isCepdProduct();
	}

	@Override
	public boolean isTtsEnabled() {
		return true;
	}

	@Override
	public boolean isRecordingEnabled() {
		return true;
	}

	@Override
	public boolean isSoundEnabled() {
		return true;
	}

	@Override
	public boolean hasExtraMenu() {
		return false;
	}

	@Override
	public boolean canUseSearch() {
		return false;
	}

    @Override
    public View getEmptyView(ActionBarActivity activity) {
        // The default empty view inside the container is hidden and its content is replaced with
        // an EMPTY_FAVOURITES dialog fragment. Because commit only schedules the change, the
        // fragment appears after this method returns, and each call replaces it with a new one.
        ViewGroup emptyContainer = (ViewGroup)activity.findViewById(R.id.empty_container);
        emptyContainer.findViewById(R.id.empty).setVisibility(View.GONE);
        final CambridgeFCDialog emptyDialog = new CambridgeFCDialog();
        DialogType dialogType = DialogType.EMPTY_FAVOURITES;
        CambridgeDialogFactory.create(dialogType).show(emptyDialog);
        replaceFragment(activity, emptyDialog, dialogType.toString(), R.id.empty_container);
        return emptyContainer;
    }

	@Override
	public BlockLayout getBlockLayout(final View parent) {
		// Any orientation that is not landscape counts as portrait. A 1000x1600 portrait parent
		// gives 840 by 960 (0.84 and 0.6, truncated to int); a parent not yet laid out reports 0
		// by 0.
		final Configuration conf = parent.getContext().getResources().getConfiguration();
		boolean isPortrait = conf.orientation != Configuration.ORIENTATION_LANDSCAPE;
		return new BlockLayout(
				false,
				(int) (parent.getWidth() * 0.84),
				(int) (parent.getHeight() * (isPortrait ? 0.6 : 0.7))
		);
	}

	@Override
	public CharSequence getItemLabel(WordItem item, Context context) {
		// A null extra field 0 goes to the base label; otherwise the field's whole length is
		// coloured with ACCENT_COLOR.
		if (item.getExtraField(0) == null)
			return super.getItemLabel(item, context);
		final Spannable spannable = new SpannableString(item.getExtraField(0));
		spannable.setSpan(new ForegroundColorSpan(ACCENT_COLOR), 0, spannable.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	@Override
	public String postProcessHtml(String html) {
		// get brand scale and calculate font size
		final double brandScale = AppUtils.getDefaultBrandScale();
		// English symbols keep '.' as the decimal separator whatever the device locale, and "#.##"
		// gives at most two decimals with no trailing zeros. With brandScale 1.25 the sizes become
		// 16.25, 22.5, 20, 16.25 and 13.75.
		if (percentFormat == null) {
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
			String pattern = "#.##";
			percentFormat = new DecimalFormat(pattern, symbols);
		}
		// String.replace swaps every occurrence of each placeholder; normal text and H3 both use
		// 13 pt as their base.
		return html.replace("%FONT_SIZE_NORMAL_PT%", percentFormat.format(13.0 * brandScale))
				.replace("%FONT_SIZE_H1_PT%", percentFormat.format(18.0 * brandScale))
				.replace("%FONT_SIZE_H2_PT%", percentFormat.format(16.0 * brandScale))
				.replace("%FONT_SIZE_H3_PT%", percentFormat.format(13.0 * brandScale))
				.replace("%FONT_SIZE_MENU_PT%", percentFormat.format(11.0 * brandScale));
	}

	@Override
	public boolean isCollapsible(WordItem item) {
		return false;
	}

	public boolean isCollapsibleCard() {
		return true;
	}

	public boolean isMorphologyEnabled() {
		return false;
	}

	public String getSearchHint(Dictionary dictionary) {
		return "";
	}

	@Override
	public boolean hasOfflineData() {
		return true;
	}

	/**
	 * Used by buildQuizHtml and bindCardItem, so a subclass returning false hides examples in quiz
	 * HTML and hides card subtitles.
	 */
	protected boolean showsExamples() {
		return true;
	}

	@Override
	public boolean hasCustomActionBarIcon(ActionBarActivity mainActivity) {
		return false;
	}

	@Override
	public JSONObject getCatalogJson() {
		// Maps the English language code to the help page file name; if put throws, the trace is
		// printed and an empty object is returned.
		JSONObject languageFile = new JSONObject();
		try {
			languageFile.put(Language.English.code, "Cambridge.how_to_use.html");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return languageFile;
	}

	@Override
	public JSONObject getExtraCatalogJson() {
		// Maps the English language code to an external web page address, with the same handling
		// of JSONException as getCatalogJson.
		JSONObject languageFile = new JSONObject();
		try {
			languageFile.put(Language.English.code, "http://www.publisher.example/about-us/legal-notices/privacy-policy/");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return languageFile;
	}

	@Override
	public Map<String, Integer> getLanguageIcons(Context context) {
		// TreeMap keeps the bracketed placeholder keys in sorted order; each key maps to the
		// drawable id shown in its place.
		Map<String, Integer> iconMap = new TreeMap<String, Integer>();
		iconMap.put("[pen_help_delete_char]", android.R.drawable.ic_menu_revert);
		iconMap.put("[pen_help_add_space]", R.drawable.sym_keyboard_space);
		iconMap.put("[pen_help_stop_input]", R.drawable.ic_menu_close_clear_cancel);
		return iconMap;
	}


	public String getRunningHeadHtml(WordItem parentArticle) {
		final boolean isCepd = isCepdProduct();
		// CEPD uses one footer string, and other products join two strings with a horizontal rule.
		final String frontSideInfoLine = isCepd ? ResourceUtils.getStringByName("flashcard_back_side_footer_text")
				: ResourceUtils.getStringByName("flashcard_back_side_footer_text_cald_0") +
				"<hr>\n" + ResourceUtils.getStringByName("flashcard_back_side_footer_text_cald_1");

		// The table is fixed to the bottom of the page, and the trailing spacer div, 30pt for CEPD
		// and 50pt otherwise, leaves room so the end of the content can scroll clear of it; both
		// branches place a rule before the footer text.
		final String runningHeadTemplate = "<table id='running_heads_floating_cntnr' width='100%' " +
				"style='" +
				" background-color: #ffffff; z-index: 100; position: fixed;bottom: 0; left: 0; width: 100%;'>\n" +
				"<tr><td style=\"font-size: 12pt;\">\n"+
				(isCepd ? "<hr>\n" + frontSideInfoLine : ( "<hr>\n" + frontSideInfoLine )) + "</td></tr></table>\n" +
				"<div style='-webkit-user-select:none; height:"+ (isCepd ? "30pt" : "50pt") + ";'></div>";

		return runningHeadTemplate;
	}

	@Override
	public String getItemPrefix(WordItem item) {
		return "";
	}

	public boolean isBrandFeatureEnabled() {
		return true;
	}

	@Override
	public Boolean isHistoryEnabled() {
		return true;
	}

	public boolean isDefaultFeatureEnabled() {
		return false;
	}

	@Override
	public Boolean isWordListEnabled() {
		return true;
	}

	@Override
	public HashMap<Character, DotlessIPair> getAccentStyles() {
		// Three combining marks are put into the map the base class returns, replacing any entry
		// it had for the same character. Each pair holds a lowercase and an uppercase class name
		// with CSS that draws a substitute glyph through an absolutely positioned, centred :after
		// element.
		HashMap<Character, DotlessIPair> styles = super.getAccentStyles();
		styles.put('\u0329',
				new DotlessIPair(new Pair<>("accent_0329_replace_lc",
						".accent_0329_replace_lc:after {content:'\u02CC';position:absolute;text-indent:0;" +
								"left:0;right:0;bottom:-35%;text-align:center;}"),
						new Pair<>("accent_0329_replace_uc",
						".accent_0329_replace_uc:after {content:'\u02CC';position:absolute;text-indent:0;" +
								"left:0;right:0;bottom:-35%;text-align:center;}")));
		styles.put('\u032C',
				new DotlessIPair(new Pair<>("accent_032C_replace_lc",
						".accent_032C_replace_lc:after {content:'\u02C7';position:absolute;text-indent:0;" +
								"left:0;right:0;bottom:-95%;text-align:center;}"),
						new Pair<>("accent_032C_replace_uc",
						".accent_032C_replace_uc:after {content:'\u02C7';position:absolute;text-indent:0;" +
								"left:0;right:0;bottom:-95%;text-align:center;}")));
		// Here the lowercase and uppercase rules differ: the substitute glyph sits 15% above the
		// top for lowercase and 35% for uppercase, whereas the two marks above use the same bottom
		// offset for both cases.
		styles.put('\u0303',
				new DotlessIPair(new Pair<>("accent_0303_replace_lc",
						".accent_0303_replace_lc:after {content:'\u02DC';position:absolute;text-indent:0;" +
								"left:0;right:0;top:-15%;text-align:center;}"),

						new Pair<>("accent_0303_replace_uc",
						".accent_0303_replace_uc:after {content:'\u02DC';position:absolute;text-indent:0;" +
								"left:0;right:0;top:-35%;text-align:center;}")));
		return styles;
	}
}

/*
 * Builds the modal dialogs shown by the word quiz, picture quiz and hangman games: an exit
 * confirmation, a per-question win or lose dialog, and an end-of-round results list.
 * QuestionDialog appends each outcome to the shared correctornot list that the game passes in. Its
 * "new game" button either restarts the game activity, passing the accumulated answers, flags,
 * next question number and indexes as extras, or hands the same lists to QuizResultDialog once the
 * round limit is passed. The lose dialog and every result row let the user toggle a word in
 * favourites: the word is looked up in list 0 of the current dictionary, and a folder dialog is
 * opened or the word is removed from the root. Leaving from the exit or result dialog finishes the
 * activity and navigates to the dictionaries product screen.
 */
package com.torvibex.container.games;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.FontHelper;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.ToastUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.FavoritesStore;
import com.evrivo.core.storage.FolderDialogs;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;

/**
 * Dialogs for game activities.
 */

public class GameDialogs {

	/**
	 * Back cancels this dialog, but touching outside does not. The "yes" path casts the activity
	 * to ActionBarActivity, so callers must pass one or a ClassCastException is thrown.
	 */
	public static class ExitGameDialog extends Dialog {
		public ExitGameDialog(final Activity activity) {
			super(activity, R.style.ContainerDialogTheme);
			setCancelable(true);
			setCanceledOnTouchOutside(false);
			buildView(activity);
		}
		private void buildView(final Activity activity) {
			// The layout is inflated without a parent, so setContentView below supplies explicit
			// wrap-content layout params.
			View root = LayoutInflater.from(activity).inflate(R.layout.dialog_exit_from_game, null);
			
			root.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					cancel();
				}
			});
			root.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					activity.finish();
					DrawerActions.navigate(null, (ActionBarActivity) activity, 
							DrawerMenuItem.MY_DICTIONARIES_PRODUCT, LaunchApplication.getCurrentProduct());
				}
			});
			setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		/**
		 * Returning false declines the search request, so the search key starts nothing while this
		 * dialog is up.
		 */
		@Override
		public boolean onSearchRequested() {
			return false;
		}
	}

	public static class QuizResultDialog extends Dialog {
		/**
		 * answers and correctornot are parallel lists; correctornot needs at least answers.size()
		 * entries or the row loop throws. The header total uses correctornot.size(). qtype selects
		 * which game the restart button opens.
		 */
		public QuizResultDialog(final Activity activity, ArrayList<String> answers, ArrayList<Boolean> correctornot, int qtype) {
			super(activity, R.style.ContainerDialogTransparentTheme);
			setCancelable(false);
			setCanceledOnTouchOutside(false);
			((AppCompatActivity) activity).getSupportActionBar().hide();
			populateResults(activity, answers, correctornot, qtype);

		}

		private void populateResults(final Activity activity, final ArrayList<String> answers, final ArrayList<Boolean> correctornot, final int qtype) {
			// All sizes derive from 90% of the screen. For example, with heightPixels 1000,
			// HeightCalc is 900: rows are 900*0.8/12 = 60 px, text is 31 px, favourite icons are
			// 36 px, and the restart button is 45 px high and 40% of WidthCalc wide.
			int WidthCalc = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9);
			int HeightCalc = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.9);

			ArrayList<View> views = new ArrayList<View>();
			View root = LayoutInflater.from(activity).inflate(R.layout.result_layout, null);

			// The content view must be set before the findViewById calls below, because
			// Dialog.findViewById searches only the content view.
			setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, HeightCalc));
			activity.getBaseContext();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
			FavoritesStore favourites = new FavoritesStore(activity.getApplicationContext());
			favourites.open();
			// List 0 is selected before the getWordItem lookups. Each favourites listener repeats
			// this on click.
			Dictionary dic = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();
			dic.selectList(0);

			LinearLayout layout = (LinearLayout) findViewById(R.id.listresults);

			for (int i = 0; i < answers.size(); i++) {

				View resultrow = LayoutInflater.from(activity).inflate(R.layout.result_row, null);
				((TextView) resultrow.findViewById(R.id.answer)).setText(answers.get(i));
				// Correct answers are drawn in dark green and wrong ones in red.
				if (correctornot.get(i)) {
					((TextView) resultrow.findViewById(R.id.answer)).setTextColor(Color.parseColor("#13541E"));
				} else {
					((TextView) resultrow.findViewById(R.id.answer)).setTextColor(Color.parseColor("#FF0000"));
				}
				// The icon offers "add" when the word is not yet a favourite and "remove" when it
				// is.
				if (!favourites.containsWord(dic.getWordItem(answers.get(i), -1, false, false)))
					resultrow.findViewById(R.id.icon_favourites).setBackgroundResource(R.drawable.add_to_fav);
				else
					resultrow.findViewById(R.id.icon_favourites).setBackgroundResource(R.drawable.remove_from_fav);

				views.add(resultrow);
				// Each row is added to the LinearLayout here so that it receives
				// LinearLayout.LayoutParams, which the cast in the next loop relies on.
				layout.addView(resultrow);
			}

			for (int i = 0; i < views.size(); i++) {
				LinearLayout.LayoutParams parm = (LinearLayout.LayoutParams) views.get(i).getLayoutParams();
				// The params are changed in place before the dialog is shown, so the new sizes
				// apply at its first layout.
				parm.height = (int) (HeightCalc * 0.8 / 12);
				((TextView) views.get(i).findViewById(R.id.answer)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (HeightCalc * 0.7 / 20));

				RelativeLayout.LayoutParams parmfavs = (RelativeLayout.LayoutParams) views.get(i).findViewById(R.id.icon_favourites).getLayoutParams();
				parmfavs.height = (int) (HeightCalc * 0.6 / 15);
				parmfavs.width = (int) (HeightCalc * 0.6 / 15);

			}
			LinearLayout.LayoutParams parm = (LinearLayout.LayoutParams) root.findViewById(R.id.restart_button).getLayoutParams();
			parm.height = (int) (HeightCalc * 0.75 / 15);
			parm.width = (int) (WidthCalc * 0.4);

			// Each row gets its own listener and store, bound to that row's answer. qtype is
			// passed in the listener's index parameter.
			for (int i = 0; i < views.size(); i++) {
				((View) views.get(i).findViewById(R.id.icon_favourites)).setOnClickListener(new FavouriteClickListener(activity, answers.get(i), qtype));
			}
			// The correct flags are counted for the header; with 7 true flags out of 10, the
			// string is formatted with 7 and 10.
			int correct = 0;
			for (int j = 0; j < correctornot.size(); j++) {
				if (correctornot.get(j))
					correct++;
			}

			TextView resultview = (TextView) findViewById(R.id.resultview);
			resultview.setText(activity.getResources().getString(R.string.dialog_result_header, correct, correctornot.size()));
			findViewById(R.id.restart_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent;
					activity.finish();
					// qtype 0 opens the word quiz and 1 opens the picture quiz; any other value
					// opens hangman. The new activity starts without extras, so the round begins
					// again.
					switch (qtype) {
					case 0:
						intent = new Intent(activity, WordQuizActivity.class);
						break;
					case 1:
						intent = new Intent(activity, PictureQuizActivity.class);
						break;
					case 2:
						intent = new Intent(activity, HangManActivity.class);
						break;
					default:
						intent = new Intent(activity, HangManActivity.class);
						break;
					}
					activity.startActivity(intent);
				}

			});

			ImageView exit = (ImageView) root.findViewById(R.id.exit);
			exit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.finish();
					DrawerActions.navigate(null, (ActionBarActivity) activity, 
							DrawerMenuItem.MY_DICTIONARIES_PRODUCT, LaunchApplication.getCurrentProduct());
				}
			});
		}

		/**
		 * Toggles one answer's favourite state. The word item is fetched again on every click, so
		 * the current session dictionary is used.
		 */
		private class FavouriteClickListener implements View.OnClickListener {
			Activity activity = null;
			FavoritesStore favourites = null;
			CoreController resolver = null;
			WordItem wi;
			JNIEngine engine;
			Dictionary dictionary;
			int index;
			String word;

			FavouriteClickListener(Activity activity, String word, int index) {
				super();
				this.activity = activity;
				this.favourites = new FavoritesStore(this.activity.getApplicationContext());
				this.favourites.open();
				resolver = LaunchApplication.getInstance().getSession(activity);
				this.word = word;
				engine = new JNIEngine();
				this.index = index;
			}

			@Override
			public void onClick(View v) {
				dictionary = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();
				dictionary.selectList(0);
				// Membership is checked on each click rather than read from the icon, so repeated
				// taps follow the store.
				wi = dictionary.getWordItem(word, -1, false, false);
				if (!this.favourites.containsWord(wi))
					try {
						// If resolving or showing throws, the icon and toast below are skipped,
						// and the stack trace is printed.
						FolderDialogs.showFolderDialog(activity, favourites, resolver.resolveTranslation(wi), BrandSpecs.getInstance().getFavouritesOption());
						v.setBackgroundResource(R.drawable.remove_from_fav);
						ToastUtils.showFavouriteToast(activity, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				else {
					try {
						this.favourites.removeFromRoot(resolver.resolveTranslation(wi));
						v.setBackgroundResource(R.drawable.add_to_fav);
						ToastUtils.showFavouriteToast(activity, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Building this dialog appends the question's outcome to the caller's correctornot list.
	 * Constructing it twice for one question adds two flags.
	 */
	public static class QuestionDialog extends Dialog {

		public QuestionDialog(final Activity activity, final String word, final Boolean windialog, final int qtype, final int numberofq, final ArrayList<String> answers, final ArrayList<Boolean> correctornot, final ArrayList<Integer> indexes) {
			super(activity, R.style.ContainerDialogTransparentTheme);
			setCancelable(false);
			setCanceledOnTouchOutside(false);

			populateQuestion(activity, word, windialog, qtype, numberofq, answers, correctornot, indexes);

		}

		private void populateQuestion(final Activity activity, final String word, final Boolean windialog, final int qtype, final int numberofq, final ArrayList<String> answers, final ArrayList<Boolean> correctornot, final ArrayList<Integer> indexes) {
			View root;
			final FavoritesStore favourites = new FavoritesStore(activity.getApplicationContext());
			favourites.open();
			final CoreController resolver = LaunchApplication.getInstance().getSession(activity);

			JNIEngine engine = new JNIEngine();
			int ending;
			// The round limit is 10 for qtype 0 and 1, and 0 for other types. qtype 2 never
			// reaches the results, because of the check in the new-game listener.
			if (qtype != 0) {
				if (qtype == 1)
					ending = 10;
				else
					ending = 0;
			} else {
				ending = 10;
			}
			final int endn = ending;
			// The win layout only shows its buttons. The lose layout also shows the correct word,
			// with a favourite toggle.
			if (windialog) {
				correctornot.add(true);
				root = LayoutInflater.from(activity).inflate(R.layout.dialog_win, null);
			} else {
				correctornot.add(false);
				root = LayoutInflater.from(activity).inflate(R.layout.dialog_lose, null);
				TextView tv;
				tv = (TextView) root.findViewById(R.id.answer);

				FontHelper.TypefaceApplier.applyTypeface(tv, FontManager.getTypeface(activity, true, false));
				tv.setText(word);

				Dictionary dic = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();
				dic.selectList(0);
				WordItem wi;
				wi = dic.getWordItem(word, -1, false, false);

				ImageView icon_favourites = (ImageView) root.findViewById(R.id.icon_favourites);
				if (!favourites.containsWord(wi))
					icon_favourites.setBackgroundResource(R.drawable.add_to_fav);
				else
					icon_favourites.setBackgroundResource(R.drawable.remove_from_fav);

				icon_favourites.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						JNIEngine engine = new JNIEngine();
						// The store is reopened and the word item fetched again on each click, so
						// the icon tracks the store's current state.
						favourites.open();
						Dictionary dic = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();
						dic.selectList(0);
						WordItem wi = dic.getWordItem(word, -1, false, false);
						if (!favourites.containsWord(wi))
							try {
								FolderDialogs.showFolderDialog(activity, favourites, resolver.resolveTranslation(wi), BrandSpecs.getInstance().getFavouritesOption());
								view.setBackgroundResource(R.drawable.remove_from_fav);
								ToastUtils.showFavouriteToast(activity, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						else {
							try {
								favourites.removeFromRoot(resolver.resolveTranslation(wi));
								view.setBackgroundResource(R.drawable.add_to_fav);
								ToastUtils.showFavouriteToast(activity, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
			setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			root.findViewById(R.id.new_game).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent;
					// answers is copied before the current word is added, so the caller's list is
					// left unchanged. correctornot already holds this question's flag, so the two
					// lists stay the same length.
					ArrayList<String> answers1 = new ArrayList<String>();
					int nextq = numberofq + 1;
					answers1.addAll(answers);
					answers1.add(word);
					// For example, with qtype 0 and numberofq 10, nextq is 11, which exceeds 10,
					// so the results are shown. With numberofq 4, the quiz restarts at question 5.
					if (nextq > endn && qtype != 2) {
						Dialog res_dialog = new QuizResultDialog(activity, answers1, correctornot, qtype);
						res_dialog.setCancelable(false);
						res_dialog.show();
						dismiss();
					} else {
						// The current game is finished and a fresh instance is started. The extras
						// below carry the round's progress into it.
						activity.finish();
						switch (qtype) {
						case 0:
							intent = new Intent(activity, WordQuizActivity.class);
							break;
						case 1:
							intent = new Intent(activity, PictureQuizActivity.class);
							break;
						case 2:
							intent = new Intent(activity, HangManActivity.class);
							break;
						default:
							intent = new Intent(activity, HangManActivity.class);
							break;
						}
						intent.putStringArrayListExtra("answers", answers1);
						// The flag list is sent as a Serializable ArrayList under
						// "correctornotanswers".
						intent.putExtra("correctornotanswers", correctornot);
						intent.putExtra("numberofquestion", nextq);
						// indexes is forwarded unchanged; this dialog never reads or alters it.
						intent.putIntegerArrayListExtra("indexes", indexes);
						ActivityCompat.startActivity(activity, intent, null);
						dismiss();
					}
				}
			});
		}
	}

}

/*
 * Runs one round of hangman. A random word is drawn from the dictionary engine and laid out as
 * letter cells with underlines. Guesses are typed into a hidden EditText, and its text watcher
 * drives the game. onCreate builds both cell lists before revealIgnoredLetters trims them, so
 * remainingLetters, cells and subCells share indexes. Each miss moves the hangman image through
 * nine frames; filling every cell or reaching the last frame opens a GameDialogs.QuestionDialog
 * over a blurred screenshot, passing on the question number and the result lists received through
 * the intent.
 */
package com.torvibex.container.games;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.pons_games.GameLayout;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HangManActivity extends ActionBarActivity {
	
	/**
	 * Results of earlier rounds, taken from the "answers" extra and handed unchanged to the
	 * end-of-round dialog; correctFlags does the same for "correctornotanswers".
	 */
	private ArrayList<String> answers;
	private int questionNumber;
	private int screenSize;
	private String answer;
	/**
	 * Holds only letters that matched nothing, upper-cased. Typing one of them again is ignored,
	 * so repeating a miss costs nothing.
	 */
	private ArrayList<Character> guessedChars;
	private ArrayList<Integer> frameDrawables;
	/**
	 * Misses so far. Miss n shows frame n-1, and reaching frameDrawables.size() ends the round.
	 */
	private int wrongGuessCount;
	private int cellSpacing = 5;
	private int cellSize;
	private boolean layoutAdjusted;
	private GameLayout questionLayout,subitemsLayout;
	private EditText testEdit;
	private List<View> cells;
	private List<View> subCells;
	/**
	 * The answer without the characters revealIgnoredLetters drops, in original order; index i
	 * belongs to cells.get(i).
	 */
	private StringBuffer remainingLetters;
	private TextView usedCharsView;
	private ArrayList<Boolean> correctFlags;
	
	/**
	 * Only guessable positions remain in cells, because revealed characters were removed from the
	 * list.
	 */
	private boolean allCellsFilled(){
		boolean filled = true;
		for(int i =0;i<cells.size();i++){
			if(((TextView)cells.get(i).findViewById(R.id.cell_text_view)).getText().equals("")){
				filled = false;
			}
		}
		return filled;
	}
	
	/**
	 * One underline per answer character, 80% of cellSize wide and 10 px high, centred under its
	 * cell by left padding. With cellSize 80 and spacing 5, underline 2 is 64 px wide and padded
	 * 160 + 10 + 8 = 178 px.
	 */
	private void buildSubCells(final GameLayout container){
		container.removeAllViews();
		
		for(int i=0;i<answer.length();i++){
			View view = getLayoutInflater().inflate(R.layout.cell_sub_white, container, false);
			subCells.add(view);
		}
		for(int i =0;i<subCells.size();i++){
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)subCells.get(i).findViewById(R.id.cell_text_view).getLayoutParams();
			params.width = (int) (cellSize*0.8);
			params.height = 10;
			subCells.get(i).setPadding(((i * cellSize + i * cellSpacing) + (cellSize - params.width) / 2), 0, 0, 0);
			container.addView(subCells.get(i));
		}
	}
	
	/**
	 * Each cell is square, shifted right by a left padding of i*(cellSize+cellSpacing) (255 px for
	 * cell 3 at cellSize 80), with text three quarters of its side in pixels.
	 */
	private void buildCells(final GameLayout container){
		container.removeAllViews();
		cells.clear();
		
		List<View> emptyCells = new LinkedList<View>();
		for(int i=0;i<answer.length();i++){
			View view = getLayoutInflater().inflate(R.layout.cell_white, container, false);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.findViewById(R.id.cell_text_view).getLayoutParams();
			params.width = cellSize;
			params.height = cellSize;
			((TextView)view.findViewById(R.id.cell_text_view)).setTextSize(TypedValue.COMPLEX_UNIT_PX, cellSize*3/4);
			emptyCells.add(view);
		}
		cells.addAll(emptyCells);
		for(int i =0;i<cells.size();i++){
			cells.get(i).setPadding((i * cellSize + i * cellSpacing), 0, 0, 0);
			container.addView(cells.get(i));
		}
	}
	
	/**
	 * Makes the hang view a square of half the visible height and sizes the exit button from what
	 * is left, then shows total, which stays INVISIBLE until this runs. The exit side is (height/3
	 * - cellSize)/6 above 75% of the screen height, else /3: height 1300, screen 1600, cellSize 60
	 * gives (433 - 60)/6 = 62 px.
	 */
	private void resizeViews(final int height) {
	    ViewGroup.LayoutParams params = findViewById(R.id.hangview).getLayoutParams();
	    params.height = height / 2;
	    params.width = height / 2;
	    findViewById(R.id.hangview).setLayoutParams(params);

	    RelativeLayout.LayoutParams paramses = (RelativeLayout.LayoutParams) findViewById(R.id.exit).getLayoutParams();
	    int screenHeight = getResources().getDisplayMetrics().heightPixels;
	    if (height > screenHeight * 0.75) {
	            paramses.height = (height / 3 - cellSize) / 6;
	    } else {
	            paramses.height = (height / 3 - cellSize) / 3;
	    }
	    if (height > screenHeight * 0.75) {
	        paramses.width = (height / 3 - cellSize) / 6;
	    } else {
	        paramses.width = (height / 3 - cellSize) / 3;
	    }
	    findViewById(R.id.exit).setLayoutParams(paramses);
	    findViewById(R.id.total).setVisibility(View.VISIBLE);
	}

	
	/**
	 * Thirteen cells fit across the shorter screen side, so 1080 px gives 83 px; screenSize must
	 * be set first.
	 */
	private void computeCellSize() {
		cellSize = screenSize / 13;
		}
	
	/**
	 * The engine reads its data from the APK at the start offset of a bundled asset. Math.random()
	 * is below 1, so the index stays within 0 to wordCount-1 before the engine is closed.
	 */
	private void pickRandomAnswer() {
	  JNIEngine e = new JNIEngine();
	  try {
			AssetFileDescriptor an = getBaseContext().getAssets().openFd("games/54A7.mp3");

			e.openDictionary(AppUtils.getApkPath(LaunchApplication.getInstance()), an.getStartOffset(), 0);

	
	  }
	  catch (Exception e1){e1.printStackTrace();}
	  e.setCurrentWordlist(2);

	  int wordCount = e.getNumberOfWords();
	  int value = (int)(Math.random()*wordCount);
	  answer = e.getWordByIndex(value, 0);
	  e.closeDictionary();
	  }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hangman);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.drawer_hangman).toUpperCase());
		correctFlags = new ArrayList<Boolean>();
		questionNumber = 1;
		answers = new ArrayList<String>();
		wrongGuessCount = 0;
		layoutAdjusted = false;
		cells = new LinkedList<View>();
		subCells = new LinkedList<View>();
		screenSize = getResources().getDisplayMetrics().heightPixels > getResources().getDisplayMetrics().widthPixels ? getResources().getDisplayMetrics().widthPixels : getResources().getDisplayMetrics().heightPixels;
		questionLayout = (GameLayout)findViewById(R.id.question_layout);
		subitemsLayout = (GameLayout) findViewById(R.id.subitems);
		usedCharsView = ((TextView)findViewById(R.id.usedchars));
		// Without the extras, addAll(null) throws and the empty catch keeps the lists as created.
		// questionNumber is read first, so it still gets the extra or 1.
		try {
			questionNumber = getIntent().getIntExtra("numberofquestion", 1);
			answers.addAll((ArrayList) getIntent().getSerializableExtra("answers"));
			correctFlags.addAll((ArrayList) getIntent().getSerializableExtra("correctornotanswers"));
		} catch (Exception e) {

		}
		frameDrawables = new ArrayList<Integer>();
		frameDrawables.add(R.drawable.hangman_frame_1);
		frameDrawables.add(R.drawable.hangman_frame_2);
		frameDrawables.add(R.drawable.hangman_frame_3);
		frameDrawables.add(R.drawable.hangman_frame_4);
		frameDrawables.add(R.drawable.hangman_frame_5);
		frameDrawables.add(R.drawable.hangman_frame_6);
		frameDrawables.add(R.drawable.hangman_frame_7);
		frameDrawables.add(R.drawable.hangman_frame_8);
		frameDrawables.add(R.drawable.hangman_frame_9);
		guessedChars = new ArrayList<Character>();

		// Order matters: answer before the cells, cellSize before buildCells, and both cell lists
		// before revealIgnoredLetters removes entries.
		pickRandomAnswer();

	    computeCellSize();

		buildCells(questionLayout);
		buildSubCells(subitemsLayout);
		revealIgnoredLetters();
		final TextView usedChars = (TextView)findViewById(R.id.usedchars);
		usedChars.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize/16);
		final RelativeLayout total = (RelativeLayout)findViewById(R.id.total);
		
		testEdit = (EditText)findViewById(R.id.testedit);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The hidden EditText takes every guess; taps on total or on any cell reopen the keyboard
		// and refocus it the same way.
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
		testEdit.requestFocus();	
		total.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager i = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				i.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
				testEdit.requestFocus();
			}
		});
		total.setVisibility(View.INVISIBLE);
		testEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		testEdit.addTextChangedListener(new TextWatcher() {
			
			final TextView usedChars = (TextView) findViewById(R.id.usedchars);
			final TextView hangView = (TextView)findViewById(R.id.hangview);
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				boolean isGuessed = false;
				// Input stops once the last frame shows, and empty text is ignored. Only the final
				// character counts, so "AE" guesses E. A deletion re-checks the new last
				// character, which is either a recorded miss and skipped, or refills cells it
				// already filled.
				if (wrongGuessCount != frameDrawables.size() && s.toString().length() != 0) {
					
					char character = s.toString().toUpperCase().charAt(s.length()-1);
					
					if(!guessedChars.contains(character)){
						String ch = String.valueOf(character);
						// Indices of remainingLetters line up with cells only because
						// revealIgnoredLetters removed the same positions from both.
						char[] chars = remainingLetters.toString().toCharArray();
						for (int i = 0; i < chars.length; i++) {
							String letterChar = (chars[i] + "").toLowerCase();
							// Both letters go through GameHelper.stripAccents and upper-casing,
							// but the cell shows the stored letter, so every position whose
							// stripped form matches is filled with its own character.
							if (GameHelper.stripAccents(ch).toUpperCase().equals(GameHelper.stripAccents(letterChar).toUpperCase())) {
								((TextView) cells.get(i).findViewById(R.id.cell_text_view)).setText((remainingLetters.charAt(i) + "").toUpperCase());
								
								isGuessed = true;
							}
						}
						if (!isGuessed && !guessedChars.contains(character)) {
							guessedChars.add(character);
							guessedChars.toString();
							usedChars.setText(this.usedChars.getText() + " " + String.valueOf(character));
						}
						// The win check runs before miss handling. The dialog gets true, and a
						// half-size screenshot passed through GameHelper.blurBitmap becomes
						// total's background once its children are removed.
						if (allCellsFilled()) {
							Dialog dialog = new GameDialogs.QuestionDialog(HangManActivity.this, answer, true, 2, questionNumber, answers, correctFlags, null);
							Bitmap bmp = GameHelper.captureScreen(HangManActivity.this);

							bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth()/2, bmp.getHeight()/2, false);
							BitmapDrawable drawable = new BitmapDrawable(getResources(), GameHelper.blurBitmap(bmp,20));
							RelativeLayout total = (RelativeLayout) findViewById(R.id.total);
							total.removeAllViews();
							findViewById(R.id.total).setBackgroundDrawable(drawable);
							
							dialog.setCancelable(false);
							dialog.show();
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(testEdit.getWindowToken(), 0);
						}
						if(!isGuessed)
						{
							wrongGuessCount++;
							hangView.setBackgroundResource(frameDrawables.get(wrongGuessCount-1));
							// On the last miss the losing dialog, given false and a one-third-size
							// screenshot, is built 100 ms later on the main thread, after the
							// final frame has been set.
							if(wrongGuessCount == frameDrawables.size())
							{

								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										Dialog dialog = new GameDialogs.QuestionDialog(HangManActivity.this, answer, false, 2, questionNumber, answers, correctFlags, null);
										Bitmap bmp = GameHelper.captureScreen(HangManActivity.this);

										bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth()/3, bmp.getHeight()/3, false);
										BitmapDrawable drawable = new BitmapDrawable(getResources(), GameHelper.blurBitmap(bmp, 20));
										RelativeLayout total = (RelativeLayout) findViewById(R.id.total);
										total.removeAllViews();
										findViewById(R.id.total).setBackgroundDrawable(drawable);
										
										dialog.setCancelable(false);
										dialog.show();
										InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(testEdit.getWindowToken(), 0);
									}
								}, 100 /* 100ms delay */);
							}
						}
					}
					
				}
			}
		});
		final ImageView exitButton = (ImageView)findViewById(R.id.exit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(exitButton.getWindowToken(), 0);
				Dialog dialog = new GameDialogs.ExitGameDialog(HangManActivity.this);
				dialog.setCancelable(false);
				dialog.show();
			}
		});
		final Window window = getWindow();
		// Each layout pass measures the visible window area. The first time it drops below 90% of
		// the display height, the views are fitted to it.
		window.getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

	        @Override
	        public void onGlobalLayout() {
	            Rect r = new Rect();
	            window.getDecorView().getWindowVisibleDisplayFrame(r);
	            int screenHeight = r.height();
			    
	            if (!layoutAdjusted && screenHeight < (int)(getResources().getDisplayMetrics().heightPixels*0.9)) 
	            {
	            	resizeViews(screenHeight);
	            	layoutAdjusted = true;
	            }
	        }
		   
		});
		for(int i=0;i<cells.size();i++)
		{
			cells.get(i).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
					testEdit.requestFocus();
				}
			});
		}
	}

	/**
	 * Walks the answer backwards so removing index i never shifts positions still to visit. A
	 * revealed character keeps its cell in the layout but loses its underline and leaves both
	 * lists. For four characters with index 2 revealed, remainingLetters holds characters 0, 1 and
	 * 3, and cells holds their cells at 0, 1 and 2.
	 */
	private void revealIgnoredLetters() {
		char[] chars = answer.toCharArray();
		StringBuffer remaining = new StringBuffer();
		for (int i = chars.length-1; i > -1; i--) {
			// characters the engine ignores are revealed right away and drop out of the puzzle
			if (LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary().compare(Character.toString(chars[i]), "") != 0) {
				remaining.append(Character.toString(chars[i]));
				
			} else {
				((TextView) cells.get(i).findViewById(R.id.cell_text_view)).setText(Character.toString(chars[i]));
				cells.remove(i);
				subitemsLayout.removeView(subCells.get(i));
				subCells.remove(i);
			}
		}
		remainingLetters = remaining.reverse();
	}
	@Override
	protected void onPause() {
		try
		{
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((EditText)findViewById(R.id.testedit)).getWindowToken(), 0);
		}catch (Exception e) {
		}
		super.onPause();
	}
	
}

/*
 * Runs one question of a word quiz. onCreate receives or picks the round's word indexes, loads the
 * word for the current question from the game dictionary asset, and lays out one letter cell and
 * one underline per character. It fills the question text through QuestionTask. A hidden EditText
 * takes the typing, and its TextWatcher mirrors each change into the answer cells. The check
 * button joins the cells and compares them with the word. It then updates the history JSON file,
 * blurs a screenshot as the background and shows a result dialog. That dialog carries the question
 * number, the answer lists and the indexes on to the next question.
 */
package com.torvibex.container.games;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.pons_games.GameLayout;
import com.torvibex.container.util.FileUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.remote.RemoteTranslator;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordQuizActivity extends ActionBarActivity {

	/**
	 * Used as the word list number for every engine and for dictionary.selectList.
	 */
	private int dictionaryId = 0;
	private JNIEngine engine;
	private GameLayout subitemsLayout;
	private String answerWord;
    private int cellSize;
    private int cellSpacing;
    private StringBuffer answerBuffer;
    private GameLayout questionLayout;
    /**
     * Length of the EditText text as last seen by the TextWatcher, used to tell typing from
     * deletion.
     */
    private int typedCount;
    private Dictionary dictionary;
    private QuestionTask questionTask;
    private int currentIndex;
    private int indexCount;
    private int screenSize;
    private String historyFilePath;
    /**
     * Per-question results received through the intent and handed on to the result dialog.
     */
    private ArrayList<Boolean> correctnessList = new ArrayList<Boolean>();
    private ArrayList<String> answerList = new ArrayList<String>();
    /**
     * One-based number of the current question, used as a position in indexes after subtracting
     * one.
     */
    private int questionNumber = 1;
    private boolean hintUsed = false;

    private List<View> answerCells = new LinkedList<View>();
    private List<View> subitemCells = new LinkedList<View>();
    public int totalQuestions = 10;	
    private String historyData;
	private boolean keyboardShown = false;
	/**
	 * Word indexes for the whole round; entry questionNumber-1 is the word of this question.
	 */
	private ArrayList<Integer> indexes = new ArrayList<Integer>();

	// Characters that compare as empty are shown directly and get no input cell
	private void prepareAnswerCells() {

		char answerWordCharArray[] = answerWord.toCharArray();
		StringBuffer b = new StringBuffer();
			
		// Walks backwards so that removing entry i from answerCells and subitemCells leaves the
		// lower entries, still to visit, at the same positions as their characters in answerWord.
		for(int i = answerWordCharArray.length-1; i > -1; i--) {
		
			if(LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary().compare(Character.toString(answerWordCharArray[i]), "") != 0){
			
				b.append(Character.toString(answerWordCharArray[i]));
				continue;
			}
			((TextView)answerCells.get(i).findViewById(R.id.cell_text_view)).setText(Character.toString(answerWordCharArray[i]));
			answerCells.remove(i);

			subitemsLayout.removeView(subitemCells.get(i));
			subitemCells.remove(i);
		}
		
		// Characters were appended last-to-first, so reversing gives the input characters in word
		// order; for "ABC" where only B compares as empty, the loop appends C then A, and
		// reversing gives "AC" while B is written into cell 1 and that cell is dropped.
		answerBuffer = b.reverse();
	}
	
	private String loadWord(int index, int listnumber) {
		JNIEngine e = new JNIEngine();

		try {
			AssetFileDescriptor afd = null;
			Context l = this.getBaseContext();
			// The asset is opened only for its start offset inside the APK; the engine then reads
			// the APK path from that offset.
			afd = l.getAssets().openFd("games/54A7.mp3");
			e.openDictionary(AppUtils.getApkPath(LaunchApplication.getInstance()), afd.getStartOffset(), 0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		e.setCurrentWordlist(listnumber);
		// The index argument is the one-based question number, so question 1 reads indexes[0].
		currentIndex = indexes.get(index-1);
		answerWord = e.getWordByIndex(currentIndex, 0);
		e.closeDictionary();
		return answerWord;
    }
	
	/**
	 * Picks distinct random word indexes into the indexes field until it holds totalQuestions
	 * entries. It skips any index found in the history array of {"index": n} objects, appends each
	 * pick to that array and writes the array to historyFilePath.
	 */
	private ArrayList<Integer> pickRandomIndexes(JSONArray array, int listnumber) {
		
		JNIEngine e = new JNIEngine();

		try {
			AssetFileDescriptor afd = null;
			Context l = this.getBaseContext();
			afd = l.getAssets().openFd("games/54A7.mp3");
			e.openDictionary(AppUtils.getApkPath(LaunchApplication.getInstance()), afd.getStartOffset(), 0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		e.setCurrentWordlist(listnumber);
		indexCount = e.getNumberOfWords();
		ArrayList<Integer> historyArrayList = new ArrayList<Integer>();
		for (int i = 0; i < array.length(); i++) {
			try {
				historyArrayList.add(array.getJSONObject(i).getInt("index"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		while (indexes.size() != totalQuestions) {
			int indexMax = indexCount;
			// Once the history covers 80% of the list, it is emptied so that picks can repeat
			// words again; with 50 words, 40 recorded indexes trigger the reset.
			if (historyArrayList.size() >= indexMax*0.8) {
				JSONArray ar = array;
				for (int i = array.length()-1; i > -1; i--) {
					try {
						ar = GameHelper.removeJsonItem(ar, i);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				array = ar;
				historyArrayList.clear();
				
			}
			// Yields a value from 0 to indexCount-1.
			int newRandomIndex = (int)(Math.random()*indexCount);
			if (!historyArrayList.contains(newRandomIndex) && !indexes.contains(newRandomIndex)) {
				indexes.add(newRandomIndex);
				JSONObject object = new JSONObject();
				try {
					object.put("index", newRandomIndex);
					array.put(object);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
		// The saved history holds the earlier entries plus every index picked in this call.
		FileUtils.writeTextFile(array.toString(),historyFilePath);
		return indexes;
	}
	
    private void layoutSubitemCells(GameLayout layout) {
        layout.removeAllViews();
        subitemCells = new LinkedList<View>();		
        for (int i = 0; i < answerWord.length(); i++) {
            View cell = getLayoutInflater().inflate(R.layout.cell_sub_black, layout, false);
            subitemCells.add(cell);
        }
        for (int i = 0; i < subitemCells.size(); i++) {
            View cellTextView = subitemCells.get(i).findViewById(R.id.cell_text_view);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cellTextView.getLayoutParams();
            // Each underline is 80% of a cell wide and 5% of it high.
            params.width = (int)(cellSize*0.8);
            params.height = (int)(cellSize*0.05);
            View view = subitemCells.get(i);
            // Left padding places underline i under answer cell i, centred; with cellSize 83 and
            // spacing 8 the width is 66, so the offset is 8 + i*91.
            view.setPadding((cellSize - params.width)/2 + i*(cellSize + cellSpacing), 0, 0, 0);
            layout.addView(subitemCells.get(i));
        }
    }
	
    private void layoutAnswerCells(GameLayout layout) {
        layout.removeAllViews();
        answerCells.clear();
        List<View> cells = new LinkedList<View>();
        for (int i = 0; i < answerWord.length(); i++) {
            View cell = getLayoutInflater().inflate(R.layout.cell_black, layout, false);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cell.findViewById(R.id.cell_text_view).getLayoutParams();
            params.width = cellSize;
            params.height = cellSize;
            TextView textView = (TextView)cell.findViewById(R.id.cell_text_view);
            // Letter text is sized at 65% of the cell in pixels.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(cellSize*0.65));
            cells.add(cell);
        }
        answerCells.addAll(cells);
        for (int i = 0; i < answerCells.size(); i++) {
            // Cells are positioned only through left padding, each shifted by one cell plus
            // spacing from the previous one.
            answerCells.get(i).setPadding(i*(cellSize + cellSpacing), 0, 0, 0);
       	    layout.addView(answerCells.get(i));
        }
    }
    
	private void onKeyboardHeightChanged(int keyboardHeight) {

	}

	private void openGameDictionary() {
		engine = new JNIEngine();
		try {
			AssetFileDescriptor afd = null;
			Context l = this.getBaseContext();
			afd = l.getAssets().openFd("games/54A7.mp3");
			engine.openDictionary(AppUtils.getApkPath(LaunchApplication.getInstance()), afd.getStartOffset(), 0);
			dictionary = new Dictionary(LaunchApplication.getInstance(), engine);
			dictionary.selectList(dictionaryId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    
    /**
     * Derives cell geometry from the shorter screen side; for 1080 pixels this gives cellSize 83
     * and cellSpacing 8.
     */
    private void computeCellSize() {
        cellSize = screenSize / 13;
        cellSpacing = (int)(cellSize * 0.1);
    }
    
    // Forces the support delegate to report that an action bar is present
    private void forceActionBar() {
        // Any failure here is only logged, so onCreate goes on to call getSupportActionBar.
        try {
            Field impl = AppCompatActivity.class.getDeclaredField("mImpl");
            impl.setAccessible(true);
            Object mImpl = impl.get(this);

            impl = Class.forName("android.support.v7.app.ActionBarActivityDelegate").getDeclaredField("mHasActionBar");
            impl.setAccessible(true);
            impl.setBoolean(mImpl, true);

        } catch (NoSuchFieldException e) {
            Log.e("1", e.getLocalizedMessage(), e);
        } catch (IllegalAccessException e) {
            Log.e("2", e.getLocalizedMessage(), e);
        } catch (IllegalArgumentException e) {
            Log.e("3", e.getLocalizedMessage(), e);
        } catch (ClassNotFoundException e) {
            Log.e("4", e.getLocalizedMessage(), e);
        }
    }

	@Override
	public void onCreate(Bundle savedInstances) {

		// The window feature is requested before super.onCreate and setContentView, because window
		// features must be set before content is added.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstances);
        // The product code is the key passed to GameHelper.loadWordJson to read the history.
        historyData = LaunchApplication.getCurrentProduct().code;
		setContentView(R.layout.wordquiz);
		this.openGameDictionary();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		int h = getResources().getDisplayMetrics().heightPixels;
		int w = getResources().getDisplayMetrics().widthPixels; 
		// The shorter of the two display sides is used, so cell sizes are the same in either
		// orientation.
		screenSize = h > w ? getResources().getDisplayMetrics().widthPixels : getResources().getDisplayMetrics().heightPixels;
        // Missing extras make addAll throw on null, and the empty catch then keeps the defaults
        // for a first question.
        try {
            questionNumber = this.getIntent().getIntExtra("numberofquestion", 1);
            answerList.addAll((ArrayList<String>)getIntent().getSerializableExtra("answers"));
            correctnessList.addAll((ArrayList<Boolean>)getIntent().getSerializableExtra("correctornotanswers"));
        } catch (Exception e) {
        }

        forceActionBar();
		
		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayShowHomeEnabled(false);
		supportActionBar.setDisplayShowTitleEnabled(false);
		supportActionBar.setDisplayShowCustomEnabled(true);
		final View customNavBar = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_bar_games, null);
		supportActionBar.setCustomView(customNavBar);
		TextView title = (TextView)customNavBar.findViewById(R.id.game_title);
		title.setText(getResources().getString(R.string.drawer_wordquiz).toUpperCase());
		TextView questions = (TextView)customNavBar.findViewById(R.id.game_counter);
		questions.setText(questionNumber + "/" + totalQuestions);
		questionLayout = (GameLayout)findViewById(R.id.question_layout);
        subitemsLayout = (GameLayout)findViewById(R.id.subitems);

        File fil = LaunchApplication.getInstance().getFilesDir();
        File file = new File(fil, "games");
        if(!file.isDirectory())
            file.mkdir();
        File dFile = new File(file, "historycorrect.json");
        historyFilePath = dFile.getAbsolutePath();
        try {
    		indexes.addAll(getIntent().getIntegerArrayListExtra("indexes"));
        } catch (Exception e) {}

        // Only the first question of a round has no indexes extra, so only it picks new words and
        // writes them to the history.
        if (indexes.size() == 0) {
        	JSONArray jsonObject = (JSONArray) GameHelper.loadWordJson(historyData).first;
        	this.indexes.addAll(pickRandomIndexes(jsonObject,dictionaryId));
        }

        // Sets answerWord and currentIndex, which the task and the cell layouts below read.
        this.loadWord(questionNumber,dictionaryId);
        questionTask = new QuestionTask();
        questionTask.execute();
        // cellSize must be set before the layouts, and both layouts must exist before
        // prepareAnswerCells removes cells from them.
        this.computeCellSize();
        this.layoutAnswerCells(questionLayout);
        this.layoutSubitemCells(subitemsLayout);
		this.prepareAnswerCells();
		final EditText answerEdit = (EditText)this.findViewById(R.id.testedit);
        InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);    	
    	inputManager.toggleSoftInput(3, 3); 
		answerEdit.requestFocus();
        final RelativeLayout main = (RelativeLayout)this.findViewById(R.id.total);
        main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
	                InputMethodManager inputManager = (InputMethodManager)WordQuizActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);    	
	            	inputManager.toggleSoftInput(3, 3); 
        			answerEdit.requestFocus();
                }
        });
        answerEdit.setInputType(128);
        answerEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				// A longer text is treated as one typed character, written upper-case into the
				// first empty cell; anything else clears the last filled cell.
				if (s.length() > typedCount) {
					typedCount++;
					for (int i = 0; i < answerCells.size(); i++) {
						TextView tx = (TextView)answerCells.get(i).findViewById(R.id.cell_text_view);
						if (tx.getText().equals("")) {
							tx.setText((""+s.charAt((s.toString().length()-1))).toUpperCase());
							break;
						}
					}
				} else {
					typedCount--;
					for (int i = answerCells.size()-1; i > -1 ; i--) {
						TextView tx = (TextView)answerCells.get(i).findViewById(R.id.cell_text_view);
						if (!tx.getText().equals("")) {
							tx.setText("");
							break;
						}
					}
				}
				// The hint letter is written back after every change, so a deletion that clears
				// cell 0 cannot remove it.
				if (hintUsed) {
					TextView tx = (TextView)answerCells.get(0).findViewById(R.id.cell_text_view);
					tx.setText((""+GameHelper.stripAccents(answerBuffer.toString()).toUpperCase().charAt(0)));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
        });
        final TextView hintButton = (TextView)this.findViewById(R.id.hintbutton);
        hintButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the first input character, accent-stripped and upper-case, in the first
				// input cell and allows this only once.
				TextView tx = (TextView)answerCells.get(0).findViewById(R.id.cell_text_view);
				tx.setText((""+GameHelper.stripAccents(answerBuffer.toString()).toUpperCase().charAt(0)));
				hintUsed = true;
				hintButton.setEnabled(false);
			}
		});
        
        final TextView checkView = (TextView)this.findViewById(R.id.checkview);
        checkView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final InputMethodManager inputManager = (InputMethodManager)WordQuizActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(checkView.getWindowToken(), 0);
				String answer = "";
				// Only input cells remain in answerCells, so the joined text matches the length of
				// answerBuffer when every cell is filled.
				for (int i = 0; i < answerCells.size(); i++ ) {
					TextView tx = (TextView)answerCells.get(i).findViewById(R.id.cell_text_view);
					answer += tx.getText();
				}
				Dialog dialog;
				// The cells hold upper-case letters, so the typed letters of the word are compared
				// with their accents stripped and in upper case.
				if (answer.equals(GameHelper.stripAccents(answerBuffer.toString()).toUpperCase())) {
					dialog = new GameDialogs.QuestionDialog(WordQuizActivity.this, answerWord, true, 0, questionNumber, answerList, correctnessList, indexes);
				} else {
					// On a wrong answer, this question's index is removed from the saved history,
					// so the word can be picked again in a later round.
					JSONArray items = (JSONArray) GameHelper.loadWordJson(historyData).first;
					for (int i = items.length()-1; i > -1; i--) {
						try {
							if (items.getJSONObject(i).getInt("index") == indexes.get(questionNumber-1)) {
								items = GameHelper.removeJsonItem(items, i);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					FileUtils.writeTextFile(items.toString(), historyFilePath);
					dialog = new GameDialogs.QuestionDialog(WordQuizActivity.this, answerWord,false,0, questionNumber, answerList, correctnessList, indexes);
				}
				// The screenshot is shrunk to a third of its size before blurring with radius 20,
				// and the result replaces the cleared layout as the background behind the dialog.
				Bitmap captureScreen = GameHelper.captureScreen(WordQuizActivity.this);
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(captureScreen, captureScreen.getWidth()/3, captureScreen.getHeight()/3, false);
				Bitmap blurBitmap = GameHelper.blurBitmap(scaledBitmap, 20);
				BitmapDrawable drawable = new BitmapDrawable(WordQuizActivity.this.getResources(), blurBitmap);
				getSupportActionBar().hide();
				RelativeLayout main = (RelativeLayout)WordQuizActivity.this.findViewById(R.id.total);
				main.removeAllViews();
				WordQuizActivity.this.findViewById(R.id.total).setBackgroundDrawable(drawable);
				// The dialog cannot be dismissed by back or outside touches, so leaving the screen
				// goes through its own controls.
				dialog.setCancelable(false);
				dialog.show();
			}
		});
        
        customNavBar.findViewById(R.id.exit_from_game).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final InputMethodManager inputManager = (InputMethodManager)WordQuizActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(customNavBar.findViewById(R.id.exit_from_game).getWindowToken(), 0);
			}
		});
        final Window window = getWindow();
        View decorView = window.getDecorView();
        final View contentView = decorView.findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        window.getDecorView().getWindowVisibleDisplayFrame(r);
                        int height = r.height();

                        // A visible frame below 75% of the display height is taken as the keyboard
                        // being open; on a 1920-pixel display the threshold is 1440. The flag
                        // makes this report happen only once.
                        if (!keyboardShown) {
                            int threshold = (int)(getResources().getDisplayMetrics().heightPixels * 0.75);
                            if (height < threshold) {
                                onKeyboardHeightChanged(height);
                                keyboardShown = true;
                            }
                        }

                    }
        });
        // Tapping any input cell brings the keyboard back and returns focus to the hidden EditText
        // that receives the typing.
        for(int i=0; i < this.answerCells.size(); i++) {

        	this.answerCells.get(i).setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
		                InputMethodManager inputManager = (InputMethodManager)WordQuizActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);    	
		            	inputManager.toggleSoftInput(3, 3); 
	        			answerEdit.requestFocus();
					}
                });
        }
	}
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Closes the engine opened in openGameDictionary.
			engine.closeDictionary();
		}
		
		@Override
		protected void onPause() {

			try {
				InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
				EditText et = (EditText)this.findViewById(R.id.testedit);
				inputManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
			} catch (Exception e) {
				
			}
			super.onPause();
		}
		
		/**
		 * Fetches the question text for currentIndex. onPreExecute prepares the dictionary and a
		 * RemoteTranslator on the UI thread, doInBackground commits the index and reads the result
		 * text, and onPostExecute shows it in the question view.
		 */
		class QuestionTask extends AsyncTask<Void, Void, String> {

			RemoteTranslator remoteQuery;

			@Override
            protected String doInBackground(Void... params) {
				// currentIndex must already be set by loadWord before execute is called.
				int word = currentIndex;
				dictionary.commitIndex(word);
				return remoteQuery.getResultText();
			}
			
			@Override
            protected void onPostExecute(String result) {

				super.onPostExecute(result);
				TextView question = (TextView)findViewById(R.id.question);
				question.setText(result);
			}
			
			@Override
            protected void onPreExecute() {

				super.onPreExecute();
				// Uses currentIndex-1 here, while doInBackground commits currentIndex itself.
				dictionary.getWordItem(null, currentIndex-1, false, false);
				remoteQuery = new RemoteTranslator(WordQuizActivity.this, dictionary);
				final JNIEngine engine = WordQuizActivity.this.engine;
				if (engine != null) {
					// The translator is set as the engine's sound listener only when
					// openGameDictionary created an engine.
					engine.setRegistrationMode(CoreController.RegistrationState.regSuper.ordinal());
					engine.setSoundListener(remoteQuery);
				}
			}
		}
	}

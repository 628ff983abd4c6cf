/*
 * Runs one question of a picture quiz: a picture from the native word engine is shown, and the
 * player types its word letter by letter into a row of cells. onCreate either takes the question
 * list from the intent or builds a new one. It then loads the word and picture, sizes and places
 * the cells and underlines, and drops characters that do not count, before wiring the input, hint,
 * check and exit handlers. A hidden EditText receives every keystroke, and a TextWatcher copies it
 * into the cells. The check button compares the cells with answerBuffer and opens a QuestionDialog
 * carrying the running answers and correctFlags. Picked indexes are appended to a JSON history
 * written to historyPath, and indexes already in the loaded history are skipped when picking.
 */
package com.torvibex.container.games;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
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
import com.torvibex.container.DialogFactory;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.pons_games.GameLayout;
import com.torvibex.container.util.FileUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureQuizActivity extends ActionBarActivity {

    /**
     * Receives the input cells from layoutCellViews, while subitemsLayout receives the underline
     * views from layoutSubitemViews.
     */
    private GameLayout questionLayout;
    private GameLayout subitemsLayout;
    /**
     * The full word from the engine, passed to QuestionDialog; answerBuffer holds only the
     * characters the player must type.
     */
    private String answer;
    private int wordIndex;
    /**
     * Starts as a copy of answer; after revealIgnoredLetters it keeps only the counted characters,
     * in order, so it lines up index for index with cellViews.
     */
    private StringBuffer answerBuffer;
    /**
     * Cell side in pixels, set to screenSize / 13; cellSpacing is 10% of it.
     */
    private int cellSize;
    private int cellSpacing;
    /**
     * The shorter display side in pixels, which is the width in portrait.
     */
    private int screenSize;
    private String dictionaryName;
    /**
     * Running results passed to every QuestionDialog; they are filled from intent extras when
     * those are present.
     */
    private ArrayList<Boolean> correctFlags = new ArrayList<Boolean>();
    private ArrayList<String> answers = new ArrayList<String>();
    /**
     * 1-based position in wordIndexes, and the first number of the action bar counter.
     */
    private int questionNumber = 1;
    /**
     * Absolute path of files/games/historycorrect.json, where pickWordIndexes writes the history.
     */
    private String historyPath;
    /**
     * Once set, the watcher rewrites cell 0 with the hint letter after every edit.
     */
    private boolean hintUsed = false;
    /**
     * Tracks the EditText length so the watcher can tell an insertion from a deletion.
     */
    private int typedCount = 0;
    /**
     * Input cells in screen order; revealIgnoredLetters removes those for uncounted characters, so
     * indexes here follow answerBuffer, not answer.
     */
    private List<View> cellViews = new LinkedList<View>();
    private List<View> subitemViews = new LinkedList<View>();
    /**
     * Number of indexes pickWordIndexes collects, and the second number of the counter.
     */
    public int questionCount = 10;
    /**
     * Limits the keyboard-driven picture resize to a single run.
     */
    private boolean layoutAdjusted = false;
    private ArrayList<Integer> wordIndexes = new ArrayList<Integer>();//На основании этих вопросов будет формироваться массив для записи в файл.
    /**
     * Word list selected in the engine before word counts, words and pictures are read.
     */
    private int dictionaryIndex = 1;
    private int wordCount;

    /**
     * Uses reflection to set mHasActionBar on the AppCompat delegate stored in mImpl; if the class
     * or either field is absent, the exception is only logged and nothing changes.
     */
    private void forceActionBarFlag() {
        try {
            Field fieldImp = AppCompatActivity.class.getDeclaredField("mImpl");
            fieldImp.setAccessible(true);
            Object objImp = fieldImp.get(this);

            Field fieldFlg = Class.forName("android.support.v7.app.ActionBarActivityDelegate").getDeclaredField("mHasActionBar");
            fieldFlg.setAccessible(true);
            fieldFlg.setBoolean(objImp, true);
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
    /**
     * Fills wordIndexes with questionCount distinct random indexes that are not in the history,
     * appends each to the history as {"index": n}, then writes the history to historyPath. Draws
     * range from 1 to wordCount - 1: for wordCount 100, (int)(random * 99 + 1) gives 1..99. The
     * loop ends only when questionCount distinct indexes have been found.
     */
    private ArrayList<Integer> pickWordIndexes(JSONArray deletedIndexes,int dictionaryIndex) {

        JNIEngine engine = new JNIEngine();
        try {
            // The engine opens the APK file at the start offset of this asset's data; a failure to
            // open is only printed.
            AssetFileDescriptor afd = this.getBaseContext().getAssets().openFd("games/54A7.mp3");
            engine.openDictionary(AppUtils.getApkPath(LaunchApplication.getInstance()),
                    afd.getStartOffset(), 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }

        engine.setCurrentWordlist(dictionaryIndex);
        wordCount = engine.getNumberOfWords();
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        // Malformed entries are skipped; only their "index" values enter the lookup list.
        for (int j = 0; j < deletedIndexes.length(); j++) {
            try {
                indexes.add(deletedIndexes.getJSONObject(j).getInt("index"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int wordIndex = 0;
        while (wordIndexes.size() != questionCount) {
            // Once the history covers 80% of the list (80 of 100 words), it is emptied so picking
            // can go on. Removal runs from the last item down, and the returned array replaces
            // deletedIndexes each time.
            if (indexes.size() >= wordCount*0.8){
                for (int i = deletedIndexes.length()-1;i>-1;i--){
                    try {
                        deletedIndexes = GameHelper.removeJsonItem(deletedIndexes,i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                indexes.clear();
            }
            wordIndex = (int) (Math.random() * (wordCount - 1) + 1);
            // A draw already in the history or already chosen this round is discarded, and the
            // loop draws again.
            if (!indexes.contains(wordIndex) && !wordIndexes.contains(wordIndex)) {
                wordIndexes.add(wordIndex);
                JSONObject questionObject = new JSONObject();
                try {
                    questionObject.put("index", wordIndex);
                    deletedIndexes.put(questionObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        FileUtils.writeTextFile(deletedIndexes.toString(), historyPath);
        return wordIndexes;
    }
    /**
     * Inflates one underline per character of answer and places it below its cell. Each underline
     * is 80% of cellSize wide and 5% high, shifted right by i * (cellSize + cellSpacing) plus half
     * the leftover width. For cellSize 83 and spacing 8, an underline is 66 x 4 px and underline 2
     * starts at 182 + 8 = 190.
     */
    private void layoutSubitemViews(GameLayout questionLayout){
        questionLayout.removeAllViews();
        for (int i = 0; i < answer.length(); i++) {
            LayoutInflater li = getLayoutInflater();
            View rowView = li.inflate(R.layout.cell_sub_black, questionLayout, false);
            subitemViews.add(rowView);
        }
        for (int i = 0; i < subitemViews.size(); i++) {
            LinearLayout.LayoutParams subitemViewParams = (LinearLayout.LayoutParams) subitemViews.get(i).findViewById(R.id.cell_text_view).getLayoutParams();
            subitemViewParams.width = (int) (0.8 * cellSize);
            subitemViewParams.height = (int) (0.05 * cellSize);
            subitemViews.get(i).setPadding(i * (cellSize + cellSpacing) + (cellSize - subitemViewParams.width) / 2, 0, 0, 0);
            questionLayout.addView(subitemViews.get(i));

        }
    }
    /**
     * Rebuilds the input cells as one square of cellSize per character of answer, and offsets cell
     * i by i * (cellSize + cellSpacing) through its left padding, for example 0, 91 and 182 px for
     * cellSize 83.
     */
    private void layoutCellViews(GameLayout subitemsLayout) {
        subitemsLayout.removeAllViews();
        cellViews.clear();
        List<View> rowViews = new LinkedList<View>();
        for (int i = 0; i < answer.length(); i++) {
            LayoutInflater li = getLayoutInflater();
            View rowView = li.inflate(R.layout.cell_black, subitemsLayout, false);
            LinearLayout.LayoutParams userViewParams = (LinearLayout.LayoutParams) rowView.findViewById(R.id.cell_text_view).getLayoutParams();
            userViewParams.width = cellSize;
            userViewParams.height = cellSize;
            TextView cellText = (TextView) rowView.findViewById(R.id.cell_text_view);
            cellText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (cellSize * 0.65));//Рассчитываем текст так, чтобы он занимал около 2/3 ячейки.
            rowViews.add(rowView);
        }
        cellViews.addAll(rowViews);
        for (int i = 0; i < cellViews.size(); i++) {
            cellViews.get(i).setPadding(i * (cellSize + cellSpacing), 0, 0, 0);
            subitemsLayout.addView(cellViews.get(i));
        }
    }
    /**
     * Keeps the picture square, with both sides 2/5 of the visible height less the converted tv
     * value. Making total visible here means the screen, which onCreate hid, appears only after
     * this first resize.
     */
    private void resizeQuestionPicture(int currentlayoutHeight){

        TypedValue tv = new TypedValue();
        //Картинка занимает 2/5 видимой высоты
        LinearLayout.LayoutParams questionPictureViewParams = (LinearLayout.LayoutParams) ((ImageView)findViewById(R.id.questionpicture)).getLayoutParams();
        questionPictureViewParams.height = (currentlayoutHeight - TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics()))*2/5;
        questionPictureViewParams.width = (currentlayoutHeight - TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics()))*2/5;
        findViewById(R.id.questionpicture).setLayoutParams(questionPictureViewParams);
        findViewById(R.id.total).setVisibility(View.VISIBLE);
    }
    /**
     * Walks answer from the end, so removing entry i from cellViews and subitemViews leaves lower
     * indexes unchanged. A character that the current dictionary compares equal to the empty
     * string is written into its cell, which stays in the layout but leaves cellViews; its
     * underline is removed. The other characters are collected in reverse and flipped back.
     * Example: for "ab-c", if "-" compares equal to "", sb becomes "cba", answerBuffer becomes
     * "abc", and cellViews keeps three cells.
     */
    private void revealIgnoredLetters(){
        char[] chars = answer.toCharArray();
        StringBuffer sb = new StringBuffer();
        for (int i = chars.length-1;i>-1;i--){
            if (LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary().compare(Character.toString(chars[i]), "") != 0){
                sb.append(Character.toString(chars[i]));
            }
            else{
                // Characters that do not count are shown as-is and taken out of the input cells
                ((TextView) cellViews.get(i).findViewById(R.id.cell_text_view)).setText(Character.toString(chars[i]));
                cellViews.remove(i);
                subitemsLayout.removeView(subitemViews.get(i));
                subitemViews.remove(i);
            }
        }
        answerBuffer = sb.reverse();
    }

    private void computeCellSize() {
        // For a 1080 px side, cellSize is 83 and cellSpacing is 8.
        cellSize = (screenSize/13);
        cellSpacing = (int) (cellSize * 0.1);
    }

    /**
     * Loads the word and picture for the current question from wordIndexes at position
     * questionNumber - 1.
     */
    private void loadQuestion() {
        // A fresh engine is opened for each question and closed once the picture has been read.
        JNIEngine engine = new JNIEngine();
        try {
            AssetFileDescriptor afd = this.getBaseContext().getAssets().openFd("games/54A7.mp3");
            engine.openDictionary(AppUtils.getApkPath(LaunchApplication.getInstance()),
                    afd.getStartOffset(), 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        engine.setCurrentWordlist(dictionaryIndex);
        wordCount = engine.getNumberOfWords();
        // questionNumber must lie between 1 and wordIndexes.size(), or get throws.
        wordIndex = wordIndexes.get(questionNumber - 1);
        answer = engine.getWordByIndex(wordIndex - 1, 0);
        answerBuffer = new StringBuffer(answer);
        Log.d("wordindex",""+wordIndex);
        byte[] blob = engine.getWordPictureByIndex(wordIndex,0);
        Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
        engine.closeDictionary();
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        ((ImageView) findViewById(R.id.questionpicture)).setImageDrawable(drawable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        dictionaryName = LaunchApplication.getCurrentProduct().code;
        this.setContentView(R.layout.pictquiz);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Picks the shorter display side, so cell sizes do not depend on orientation.
        if (getResources().getDisplayMetrics().heightPixels > getResources().getDisplayMetrics().widthPixels)
            screenSize = getResources().getDisplayMetrics().widthPixels;
        else
            screenSize = getResources().getDisplayMetrics().heightPixels;
        // When the extras are absent, as when PreviewActivity starts this activity, addAll(null)
        // throws. The exception is caught, questionNumber keeps its default of 1, and both lists
        // stay empty.
        try {
            questionNumber = getIntent().getIntExtra("numberofquestion", 1);
            answers.addAll((ArrayList<String>) getIntent().getSerializableExtra("answers"));
            correctFlags.addAll((ArrayList<Boolean>) getIntent().getSerializableExtra("correctornotanswers"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        //---------------------------------------------------------------------------------------------------------
        // ACTION BAR
        //---------------------------------------------------------------------------------------------------------
        forceActionBarFlag();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setDisplayShowCustomEnabled(true);

        LayoutInflater inflator = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.action_bar_games, null);

        //Change text on action bar
        actionBar.setCustomView(v);
        TextView gameTitle = (TextView) v.findViewById(R.id.game_title);
        gameTitle.setText(getResources().getString(R.string.drawer_picturequiz).toUpperCase());
        TextView gameCounter = (TextView) v.findViewById(R.id.game_counter);
        // Shows, for example, "3/10".
        gameCounter.setText(questionNumber+"/"+questionCount);
        questionLayout = (GameLayout) findViewById(R.id.question_layout);
        subitemsLayout = (GameLayout) findViewById(R.id.subitems);

        File file = LaunchApplication.getInstance().getFilesDir();//files
        file =  new File(file, "games");//files/games
        if (!file.isDirectory()) {
            file.mkdir();
        }
        historyPath =new File(file, "historycorrect.json").getAbsolutePath();
        // A missing "indexes" extra yields null; the addAll exception is swallowed, leaving the
        // list empty for the check below.
        try {
            wordIndexes.addAll(getIntent().getIntegerArrayListExtra("indexes"));
        } catch (Exception e) {}
        // An empty list means no indexes came with the intent, so a new set is picked against the
        // stored history.
        if (wordIndexes.size() == 0){
            //Буфер для заполнения массива wordIndexes - все неповторяющиеся слова.
            JSONArray jsonArray = (JSONArray) GameHelper.loadWordJson(dictionaryName).first;
            wordIndexes.addAll(pickWordIndexes(jsonArray,dictionaryIndex));
        }
        // Order matters. answer must be loaded before the cells are built, and cellSize before
        // they are sized. revealIgnoredLetters must run last because it removes entries from both
        // view lists.
        loadQuestion();
        computeCellSize();
        layoutCellViews(questionLayout);
        layoutSubitemViews(subitemsLayout);
        revealIgnoredLetters();
        final EditText testEdit = (EditText) findViewById(R.id.testedit);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the keyboard at start, and the hidden EditText takes focus so keystrokes reach the
        // watcher.
        imm.toggleSoftInput(3, 3);
        testEdit.requestFocus();
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.total);
        // Tapping anywhere on total toggles the keyboard again and refocuses the EditText.
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(3, 3);
                testEdit.requestFocus();
            }
        }
        );
        // Stays invisible until resizeQuestionPicture shows it.
        rl.setVisibility(View.INVISIBLE);
        testEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        testEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A longer text means a character was added: the last character of s, uppercased,
                // goes into the first empty cell. If the hint was used, cell 0 is already filled,
                // so the first typed letter lands in cell 1.
                if (s.length() > typedCount) {
                    typedCount++;
                    for (int i = 0; i < cellViews.size(); i++) {
                        TextView textView = (TextView) cellViews.get(i).findViewById(R.id.cell_text_view);
                        if (textView.getText().equals("")) {
                            TextView selectedTextView = (TextView) cellViews.get(i).findViewById(R.id.cell_text_view);
                            selectedTextView.setText(("" + s.charAt(s.toString().length() - 1)).toUpperCase());
                            break;
                        }
                    }
                } else {
                    // Any change that is not a growth counts as one deletion, and the last filled
                    // cell is cleared.
                    typedCount--;
                    for (int i = cellViews.size() - 1; i > -1; i--) {
                        TextView textView = (TextView) cellViews.get(i).findViewById(R.id.cell_text_view);
                        if (!textView.getText().equals("")) {
                            TextView selectedTextView = (TextView) cellViews.get(i).findViewById(R.id.cell_text_view);
                            selectedTextView.setText("");
                            break;
                        }
                    }
                }
                // Rewrites cell 0 after every edit, so deleting back to the start cannot erase the
                // hint letter.
                if (hintUsed) {
                    TextView textView = (TextView) cellViews.get(0).findViewById(R.id.cell_text_view);
                    textView.setText(("" + GameHelper.stripAccents(answerBuffer.toString()).toUpperCase().charAt(0)));
                }
            }
        });
        final TextView hintButton = (TextView) findViewById(R.id.hintbutton);
        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hint is the first character of answerBuffer after stripAccents, uppercased;
                // the button disables itself, so it works once.
                TextView textView = (TextView) cellViews.get(0).findViewById(R.id.cell_text_view);
                textView.setText(("" + GameHelper.stripAccents(answerBuffer.toString()).toUpperCase().charAt(0)));
                hintUsed = true;
                hintButton.setEnabled(false);
            }
        });
        final TextView checkView = (TextView) findViewById(R.id.checkview);
        checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(checkView.getWindowToken(), 0);
                String checkText = "";
                // Joins the cells in cellViews order, which matches answerBuffer because uncounted
                // characters were removed from both.
                for (int i = 0; i < cellViews.size(); i++) {
                    TextView textView = (TextView) cellViews.get(i).findViewById(R.id.cell_text_view);
                    checkText += textView.getText();
                }
                Dialog dialog;
                // Example: for answer "Café" with no ignored characters, the cells must read
                // "CAFE", provided stripAccents removes the accent.
                if (checkText.equals(GameHelper.stripAccents(answerBuffer.toString()).toUpperCase())) {
                    dialog = new GameDialogs.QuestionDialog(PictureQuizActivity.this, answer,
                            true, 1, questionNumber, answers, correctFlags, null);
                } else {
                    dialog = new GameDialogs.QuestionDialog(PictureQuizActivity.this, answer,
                            false, 1, questionNumber, answers, correctFlags, null);
                }
                // The current screen is shrunk to a third of each side, blurred by
                // GameHelper.blurBitmap with 20, and set as the background of total after its
                // children are removed. The dialog therefore opens over a blurred still of the
                // question.
                Bitmap bitmapScreen = GameHelper.captureScreen(PictureQuizActivity.this);
                Bitmap bitmapScreenShrink = Bitmap.createScaledBitmap(bitmapScreen, bitmapScreen.getWidth() / 3,
                        bitmapScreen.getHeight() / 3, false);
                Bitmap bitmap = GameHelper.blurBitmap(bitmapScreenShrink, 20);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                getSupportActionBar().hide();
                ((RelativeLayout) findViewById(R.id.total)).removeAllViews();
                findViewById(R.id.total).setBackgroundDrawable(drawable);
                // Not cancelable, so the back key cannot dismiss the result.
                dialog.setCancelable(false);
                dialog.show();
            }
        });
        v.findViewById(R.id.exit_from_game).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.findViewById(R.id.exit_from_game).getWindowToken(), 0);
                Dialog exitDialog = new DialogFactory.ExitGameDialog(PictureQuizActivity.this);
                exitDialog.setCancelable(false);
                exitDialog.show();
            }
        });
        //Изменение размеров ImageView по клавиатура PopUp
        final Window window = getWindow();
        final View view = window.getDecorView().findViewById(Window.ID_ANDROID_CONTENT);
        ViewTreeObserver vto = view.getViewTreeObserver();
        // Fires on every layout pass. A visible frame under 90% of the display height, for example
        // under 1728 px on a 1920 px screen, is taken to mean the keyboard is open, and
        // layoutAdjusted limits the resize to the first such pass.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                window.getDecorView().getWindowVisibleDisplayFrame(r);
                int layoutheight = r.height();
                if (!layoutAdjusted && layoutheight < (int) (getResources().getDisplayMetrics().heightPixels*0.9)) {
                    resizeQuestionPicture(layoutheight);
                    layoutAdjusted = true;
                }
            }
        });
        // Only cells still in cellViews get this handler; cells removed by revealIgnoredLetters do
        // not.
        for(int i = 0;i<cellViews.size();i++){
            cellViews.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(3, 3);
                    testEdit.requestFocus();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        // Hides the keyboard; any failure is ignored, so pausing always reaches super.onPause.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.testedit).getWindowToken(), 0);
        } catch (Exception e) {
        }
        super.onPause();
    }
}

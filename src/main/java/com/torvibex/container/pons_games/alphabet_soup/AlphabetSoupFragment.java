/*
 * Runs a spelling game in which the letters of an answer appear as tappable cells scattered over a
 * board. Tapping cells in turn builds a word in the answer field, and the check button compares
 * that word with the answer while ignoring case. createCells and restoreCells fill the shared
 * cells list in answer order, and layoutCells positions the cells through the random permutation
 * in cellOrder, split into balanced rows. Taps reach toggleCell through onClick, which keeps
 * selectedCells in tap order and rebuilds the field. Question, answer, game-over flag, letters,
 * selection and cellOrder go into the saved-state bundle and come back through restoreState in
 * onCreate and restoreCells in onViewCreated.
 */
package com.torvibex.container.pons_games.alphabet_soup;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.pons_games.GameFragment;
import com.torvibex.container.pons_games.GameLayout;
import com.torvibex.container.pons_games.OrientationLocker;
import com.torvibex.container.pons_games.YouWinFragment;
import com.torvibex.container.pons_games.memory.MemoryFragment;
import com.torvibex.container.pons_games.profitest.ProfitestFragment;
import com.torvibex.container.pons_games.snake.SnakeFragment;
import com.torvibex.container.pons_games.wordcombination.WordcombinatorFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class AlphabetSoupFragment extends GameFragment implements View.OnClickListener{
    /**
     * Position of the current question in questions; it picks the wayTranslations entry that
     * decides whether the "to " prefix is stripped.
     */
    private int randomIndex;
    private int boardWidth;
    private int cellSize;
    private View solutionButton;
    private View restartButton;
    /**
     * Cells in tap order; joining their letters gives the word in answerField, and the last entry
     * is the one backspace removes.
     */
    private List<View> selectedCells = new LinkedList<View>();
    /**
     * All letter cells in answer order: cells.get(i) carries answer letter i in lowercase, which
     * lets showSolution spell the answer by clicking cells by index. Their place on the board
     * comes from cellOrder instead.
     */
    private List<View> cells = new LinkedList<View>();
    private EditText answerField;
    private View checkButton;
    private String question;
    private String answer;
    /**
     * Permutation of 0..cells.size()-1; board position i shows cells.get(cellOrder.get(i)). It is
     * saved and restored, so a rebuilt board keeps the same scramble.
     */
    private ArrayList<Integer> cellOrder;
    /**
     * Set once the solution is shown; from then on updateAnswerField takes its text from the
     * answer itself and keeps check and backspace off.
     */
    private boolean gameOver;
    private ImageView stateAnswer;
    private View rootView;
    private String cellOrderKey;
    private String[] answers;
    private String[] questions;
    private ArrayList<Boolean> wayTranslations = new ArrayList<Boolean>();
    private String langTo;
    private String langFrom;
    private Random random = new Random();
    /**
     * Game fragments in a fixed order; index 3 is this class, which checkAnswer passes on to
     * YouWinFragment.
     */
    Class[] gameClasses;


    private enum CellState{
        CELL_UNSELECTED(0), CELL_SELECTED(1), CELL_FAILED(2), CELL_WIN(3);

        /**
         * Used by setCellState as the level of the cell's background drawable.
         */
        private final int value;
        private CellState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    // Moves cells from the longest rows to the shortest one until row lengths differ by at most one.
    private ArrayList<Integer> balanceRowLengths(ArrayList<Integer> cellsInRows) {
        // Works on a copy, so the caller's list keeps its values.
        int[] rows = new int[cellsInRows.size()];

        for (int i = 0; i < cellsInRows.size(); i++){
            rows[i] = cellsInRows.get(i);
        }

        int maxRowLength = 0;
        for (int i = 0; i < rows.length; i++){
            if (maxRowLength < rows[i]) {
                maxRowLength = rows[i];
            }
        }

        int currentMaxRowIndex = 0;
        int minRowLength = maxRowLength;
        int minRowIndex = 0;

        // The minimum search compares against the input lengths in cellsInRows but records the
        // current length from rows. With layoutCells' input, where only the last row can be
        // shorter, the last row receives every moved cell.
        for (int i = 0; i < rows.length; i++){
            if (minRowLength > cellsInRows.get(i)) {
                minRowLength = rows[i];
                minRowIndex = i;
            }
        }

        // Each pass moves one cell from the last row holding the maximum to the chosen short row.
        // Example: [6, 6, 1] becomes [6, 5, 2], then [5, 5, 3], then [5, 4, 4], where 5 minus 4 is
        // 1 and the loop stops.
        while (maxRowLength - minRowLength > 1){
            for (int i = rows.length - 1; i > -1; i--){
                if (rows[i] == maxRowLength) {
                    currentMaxRowIndex = i;
                    break;
                }
            }
            rows[currentMaxRowIndex]--;
            rows[minRowIndex]++;

            maxRowLength = 0;
            for (int i = 0; i < rows.length; i++){
                if (maxRowLength < rows[i]) {
                    maxRowLength = rows[i];
                }
            }

            minRowLength = maxRowLength;

            for (int i = 0; i < rows.length; i++){
                if (minRowLength > cellsInRows.get(i)) {
                    minRowLength = rows[i];
                    minRowIndex = i;
                }
            }
        }

        ArrayList<Integer> ret = new ArrayList<Integer>();
        for (int i = 0; i < rows.length; i++){
            ret.add(rows[i]);
        }

        return ret;
    }


    /**
     * Shows a state by setting the background drawable level to the state's value, with white text
     * for unselected cells and black for any other state. Alpha is reset to opaque each time, and
     * a null cell is ignored.
     */
    private void setCellState(View cell, CellState state){
        if (cell == null) {
            return;
        }

        cell.setAlpha(1.0f);
        cell.getBackground().setLevel(state.getValue());

        if (cell instanceof TextView) {
            TextView currentCell = (TextView) cell;

            if (state ==  CellState.CELL_UNSELECTED){
                currentCell.setTextColor(Color.WHITE);
            } else {
                currentCell.setTextColor(Color.BLACK);
            }
        }
    }


    /**
     * Builds one cell per answer character, assigns the letters, draws a new cellOrder and lays
     * the cells out; earlier cells and selection are discarded. computeSizes runs first because
     * cell size and text size depend on boardWidth.
     */
    private void createCells(GameLayout answerLayout) {
        answerLayout.removeAllViews();
        cells.clear();
        selectedCells.clear();

        computeSizes(activity.getResources().getConfiguration());

        List<View> e = new LinkedList<View>();
        for (int i = 0; i < answer.length(); i++) {

            // Inflated against the layout without attaching, so the returned params belong to the
            // layout and can be sized before addView.
            View cell = activity.getLayoutInflater().inflate(R.layout.cell, answerLayout, false);

            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) cell.getLayoutParams();
            param.height = cellSize;
            param.width = cellSize;

            cell.setOnClickListener(this);
            setCellState(cell, CellState.CELL_UNSELECTED);
            answerLayout.addView(cell);
            e.add(cell);

        }

        // Integer cellSize plus the spacing dimension in pixels; half of it becomes the text size.
        // Example: a 1080-pixel-wide portrait screen gives boardWidth 972 and 972 / 7 = 138, so
        // with spacing s the text is (138 + s) / 2 pixels.
        float cellSizeWithSpacing = boardWidth / 7 + getResources().getDimension(
                R.dimen.alphabet_soup_cell_spacing);
        int temp;

        // Letters of the answer are assigned to randomly picked cells.
        for (int i = 0; i < answer.length(); i++) {
            temp = 0;

            if (e.size() > 0) {
                temp = random.nextInt(e.size());
            }

            // Each pass takes a random unused view out of e, so every cell gets exactly one letter
            // and cells ends up in answer order, although the views sit in the layout in creation
            // order.
            View j = e.get(temp);
            e.remove(j);
            ((TextView) j).setText(answer.substring(i, i + 1).toLowerCase());
            ((TextView) j).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    cellSizeWithSpacing / 2);
            cells.add(j);
        }

        int size = cells.size();
        cellOrder = new ArrayList<Integer>();

        // Random indices are drawn until each of 0..size-1 has appeared once, giving a random
        // permutation; for an empty answer the loop does not run.
        while(cellOrder.size() != cells.size()){
            int index = (int)(Math.random() * size);
            if(!cellOrder.contains(index)){
                cellOrder.add(index);
            }
        }

        layoutCells();
    }

    /**
     * Rebuilds answerField from the selection and switches the check and backspace buttons; it
     * runs after every toggle, so the field always mirrors selectedCells.
     */
    private void updateAnswerField() {
        StringBuilder text = new StringBuilder();

        // After the solution is shown, the field holds the first selectedCells.size() characters
        // of the answer with their own case, whichever cells are selected.
        if (gameOver) {
            for (int i = 0; i < selectedCells.size(); i++) {
                try{
                    char c = answer.charAt(i);
                    text.append(c);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        } else {
            for (int i = 0; i < selectedCells.size(); i++) {
                String s = ((TextView) selectedCells.get(i)).getText() + "";
                text.append(s);
            }

            // Letters in the right place take the case of the answer.
            for (int i = 0; i < selectedCells.size(); i++){
                char currentChar = ((TextView) selectedCells.get(i)).getText().charAt(0);
                // Example: answer "Haus" and taps h, a, s give "has"; positions 0 and 1 match and
                // take the answer's case, position 2 holds s against u and stays, so the field
                // shows "Has".
                char correctChar = answer.toLowerCase().charAt(i);

                if (currentChar == correctChar){
                    text.replace(i, i + 1, "" + answer.charAt(i));
                }
            }
        }

        answerField.setText(text);
        Button backspaceButton = (Button) findView(R.id.backspace_button);

        // Check and backspace are usable only with at least one letter and before the game ends;
        // backspace becomes invisible rather than gone, so it keeps its space in the layout.
        boolean enabled = text.length() > 0 && !gameOver;

        checkButton.setEnabled(enabled);
        backspaceButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    // Places cells in centered rows; when the rows are full, odd rows are shifted by half a cell.
    private void layoutCells(){
        // Only margins are written, so the cells must already be in the layout with their size
        // set, and cellOrder must hold cells.size() entries.
        float cellSizeWithSpacing = boardWidth / 7 + getResources().getDimension(
                R.dimen.alphabet_soup_cell_spacing);

        int remainCharsAmount = cells.size();
        ArrayList<Integer> cellsInRows = new ArrayList<Integer>();
        int maxCellsInRow;

        // Portrait rows hold at most 6 cells, other orientations 10. The letters are first split
        // into full rows plus a remainder; for example 8 letters in portrait give [6, 2], which
        // balancing turns into [4, 4].
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            maxCellsInRow = 6;
        } else {
            maxCellsInRow = 10;
        }

        while (remainCharsAmount > maxCellsInRow) {
            remainCharsAmount -= maxCellsInRow;
            cellsInRows.add(maxCellsInRow);
        }
        cellsInRows.add(remainCharsAmount);

        ArrayList<Integer> balancedcellsInRows = new ArrayList<Integer>();
        balancedcellsInRows.addAll(balanceRowLengths(cellsInRows));

        int maxRowLength = 0;
        int row = 0;
        int col;
        int i;


        for (int n = 0; n < balancedcellsInRows.size(); n++){
            if (maxRowLength < balancedcellsInRows.get(n)){
                maxRowLength = balancedcellsInRows.get(n);
            }
        }

        // Each board position finds its row by summing row lengths until the sum passes i, then
        // takes the column as i minus the row start. Example with rows [4, 3]: i = 5 reaches
        // rowEnd 7 after two rows, so row 1 and column 5 - 4 = 1.
        for (i = 0; i < cells.size(); i++) {
            int rowEnd = 0;
            col = 0;

            while (i > rowEnd - 1) {
                try {
                    rowEnd = rowEnd + balancedcellsInRows.get(col);
                } catch (Exception e){
                    e.printStackTrace();
                }

                col++;
            }

            row = col - 1;
            col = (i - (rowEnd - balancedcellsInRows.get(row))) % balancedcellsInRows.get(col - 1);

            FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) cells
                    .get(cellOrder.get(i)).getLayoutParams();

            // When the answer length is a multiple of the longest row, odd rows move half a cell
            // right for a staggered grid; otherwise the first term only centres shorter rows.
            // Example: 7 letters in portrait balance to [4, 3], 7 % 4 is 3, so no shift; 8 letters
            // give [4, 4] and row 1 shifts.
            if (answer.length() % maxRowLength == 0) {
                params1.leftMargin = (maxRowLength * (int) cellSizeWithSpacing
                        - balancedcellsInRows.get(row) * (int) cellSizeWithSpacing + (int) getResources().getDimension(
                        R.dimen.alphabet_soup_cell_spacing)) / 2 + (int) cellSizeWithSpacing * col + (row % 2)
                        * (int) cellSizeWithSpacing / 2;
            } else {
                params1.leftMargin = (maxRowLength * (int) cellSizeWithSpacing
                        - balancedcellsInRows.get(row) * (int) cellSizeWithSpacing + (int) getResources().getDimension(
                        R.dimen.alphabet_soup_cell_spacing)) / 2 + (int) cellSizeWithSpacing * col;
            }

            // Rows are stacked one cell-plus-spacing apart, with each term truncated to whole
            // pixels.
            params1.topMargin = (int) cellSizeWithSpacing * row;
        }
    }

    /**
     * Portrait takes the display width and other orientations the display height, so in landscape
     * the board is sized from the vertical extent. boardWidth is 90% of that and each cell one
     * seventh of boardWidth, both truncated to whole pixels.
     */
    private void computeSizes(Configuration configuration) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        final float width = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? dm.widthPixels
                : dm.heightPixels;

        boardWidth = (int) (width * 0.9);
        cellSize = boardWidth / 7;
    }

    private void clearSelection() {
        // Deselects through performClick, which runs toggleCell and removes each view from
        // selectedCells; looping over a copy keeps that removal from disturbing the iteration.
        LinkedList<View> selection = new LinkedList<View>(selectedCells);
        for (View view : selection) {
            view.performClick();
        }
    }

    /**
     * Reads game data from either the saved instance state or the fragment arguments. The
     * activity's intent must carry changedLangTo and changedLangFrom extras, since both values are
     * dereferenced below.
     */
    private void restoreState(Bundle state) {
        gameOver = state.getBoolean("isGameOver");
        answers = (String[]) state.getSerializable("answers");
        questions = (String[]) state.getSerializable("questions");
        wayTranslations = (ArrayList<Boolean>) state.getSerializable("waytranslations");
        langTo = activity.getIntent().getExtras().getString("changedLangTo");
        langFrom = activity.getIntent().getExtras().getString("changedLangFrom");

        question = state.getString("question");
        // The question's own wayTranslations entry decides whether to strip the "to " prefix, so
        // every restore decides the same.
        randomIndex = Arrays.asList(questions).indexOf(question);
        answer = state.getString("answer");

        // question must be found in questions whenever either language is English, because indexOf
        // gives -1 otherwise and wayTranslations.get(-1) throws.
        if ((langFrom.equals("en") || langTo.equals("en")) && !wayTranslations.get(randomIndex)) {
            if (answer.startsWith("to ")) {
                answer = answer.replace("to ", "");
            }
        }

        // createCells later replaces whatever is read here with a new order, so this value matters
        // only on the restoreCells path, where it keeps the previous scramble.
        try{
            cellOrder = (ArrayList<Integer>) state.getSerializable(cellOrderKey);
        } catch (Exception e){
            // If reading fails, a permutation is drawn over as many indices as cells holds at this
            // moment.
            int size = cells.size();
            cellOrder = new ArrayList<Integer>();

            while(cellOrder.size() != cells.size()){
                int index = (int)(Math.random() * size);
                if(!cellOrder.contains(index))
                    cellOrder.add(index);
            }
        }

    }

    /**
     * Usable only after onCreateView has set rootView.
     */
    private View findView(int viewId) {
        return rootView.findViewById(viewId);
    }

    /**
     * Hides the check, backspace and solution buttons and marks the board as over; the cells
     * themselves are left untouched.
     */
    private void disableGame() {
        solutionButton.setEnabled(false);
        checkButton.setEnabled(false);
        findView(R.id.backspace_button).setEnabled(false);
        findView(R.id.backspace_button).setVisibility(View.GONE);
        solutionButton.setVisibility(View.GONE);
        checkButton.setVisibility(View.GONE);
        GameLayout answerLayout = (GameLayout) findView(R.id.answer_layout);
        answerLayout.setGameOver(true);
    }

    /**
     * Rebuilds the cells from the saved letters in their saved order, which is answer order, then
     * reselects the saved indices. cellOrder must already hold the restored permutation when
     * layoutCells runs at the end.
     */
    private void restoreCells(Bundle state) {
        char[] cellsText = (char[]) state.getSerializable("cellsText");
        ArrayList<Integer> activatedCellsIndexes = (ArrayList<Integer>) state.getSerializable("activatedCellsIndexes");
        FrameLayout answerLayout = (FrameLayout) findView(R.id.answer_layout);
        answerLayout.removeAllViews();
        cells.clear();
        selectedCells.clear();

        computeSizes(activity.getResources().getConfiguration());

        for (int i = 0; i < cellsText.length; i++) {

            TextView cell = (TextView) activity.getLayoutInflater().inflate(R.layout.cell,
                    answerLayout, false);

            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) cell.getLayoutParams();
            param.height = cellSize;
            param.width = cellSize;

            float cellSizeWithSpacing = boardWidth / 7 + getResources().getDimension(
                    R.dimen.alphabet_soup_cell_spacing);

            cell.setOnClickListener(this);
            // Letters come back as saved, already lowercase from createCells, so they are not
            // lowercased again.
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellSizeWithSpacing / 2);
            cells.add(cell);
            cell.setOnClickListener(this);
            answerLayout.addView(cell);
            cell.setText(cellsText[i] + "");
        }

        // Indices are added in saved tap order, which restores the typed word letter by letter
        // before updateAnswerField runs.
        for (int i = 0; i < activatedCellsIndexes.size(); i++) {
            View cell = cells.get(activatedCellsIndexes.get(i));
            selectedCells.add(cell);
            setCellState(cell, CellState.CELL_SELECTED);
        }

        updateAnswerField();
        layoutCells();
    }

    @Override
    public void onResume() {
        super.onResume();

        // After recreation of a finished game the restart button is shown again.
        if (gameOver) {
            findView(R.id.button_restart_profi).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The fragment keeps one rootView across view recreations. It is detached from its old
        // parent first, because a view can have only one parent and adding it again would throw.
        if (rootView != null) {
            ViewParent parent = rootView.getParent();

            if (parent != null) {
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(rootView);
                }
            }
        } else {
            rootView = inflater.inflate(R.layout.alphabet_soup, container, false);
        }

        return rootView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments; either bundle goes through the same
        // restoreState.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            Bundle args = getArguments();

            if (args != null) {
                restoreState(args);
            }
        }

        // With neither bundle, or with bundles lacking question or answer, the fragment cannot run
        // and fails here.
        if (question == null || answer == null) {
            throw new IllegalArgumentException("Fragment arguments are not set.");
        }

        gameClasses = new Class[5];
        gameClasses[0] = MemoryFragment.class;
        gameClasses[1] = WordcombinatorFragment.class;
        gameClasses[2] = SnakeFragment.class;
        gameClasses[3] = AlphabetSoupFragment.class;
        gameClasses[4] = ProfitestFragment.class;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        solutionButton = findView(R.id.solution_button);
        solutionButton.setOnClickListener(this);

        checkButton = findView(R.id.check_button);
        checkButton.setOnClickListener(this);
        checkButton.setEnabled(false);

        findView(R.id.backspace_button).setVisibility(View.INVISIBLE);
        findView(R.id.backspace_button).setOnClickListener(this);

        restartButton = findView(R.id.button_restart_profi);
        restartButton.setOnClickListener(this);

        TextView questionView = (TextView) findView(R.id.question_text_view);
        questionView.setText(question);

        answerField = (EditText) findView(R.id.answer_text_field);
        answerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // cellsText is written only by onSaveInstanceState, so its presence separates a recreation
        // from a first start.
        if (savedInstanceState != null && savedInstanceState.containsKey("cellsText")) {
            restoreCells(savedInstanceState);
        } else {
            createCells((GameLayout) findView(R.id.answer_layout));
        }

        // A restored finished game keeps its controls hidden.
        if (gameOver) {
            disableGame();
        }

        // Replaces the listener set above, so a restart click triggers the activity's new-game
        // action instead of reaching onClick.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.findViewById(R.id.action_new_game).performClick();
            }
        });
    }

    /**
     * Compares the field with the answer ignoring case. Check is switched off at once, so repeated
     * taps cannot start several results.
     */
    public void checkAnswer(final View view) {
        checkButton.setEnabled(false);
        Log.d("слова", answerField.getText().toString() + "\t" + answer);
        boolean isAnswerCorrect = answerField.getText().toString().toLowerCase().equals(answer.toLowerCase());
        stateAnswer = (ImageView)findView(R.id.stateanswer);

        if (isAnswerCorrect) {
            answerField.setText(answer);
            answerField.setBackgroundResource(R.drawable.alphabet_soup_input_correct);
            stateAnswer.setBackgroundResource(R.drawable.alphabet_soup_correct_mark);
        } else {
            answerField.setBackgroundResource(R.drawable.alphabet_soup_input_incorrect);
            stateAnswer.setBackgroundResource(R.drawable.alphabet_soup_incorrect_mark);
        }

        // On success the cells and buttons are frozen and the new-game action hidden; after one
        // second the game is replaced by YouWinFragment, which receives this game's number and
        // class name.
        if (isAnswerCorrect) {
            for (int i = 0; i < cells.size(); i++){
                cells.get(i).setEnabled(false);
            }
            checkButton.setEnabled(false);
            solutionButton.setEnabled(false);

            activity.findViewById(R.id.action_new_game).setVisibility(View.INVISIBLE);

            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been left or detached during the delay.
                    if (!isAdded()) {
                        return;
                    }
                    YouWinFragment newFragment = new YouWinFragment();
                    findView(R.id.solution_button).setEnabled(true);

                    Bundle args = new Bundle();
                    args.putInt("game_number", 3);
                    args.putString("gameClass", gameClasses[3].getCanonicalName());
                    newFragment.setArguments(args);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_pons_game, newFragment).commit();

                    activity.findViewById(R.id.action_new_game).setVisibility(View.VISIBLE);
                }
            }, 1000);

        } else {
            // On failure the solution button is off for one second; then clearing the selection
            // also leaves check disabled through updateAnswerField, and the field and mark return
            // to neutral.
            solutionButton.setEnabled(false);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearSelection();
                    stateAnswer.setBackgroundResource(0);
                    answerField.setBackgroundResource(R.drawable.alphabet_soup_input);
                    findView(R.id.solution_button).setEnabled(true);
                }
            }, 1000);
        }
    }

    public void showSolution(final View view) {
        // gameOver is set before any click, so every toggle during the reveal fills the field from
        // the answer and keeps check and backspace off.
        gameOver = true;
        disableGame();
        clearSelection();

        // Selects the cells one after another, which spells out the answer.
        for (int i = 0; i < cells.size(); i++) {
            // Cell i is clicked i * 200 ms after the call; restart button, new-game action and
            // orientation are released at cells.size() * 200 ms, one step after the last click.
            // Example: 5 letters click at 0, 200, 400, 600 and 800 ms and release at 1000 ms.
            final int index = i;
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cells.get(index).performClick();
                }
            }, i * 200);
        }

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                restartButton.setVisibility(View.VISIBLE);
                restartButton.setEnabled(true);
            }
        }, cells.size() * 200);

        activity.findViewById(R.id.action_new_game).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.action_new_game).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.findViewById(R.id.action_new_game).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // ignored
                }
            }
        }, cells.size() * 200);

        // Orientation stays locked for the length of the reveal and is set back to unspecified by
        // the last delayed task below.
        OrientationLocker locker = new OrientationLocker(activity);
        locker.lockOrientation();

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } catch (Exception e) {
                    // ignored
                }
            }
        }, cells.size() * 200);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("question", question);
        outState.putString("answer", answer);
        outState.putBoolean("isGameOver", gameOver);
        outState.putSerializable("answers", answers);
        outState.putSerializable("questions", questions);
        outState.putSerializable("waytranslations", wayTranslations);
        outState.putSerializable(cellOrderKey, cellOrder);

        // Letters are saved in cells order and the selection as indices into cells in tap order,
        // the form restoreCells reads back; each cell holds one character, so charAt(0) takes its
        // whole letter.
        char[] cellsText = new char[cells.size()];

        for (int i = 0; i < cells.size(); i++) {
            cellsText[i] = ((TextView) cells.get(i)).getText().charAt(0);
        }

        ArrayList<Integer> activatedCellsIndexes = new ArrayList<Integer>();
        for (int i = 0; i < selectedCells.size(); i++) {
            activatedCellsIndexes.add(cells.indexOf(selectedCells.get(i)));

        }

        outState.putSerializable("cellsText", cellsText);
        outState.putSerializable("activatedCellsIndexes", activatedCellsIndexes);
    }

    /**
     * Adding appends to selectedCells, so tap order becomes the letter order in the field;
     * removing a cell from the middle closes the gap.
     */
    public void toggleCell(View view) {

        if (selectedCells.contains(view)) {
            selectedCells.remove(view);
            setCellState(view, CellState.CELL_UNSELECTED);

        } else {
            selectedCells.add(view);
            setCellState(view, CellState.CELL_SELECTED);
        }

        updateAnswerField();
    }

    /**
     * Clicks the last selected cell, which toggleCell then deselects; with nothing selected it
     * does nothing.
     */
    public void onBackspaceClick() {

        if (selectedCells.size() != 0){
            selectedCells.get(selectedCells.size() - 1).performClick();
        }
    }

    @Override
    public void onClick(View view) {

        // Letter cells are dispatched by the cell_text_view id, one case for all of them; the
        // restart button has its own listener and no case here.
        switch (view.getId()) {
            case R.id.backspace_button:
                onBackspaceClick();
                break;
            case R.id.check_button:
                checkAnswer(view);
                break;
            case R.id.solution_button:
                showSolution(view);
                break;
            case R.id.cell_text_view:
                toggleCell(view);
                break;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only positions are recomputed: boardWidth and the margins follow the new orientation,
        // while each cell keeps the size and text size set when it was built.
        super.onConfigurationChanged(newConfig);

        computeSizes(newConfig);
        layoutCells();
    }
}

/*
 * Runs a word-finding game on a 5x5 grid of letter cells, each joined by connector views to its
 * four neighbours. The answer to the shown question is laid along a random path of adjacent cells,
 * and every other cell gets a random letter from the alphabet matching the dictionary's language.
 * onCreate must load question and answer before onViewCreated sizes the text, builds cells and
 * connectors, and then either places a new path or restores saved cell texts and path indices. A
 * touch starts a drag whose entered events grow or shrink the selection through adjacent cells.
 * The drag's end compares the typed letters with the answer and plays a win or fail animation,
 * while showSolution and a restored finished game show the answer cells in centred rows, one per
 * word.
 */
package com.torvibex.container.pons_games.snake;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.engine.EngineLoader;
import com.torvibex.container.pons_games.GameFragment;
import com.torvibex.container.pons_games.GameLayout;
import com.torvibex.container.pons_games.OrientationLocker;
import com.torvibex.container.pons_games.YouWinFragment;
import com.torvibex.container.pons_games.alphabet_soup.AlphabetSoupFragment;
import com.torvibex.container.pons_games.memory.MemoryFragment;
import com.torvibex.container.pons_games.profitest.ProfitestFragment;
import com.torvibex.container.pons_games.wordcombination.WordcombinatorFragment;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.DictionaryUtils;
import com.evrivo.core.Language;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

/**
 * Fragment to draw maze of letters and find predefined word in this maze.
 */
@TargetApi(11)
public class SnakeFragment extends GameFragment implements View.OnClickListener, View.OnDragListener, View.OnTouchListener, Animation.AnimationListener {
    private static final String TAG = SnakeFragment.class.getSimpleName();
    MenuItem solutionMenuItem;
    MenuItem newGameMenuItem;
    /**
     * onAnimationEnd passes the name at index 2, which is this class, to the win screen together
     * with game number 2.
     */
    Class gameClasses[] = new Class[]{MemoryFragment.class, WordcombinatorFragment.class, SnakeFragment.class, AlphabetSoupFragment.class, ProfitestFragment.class};
    /**
     * Registered on the activity's content view tree observer and kept so onDestroyView and
     * onConfigurationChanged can remove the same instance.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    /**
     * Size of cells in pixels.
     */
    private int cellSize;
    /**
     * After measureScreen these hold the longer and shorter display sides, so they describe
     * portrait layout whatever the current orientation.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Length of connectors in pixels.
     */
    private int connectorLength;
    /**
     * Thickness of connectors in pixels.
     */
    private int connectorThickness;
    /**
     * Language codes read from the activity's intent extras in loadState and handed to
     * EngineLoader.open in fillBoard.
     */
    private String targetLang;
    private String sourceLang;
    /**
     * Width available to the board in pixels; cellSize is derived from it, and after a
     * configuration change it is the current screen width minus twice winMargin.
     */
    private int boardWidth;
    /**
     * Horizontal margin in pixels from a dimension resource, subtracted twice from the screen
     * width wherever the usable width is computed.
     */
    private int winMargin;
    /**
     * Letter sets read from string resources; fillBoard draws filler letters from exactly one of
     * them.
     */
    private char[] alphabetEn;
    private char[] alphabetDe;
    private char[] alphabetFr;
    private char[] alphabetEs;
    /**
     * Row and column of the cell holding answer character i; these indices, not the views, are
     * what survive saving and board rebuilds.
     */
    private int[] answerRows;
    private int[] answerColumns;
    /**
     * Indexed [row][column]; the views are replaced each time buildBoard runs.
     */
    private View[][] cells = new View[5][5];
    /**
     * Left offset in pixels that centres the five columns in the usable width; see
     * computeBoardOffset.
     */
    private int boardOffsetX;
    private GameLayout gameLayout;
    private EngineLoader langPair;
    /**
     * The current puzzle; both must be non-null once onCreate ends, and the answer may contain
     * spaces that separate words.
     */
    private String question;
    private String answer;

    /**
     * Parallel arrays of questions and answers; questionNum selects the current pair.
     */
    private String[] questions;
    private String[] answers;
    private int questionNum;
    /**
     * Cells in the order the drag passed over them; typedText holds one character per entry in the
     * same order.
     */
    private LinkedList<View> selectedCells = new LinkedList<View>();
    /**
     * Maps an ordered pair of adjacent cells to the connector between them; each connector is
     * stored under both orders, so a lookup with two non-adjacent cells returns null.
     */
    private HashMap<Pair<View, View>, View> connectors = new HashMap<Pair<View, View>, View>(5 * 5);
    /**
     * horizontalConnectors[r][c] joins cells[r][c] and cells[r][c+1]; verticalConnectors[r][c]
     * joins cells[r][c] and cells[r+1][c].
     */
    private View[][] horizontalConnectors = new View[5][4];
    private View[][] verticalConnectors = new View[4][5];
    private StringBuffer typedText = new StringBuffer(20);
    /**
     * Answer cells in answer order, taken from the path builder or rebuilt from answerRows and
     * answerColumns.
     */
    private LinkedList<View> answerCells;
    private View solutionButton;
    private View restartButton;

    /**
     * True from the start of a win or fail animation until its end; while set, a touch starts no
     * drag and showSolution returns at once.
     */
    private boolean animating;
    private boolean gameOver = false;
    /**
     * Per-question direction flags from the bundle; loadState reads the current question's entry
     * and fillBoard reads entry 0.
     */
    private ArrayList<Boolean> wayTranslations = new ArrayList<Boolean>();
    private Random random = new Random();
    private View rootView;
    /**
     * One of the two is started on the selected cells when a drag ends; onAnimationEnd tells them
     * apart by identity.
     */
    private Animation failAnimation;
    private Animation winAnimation;

    /**
     * Keeps one inflated root view for the fragment's lifetime; when the view is recreated it is
     * first detached from its old parent, since a view that still has a parent cannot be added to
     * another.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { // 1
        if (rootView != null) {
            ViewParent parent = rootView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) parent;
                viewGroup.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.snake_main, container, false);
        }
        solutionButton = findView(R.id.solution_button);
        restartButton = findView(R.id.button_restart_profi);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) { //2

        super.onAttach(activity);
    }

    /**
     * Loads the puzzle from saved state, or else from the arguments with a random question; with
     * neither, question stays null and the check below throws. measureScreen sets boardWidth here,
     * which updateTextSizes in onViewCreated needs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) { // 3
        super.onCreate(savedInstanceState);

        failAnimation = AnimationUtils.loadAnimation(activity, R.anim.snake_fail_animation);
        failAnimation.setAnimationListener(this);

        winAnimation = AnimationUtils.loadAnimation(activity, R.anim.snake_win_animation);
        winAnimation.setAnimationListener(this);

        if (savedInstanceState != null) {
            loadState(savedInstanceState, true);
        } else {
            Bundle arguments = getArguments();
            if (arguments != null) {
                loadStateFromArgs(arguments);
            }
        }

        if (question == null || answer == null) {
            throw new IllegalArgumentException("Fragment arguments are not set.");
        }

        winMargin = (int) activity.getResources().getDimension(R.dimen.game_snake_winmargin);
        measureScreen();
    }

    /**
     * Menu visibility depends on orientation and gameOver, so it is recomputed each time the menu
     * is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        updateMenuForOrientation(getResources().getConfiguration().orientation);
    }

    /**
     * The restart listener is attached here because it forwards clicks with newGameMenuItem, which
     * exists only once the menu is inflated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.snake_actions, menu);
        solutionMenuItem = menu.findItem(R.id.action_solution);
        newGameMenuItem = menu.findItem(R.id.action_new_game);
        newGameMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        setupRestartListener();
    }

    /**
     * Writes into the view's existing layout params in place, so the view must already carry
     * params, as views inflated with a parent do.
     */
    public void setSize(View v, int pxWidth, int pxHeight) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = pxHeight;
        params.width = pxWidth;
    }

    /**
     * Does nothing when the params carry no margins.
     */
    public void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
        }
    }

    @Override // 4
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gameLayout = (GameLayout) findView(R.id.game_layout);

        solutionButton.setOnClickListener(this);

        // Order matters: updateTextSizes sets cellSize and the connector sizes that buildBoard's
        // positions and computeBoardOffset use, and buildConnectorMap needs the cells buildBoard
        // has just created.
        updateTextSizes(getResources().getConfiguration());

        alphabetEn = activity.getResources().getString(R.string.alphabetEn).toCharArray();
        alphabetDe = activity.getResources().getString(R.string.alphabetDe).toCharArray();
        alphabetFr = activity.getResources().getString(R.string.alphabetFr).toCharArray();
        alphabetEs = activity.getResources().getString(R.string.alphabetEs).toCharArray();

        buildBoard();
        buildConnectorMap();

        // Apply text size to the newly built cells.
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                TextView cell = (TextView) cells[x][y];
                cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellSize * textScale);
            }
        }

        // The "isGameOver" key marks a bundle written by onSaveInstanceState(Bundle). Without it a fresh path and
        // board are generated; with it, the cell texts and path indices are restored as saved.
        if (savedInstanceState == null || !savedInstanceState.containsKey("isGameOver")) {
            // Index arrays are sized to the answer before the path builder writes one row and
            // column per character.
            answerRows = new int[answer.length()];
            answerColumns = new int[answer.length()];
            answerCells = new WordPathBuilder().buildPath();
            // Must follow buildPath, because fillBoard leaves cells that are already on the path
            // untouched.
            fillBoard();
        } else {
            answerCells = restoreBoard(savedInstanceState);
        }

        setGameOverUi(gameOver);
        // A restored finished game is shown directly in its final layout, with no animation.
        if (gameOver) {
            // prepare win state - hide all cells not part of win.
            for (View[] views : cells) {
                for (View v : views) {
                    if (!answerCells.contains(v))
                        v.setVisibility(View.INVISIBLE);
                }
            }
            // transform win cells.
            for (int i = 0; i < answerCells.size(); i++) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) answerCells.get(i).getLayoutParams();
                FrameLayout.LayoutParams winLayoutParams = computeWinLayoutParams(i);
                // computeWinLayoutParams returns the target left margin in width and the target
                // top margin in height.
                layoutParams.leftMargin = winLayoutParams.width;
                layoutParams.topMargin = winLayoutParams.height;
                answerCells.get(i).setLayoutParams(layoutParams);
                setCellState(answerCells.get(i), CellState.CELL_WIN);
            }
            setRestartEnabled(true);
        }

        final View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        final HorizontalScrollView scrollView = (HorizontalScrollView) findView(R.id.game_scroll);
        // Arrows start hidden when the layout is narrower than the board; otherwise only the right
        // arrow shows, since scrolling starts at the left edge.
        if (gameLayout.getWidth() < boardWidth) {
            findView(R.id.goRight).setVisibility(View.INVISIBLE);
            findView(R.id.goLeft).setVisibility(View.INVISIBLE);
        } else {
            findView(R.id.goRight).setVisibility(View.VISIBLE);
            findView(R.id.goLeft).setVisibility(View.INVISIBLE);
        }
        // The listener is kept in a field so onDestroyView() can unregister it. The go-left and go-right
        // arrows show only while more board lies past that edge.
        contentView.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {

            public void onScrollChanged() {
                int scrollX = scrollView.getScrollX();

                // Width of the visible area in the current orientation, taken from the
                // portrait-ordered screen fields: landscape on a 1080x1920 screen gives 1920.
                int trueWidth = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? screenWidth : screenHeight;
                // The right arrow hides once the visible span reaches the layout's end: with
                // trueWidth 1080, winMargin 20 and layout width 1500, scrollX 460 gives 460 + 1040
                // = 1500, so it hides.
                if (scrollX + trueWidth - winMargin * 2 >= gameLayout.getWidth()) {
                    findView(R.id.goRight).setVisibility(View.INVISIBLE);
                } else {
                    findView(R.id.goRight).setVisibility(View.VISIBLE);
                }

                if (scrollX == 0) {
                    findView(R.id.goLeft).setVisibility(View.INVISIBLE);
                } else {
                    findView(R.id.goLeft).setVisibility(View.VISIBLE);
                }
            }
        });
        TextView restartTV = (TextView) view.findViewById(R.id.pons_restart_textview);
        String restartText = getResources().getString(R.string.restart_pons_game);
        restartTV.setText(restartText);

        if (!DeviceUtils2.isTablet()) {
            updateBottomPanel(getActivity().getResources().getConfiguration());
        }
    }

    /**
     * Only the solution action is handled here; every item is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_solution:
                // solutionButton serves as the host view whose postDelayed runs the final step of
                // the reveal.
                showSolution(solutionButton);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Plays the reveal in 200 ms steps per answer character: each cell, with its connector from
     * the previous cell, turns to the win state in order. At n * 200 ms the connectors hide,
     * non-blank answer cells slide to their word-row places over 1000 ms and the other cells fade.
     * At (n + 6) * 200 ms orientation is released and restart appears. Example: an 8-character
     * answer highlights from 0 to 1400 ms, moves at 1600 ms and re-enables restart at 2800 ms.
     */
    public void showSolution(final View view) {
        if (animating || answerCells == null)
            return;

        // Fill answer cells
        for (int i = 0; i < answerCells.size(); i++) {
            TextView textView = (TextView) answerCells.get(i);
            textView.setText(String.valueOf(answer.charAt(i)));
        }
        if (solutionMenuItem != null)
            solutionMenuItem.setVisible(false);

        for (int i = 0; i < answerCells.size(); i++) {
            final TextView cell = (TextView) answerCells.get(i);
            // These params only carry the cell's current left and top, in width and height, as
            // start points for the slide.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cell.getLeft(), cell.getTop());
            final FrameLayout.LayoutParams winParams = computeWinLayoutParams(i);
            // From the second cell on, the connector from the previous answer cell lights up with
            // it; the lookup gives null only for two cells that are not adjacent.
            if (i > 0) {
                final TextView previousCell = (TextView) answerCells.get(i - 1);
                final View connector = connectors.get(new Pair<View, View>(previousCell, cell));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCellState(cell, CellState.CELL_WIN);
                        if (connector != null)
                            setCellState(connector, CellState.CELL_WIN);
                    }
                }, i * 200);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCellState(cell, CellState.CELL_WIN);
                    }
                }, i * 200);
            }

            // Cells holding a space are not moved; hideBlankCells sets them GONE at the same
            // moment.
            if (!cell.getText().equals(" ")) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            hideConnectors();
                            // interpolatedTime runs from 0 to 1, so each margin moves linearly
                            // from start to target: start left 434 and target 242 give 338
                            // halfway.
                            Animation transformCell = new Animation() {
                                @Override
                                protected void applyTransformation(float i, Transformation t) {
                                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cell.getLayoutParams();
                                    layoutParams.leftMargin = (int) (params.width + (winParams.width - params.width) * i);
                                    layoutParams.topMargin = (int) (params.height + (winParams.height - params.height) * i);
                                    cell.setLayoutParams(layoutParams);
                                }
                            };
                            transformCell.setDuration(1000);
                            cell.startAnimation(transformCell);
                            // Called once per moving cell; each call starts the same fade on every
                            // non-answer cell and hides those cells 500 ms later.
                            fadeOutCells(0);
                        } catch (Exception e) {
                        }
                    }
                }, answerCells.size() * 200);
            }
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideBlankCells();
            }
        }, answerCells.size() * 200);
        // Orientation stays fixed during the reveal until the delayed step below sets it back to
        // unspecified.
        new OrientationLocker(activity).lockOrientation();
        newGameMenuItem.setVisible(false);


        // delay game over UI until fadeout finishes
        view.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    setRestartEnabled(true);
                    newGameMenuItem.setVisible(true);
                    if (gameLayout.getWidth() < boardWidth) {
                        findView(R.id.goRight).setVisibility(View.INVISIBLE);
                        findView(R.id.goLeft).setVisibility(View.INVISIBLE);
                    } else {
                        findView(R.id.goRight).setVisibility(View.VISIBLE);
                        findView(R.id.goLeft).setVisibility(View.INVISIBLE);
                    }
                } catch (Exception ignore) {
                }
            }
        }, (answerCells.size() + 6) * 200);

        // Set before the delayed steps run, so a state save during the reveal already records a
        // finished game.
        gameOver = true;
        setGameOverUi(true);
    }

    /**
     * Removes the scroll listener from the activity's content view, which outlives this fragment's
     * view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        final View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        contentView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    }

    /**
     * Saves everything needed to rebuild the same board: puzzle data, question index, direction
     * flags, path indices and the text of all 25 cells.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("question", question);
        outState.putString("answer", answer);
        outState.putSerializable("questions", questions);
        outState.putSerializable("answers", answers);
        outState.putBoolean("isGameOver", gameOver);
        outState.putIntArray("answerColumns", answerColumns);
        outState.putIntArray("answerRows", answerRows);
        outState.putSerializable("waytranslations", wayTranslations);
        outState.putSerializable("quest_num", questionNum);

        // Cell texts go out as a 5x5 array in [row][column] order, the order restoreBoard reads
        // them back in.
        String[][] state = new String[5][5];
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                state[x][y] = ((TextView) cells[x][y]).getText().toString();
            }
        }
        outState.putSerializable("cellsText", state);
    }

    /**
     * A fail clears every cell highlight and connector so the next drag starts clean; a win
     * replaces this fragment with the win screen and hides restart.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        solutionButton.setVisibility(View.VISIBLE);
        animating = false;

        if (failAnimation == animation) {
            resetCells();
            hideConnectors();
        } else if (winAnimation == animation) {
            YouWinFragment youWin = new YouWinFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("game_number", 2);
            bundle.putString("gameClass", gameClasses[2].getCanonicalName());
            setRestartEnabled(false);
            youWin.setArguments(bundle);
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_pons_game, youWin)
                    .commit();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Hide solution button while animating.
        solutionButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the solution button registers this listener; cells use the touch and drag listeners.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.solution_button:
                showSolution(v);
                break;
        }
    }

    /**
     * Recomputes every size for the new orientation and rebuilds all cells and connectors, because
     * their positions are fixed in margins. Cell texts are copied out before the rebuild and
     * written back, and answerCells is rebuilt from the saved indices because the old views are
     * discarded. A finished game is laid out again in its word rows, and the scroll listener is
     * replaced with one using the new boardWidth.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Example: portrait on a 1080-pixel-wide screen with winMargin 20 gives boardWidth 1040.
        boardWidth = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? screenWidth :
                screenHeight;
        boardWidth -= winMargin * 2;
        updateTextSizes(newConfig);

        // Must follow updateTextSizes, since the offset depends on the new cellSize.
        boardOffsetX = computeBoardOffset(newConfig);

        if (!DeviceUtils2.isTablet()) {
            updateBottomPanel(newConfig);
        }

        updateMenuForOrientation(newConfig.orientation);

        solutionButton.setOnClickListener(this);

        gameLayout.removeAllViews();
        // Texts must be read now, before buildBoard replaces the cell views.
        String[][] state = new String[5][5];
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                state[x][y] = ((TextView) cells[x][y]).getText().toString();
            }
        }
        buildBoard();
        buildConnectorMap();
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                ((TextView) cells[x][y]).setText(state[x][y]);
            }
        }
        answerCells.clear();
        for (int i = 0; i < answerRows.length; i++) {
            TextView view = (TextView) cells[answerRows[i]][answerColumns[i]];
            answerCells.add(view);
        }
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                TextView cell = (TextView) cells[x][y];
                cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellSize * textScale);
            }
        }
        setGameOverUi(gameOver);
        if (gameOver) {
            // prepare win state - hide all cells not part of win.
            for (View[] views : cells) {
                for (View v : views) {
                    if (!answerCells.contains(v))
                        v.setVisibility(View.INVISIBLE);
                }
            }
            // transform win cells.
            for (int i = 0; i < answerCells.size(); i++) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) answerCells.get(i).getLayoutParams();
                FrameLayout.LayoutParams winLayoutParams = computeWinLayoutParams(i);
                layoutParams.leftMargin = winLayoutParams.width;
                layoutParams.topMargin = winLayoutParams.height;
                answerCells.get(i).setLayoutParams(layoutParams);
                setCellState(answerCells.get(i), CellState.CELL_WIN);
            }
            setRestartEnabled(true);
            hideBlankCells();

            final View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            final HorizontalScrollView scrollView = (HorizontalScrollView) findView(R.id.game_scroll);
            // The width check uses the longest word, since each word gets its own row: "good day"
            // gives 4, which with cellSize 172 and connectorLength 20 makes a row 4 * 172 + 3 * 20
            // = 748 pixels wide.
            int lengthAnswer;
            if (answer.contains(" ")) {
                String[] answerParts = answer.split(" ");
                lengthAnswer = 0;
                for (int p = 0; p < answerParts.length; p++) {
                    if (lengthAnswer < answerParts[p].length())
                        lengthAnswer = answerParts[p].length();
                }
            } else {
                lengthAnswer = answer.length();
            }
            if (lengthAnswer * cellSize + (lengthAnswer - 1) * connectorLength < boardWidth - winMargin * 2) {
                findView(R.id.goRight).setVisibility(View.INVISIBLE);
                findView(R.id.goLeft).setVisibility(View.INVISIBLE);
            } else {
                findView(R.id.goRight).setVisibility(View.VISIBLE);
                findView(R.id.goLeft).setVisibility(View.INVISIBLE);
            }
            // The earlier listener is removed first, so only one stays registered.
            contentView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            contentView.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {

                public void onScrollChanged() {
                    int scrollX = scrollView.getScrollX();

                    // The right arrow hides when the visible span scrollX + boardWidth reaches the
                    // layout's width.
                    if (gameLayout.getWidth() <= scrollX + boardWidth) {
                        findView(R.id.goRight).setVisibility(View.INVISIBLE);
                    } else {
                        findView(R.id.goRight).setVisibility(View.VISIBLE);
                    }

                    if (scrollX == 0) {
                        findView(R.id.goLeft).setVisibility(View.INVISIBLE);
                    } else {
                        findView(R.id.goLeft).setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Entering the second-to-last selected cell undoes the last step; entering any other selected
     * cell, or a cell with no connector from the last one, changes nothing. Returning true for
     * every event keeps each cell receiving the rest of the drag.
     */
    @Override
    public boolean onDrag(View dragView, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED: {
                if (selectedCells.contains(dragView)) {
                    if (selectedCells.size() > 1 &&
                            dragView == selectedCells.get(selectedCells.size() - 2)) {
                        setCellState(selectedCells.get(selectedCells.size() - 1),
                                CellState.CELL_UNSELECTED);
                        connectors.get(new Pair<View, View>(dragView,
                                selectedCells.get(selectedCells.size() - 1)))
                                .setVisibility(View.INVISIBLE);
                        selectedCells.remove(selectedCells.size() - 1);
                        typedText.deleteCharAt(typedText.length() - 1);
                    } else {
                        return true;
                    }
                }
                // With an empty selection the entered cell is selected without any connector.
                if (selectedCells.size() > 0) {
                    View connector = connectors.get(new Pair<View, View>(selectedCells.getLast(), dragView));
                    if (connector != null) {
                        connector.setVisibility(View.VISIBLE);
                        setCellState(connector, CellState.CELL_SELECTED);
                    } else {
                        return true;
                    }
                }
                setCellState(dragView, CellState.CELL_SELECTED);
                // Each cell holds one character, so the text grows by one per cell and
                // deleteCharAt above removes exactly the letter of the cell backed out of.
                typedText.append(((TextView) dragView).getText());
                selectedCells.add(dragView);
                break;
            }
            case DragEvent.ACTION_DRAG_ENDED: {
                Animation animation;
                // Comparison ignores case because path cells were written in lowercase: answer
                // "Hund" matches typed "hund".
                if (answer.toLowerCase().equals(typedText.toString().toLowerCase())) {
                    animation = winAnimation;
                    setPathState(CellState.CELL_WIN);
                    for (int i = 0; i < answerCells.size(); i++) {
                        TextView textView = (TextView) answerCells.get(i);
                        textView.setText(String.valueOf(answer.charAt(i)));
                    }
                } else {
                    animation = failAnimation;
                    setPathState(CellState.CELL_FAILED);
                }
                // animating stays true until the animation listener sees the animation end.
                for (View v : selectedCells) {
                    animating = true;
                    v.startAnimation(animation);
                }
            }
        }

        return true;
    }

    /**
     * On a finger down, clears the previous selection and starts a drag whose shadow draws
     * nothing, so only the cells' own highlighting shows the path. Nothing starts while an
     * animation runs.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!animating && event.getAction() == MotionEvent.ACTION_DOWN) {
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view) {
                @Override
                public void onDrawShadow(Canvas canvas) {
                }
            };
            clearSelection();
            view.startDrag(null, shadowBuilder, null, 0);
            return true;
        }
        return false;
    }


    /**
     * Picks a uniformly random index and returns that one character as a string; the array must
     * not be empty, since nextInt(0) throws.
     */
    private CharSequence randomLetter(char[] array) {
        int rnd = random.nextInt(array.length);
        return new String(array, rnd, 1);
    }

    /**
     * restoring picks the saved question index, while a fresh fragment built from arguments gets a
     * random one. Languages come from the activity's intent extras, not from the bundle.
     */
    private void loadState(Bundle savedInstanceState, boolean restoring) {
        gameOver = savedInstanceState.getBoolean("isGameOver");

        answers = (String[]) savedInstanceState.getSerializable("answers");
        questions = (String[]) savedInstanceState.getSerializable("questions");

        wayTranslations = (ArrayList<Boolean>) savedInstanceState.getSerializable("waytranslations");

        targetLang = activity.getIntent().getExtras().getString("changedLangTo");
        sourceLang = activity.getIntent().getExtras().getString("changedLangFrom");

        // Example: with 10 answers and Math.random() returning 0.73, the index is 7.
        questionNum = (restoring)
                ? savedInstanceState.getInt("quest_num")
                : (int) (Math.random() * (double) answers.length);
        question = questions[questionNum];
        answer = answers[questionNum];

        // For pairs involving English, when this question's direction flag is false, occurrences
        // of "to " are removed from an answer that starts with it.
        if ((sourceLang.equals("en") || targetLang.equals("en")) && !wayTranslations.get(questionNum) &&
                answer.startsWith("to ")) {
            answer = answer.replace("to ", "");
        }
    }

    /**
     * Chooses the look through the background drawable's level, 0 to 3 from CellState, and also
     * makes the view visible, which is how hidden connectors and faded cells reappear.
     */
    private void setCellState(View cell, CellState state) {
        cell.setVisibility(View.VISIBLE);
        cell.getBackground().setLevel(state.getLevel());
    }

    /**
     * Colours every selected cell and the connector between each consecutive pair. With one cell
     * the loop would not run, so that cell is handled on its own; with none, nothing changes.
     */
    private void setPathState(CellState state) {
        if (selectedCells.size() == 1) {
            setCellState(selectedCells.getLast(), state);
        } else {
            for (int i = 0; i < selectedCells.size() - 1; i++) {
                View a = selectedCells.get(i);
                View b = selectedCells.get(i + 1);
                setCellState(a, state);
                setCellState(b, state);
                View connector = connectors.get(new Pair<View, View>(a, b));
                if (connector != null)
                    setCellState(connector, state);
            }
        }
    }

    /**
     * Visibility and enabled state always change together.
     */
    private void setRestartEnabled(boolean enabled) {
        restartButton.setVisibility(enabled
                ? View.VISIBLE
                : View.INVISIBLE);
        restartButton.setEnabled(enabled);
    }

    /**
     * Rebuilds the lookup from the current views after each buildBoard: 20 horizontal and 20
     * vertical connectors, each under both cell orders, 80 entries in all. Pair compares its
     * members with equals, which for views is identity, so a new Pair of the same two cells finds
     * the entry.
     */
    private void buildConnectorMap() {
        connectors.clear();
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                if (y < 4) { // horizontal
                    connectors.put(new Pair<View, View>(cells[x][y], cells[x][y + 1]), horizontalConnectors[x][y]);
                    connectors.put(new Pair<View, View>(cells[x][y + 1], cells[x][y]), horizontalConnectors[x][y]);
                }
                if (x < 4) { // vertical
                    connectors.put(new Pair<View, View>(cells[x][y], cells[x + 1][y]), verticalConnectors[x][y]);
                    connectors.put(new Pair<View, View>(cells[x + 1][y], cells[x][y]), verticalConnectors[x][y]);
                }
            }
        }
    }

    /**
     * Opens the current game's dictionary only to read its two language codes. Entry 0 of
     * wayTranslations decides whether the from or the to language chooses the alphabet, with
     * English letters for any code other than en, fr, de or es. If opening throws, the trace is
     * printed and the codes are still read from the engine.
     */
    private void fillBoard() {
        langPair = EngineLoader.open(targetLang, sourceLang);

        JNIEngine eng = new JNIEngine();
        try {
            AssetFileDescriptor fd = activity.getAssets().openFd("games/" + langPair.getCurrentGame());
            eng.openDictionary(AppUtils.getApkPath(activity), fd.getStartOffset(), 0L);
            fd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Language langFrom = Language.fromCode(DictionaryUtils.swapBytes(eng.getLanguageFrom()));
        Language langTo = Language.fromCode(DictionaryUtils.swapBytes(eng.getLanguageTo()));
        eng.closeDictionary();

        String fromLang;

        if(wayTranslations.get(0)){
            fromLang = langFrom.getCode();
        }else{
            fromLang = langTo.getCode();
        }

        char[] charsAll;
        switch (fromLang) {
            case "en": {
                charsAll = alphabetEn;
                break;
            }
            case "fr": {
                charsAll = alphabetFr;
                break;
            }
            case "de": {
                charsAll = alphabetDe;
                break;
            }
            case "es": {
                charsAll = alphabetEs;
                break;
            }
            default:
                charsAll = alphabetEn;
                break;
        }


        // Path cells keep the letters WordPathBuilder wrote; cells it wrote in abandoned branches
        // are not on the path, so they are overwritten here.
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                TextView cell = (TextView) cells[x][y];
                if (!answerCells.contains(cell)) {
                    cell.setText(randomLetter(charsAll));
                }
            }
        }
    }

    /**
     * Keeps selectedCells and typedText in step; highlights are left for resetCells.
     */
    private void clearSelection() {
        typedText.setLength(0);
        selectedCells.clear();
    }

    /**
     * Returns all 25 cells to the unselected look; connectors are hidden separately.
     */
    private void resetCells() {
        for (View[] row : cells) {
            for (View cell : row) {
                setCellState(cell, CellState.CELL_UNSELECTED);
            }
        }
    }

    private void hideConnectors() {
        for (View connector : connectors.values()) {
            connector.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Answer cells whose text is a single space are the word separators; they are set GONE rather
     * than merely hidden.
     */
    private void hideBlankCells() {
        for (View answerCell : answerCells) {
            TextView tv = (TextView) answerCell.findViewById(R.id.cell_text_view);
            if (tv.getText().equals(" ")) {
                answerCell.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A cell at (row, column) sits column * (cellSize + connectorLength) + boardOffsetX from the
     * left and row * (cellSize + connectorLength) from the top: cellSize 172, connectorLength 20
     * and offset 50 put cell (1, 2) at left 434, top 192.
     */
    private View positionCell(View cell, int row, int column) {
        setSize(cell, cellSize, cellSize);
        setMargins(cell, column * (cellSize + connectorLength) + boardOffsetX, row * (cellSize + connectorLength), 0, 0);
        return cell;
    }

    /**
     * A restart click is handled by the activity as if the new-game menu item had been chosen.
     */
    private void setupRestartListener() {
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onOptionsItemSelected(newGameMenuItem);
            }
        });
    }

    /**
     * Grid size used by buildBoard and computeBoardOffset; textScale makes letters two thirds of a
     * cell high.
     */
    private final int rows = 5;
    private final int columns = 5;
    private final float textScale = 2f / 3f;

    /**
     * cellSize takes 8/50 of boardWidth in portrait, 3/50 on tablets in landscape and 0.38/6 on
     * phones in landscape. Example: portrait boardWidth 1080 gives 172 pixels and a text size of
     * about 114.7 pixels. Questions longer than 15 characters use three quarters of that size.
     */
    private void updateTextSizes(Configuration config) {
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            cellSize = boardWidth * 8 / 50;
        } else if (DeviceUtils2.isTablet()) {
            cellSize = boardWidth * 3 / 50;
        } else {
            cellSize = (int) (0.38 * boardWidth / 6);
        }
        connectorLength = getResources().getDimensionPixelSize(R.dimen.snake_connector_len);
        connectorThickness = getResources().getDimensionPixelSize(R.dimen.snake_connector_thick);
        TextView tvQuestion = (TextView) findView(R.id.question_text_view);
        tvQuestion.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellSize * textScale);
        if (question.length() > 15) {
            tvQuestion.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (cellSize * textScale * 0.75));
        }

        tvQuestion.setText(question);
    }

    private void debugLog(String message) {
        Log.d(TAG + " " + this, message);
    }

    /**
     * For false this only re-enables the solution button; for true it also hides it, hides restart
     * and sets the layout's own flag.
     */
    private void setGameOverUi(boolean isGameOver) {
        solutionButton.setEnabled(!isGameOver);
        if (isGameOver) {
            solutionButton.setVisibility(View.GONE);
            setRestartEnabled(false);
            gameLayout.gameOver = isGameOver;
        }
    }

    /**
     * Five cells and four connectors span columns * (cellSize + connectorLength) -
     * connectorLength, and the offset is half of what is left: screen width 1080, winMargin 20,
     * cellSize 172 and connectorLength 20 give (1040 + 20 - 960) / 2 = 50.
     */
    private int computeBoardOffset(Configuration config) {
        int trueWidth = config.orientation == Configuration.ORIENTATION_PORTRAIT ? screenWidth : screenHeight;
        trueWidth -= winMargin * 2;
        return (trueWidth
                + connectorLength
                - columns * (cellSize + connectorLength)) / 2;
    }

    /**
     * The connector before a column of 1 or more starts where the previous cell ends, column *
     * (cellSize + connectorLength) - connectorLength, and is centred on the row: with cellSize
     * 172, connectorLength 20 and thickness 6, its top is row * 192 + 86 - 3.
     */
    private View positionHorizontalConnector(View connector, int row, int column) {
        setSize(connector, connectorLength, connectorThickness);
        setMargins(connector, column * (cellSize + connectorLength) - connectorLength + boardOffsetX, row * (cellSize + connectorLength) + cellSize / 2 - connectorThickness / 2, 0, 0);
        return connector;
    }

    /**
     * Uses the real display height on API 17 and later and swaps the sides so screenWidth is the
     * shorter one. boardWidth starts as the current display width in pixels.
     */
    private void measureScreen() {
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        int height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
            height = point.y;
        } else {
            height = display.getHeight();
        }
        int width = activity.getResources().getDisplayMetrics().widthPixels;

        screenHeight = height;
        screenWidth = width;
        if (screenHeight < screenWidth) {
            int temp = screenHeight;
            screenHeight = screenWidth;
            screenWidth = temp;
        }
        boardWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }

    private void loadStateFromArgs(Bundle args) {
        loadState(args, false);
    }

    /**
     * Inflates 25 fresh cells with 20 horizontal and 20 vertical connectors into gameLayout,
     * replacing earlier views, and records them in the arrays. Positions use the current cellSize
     * and offset, so updateTextSizes must run first, and buildConnectorMap must run afterwards.
     */
    private View buildBoard() {
        gameLayout.removeAllViews();

        debugLog("cellSize" + cellSize);
        this.boardOffsetX = computeBoardOffset(activity.getResources().getConfiguration());
        for (int x = 0; x < rows; x++) {
            for (int y = 0; y < columns; y++) {
                TextView cell = (TextView) activity.getLayoutInflater().inflate(R.layout.snake_cell, gameLayout, false);
                setCellState(cell, CellState.CELL_UNSELECTED);
                cell.setOnTouchListener(this);
                cell.setOnDragListener(this);
                cells[x][y] = cell;

                positionCell(cell, x, y);

                if (y > 0) {
                    // horizontalConnectors[x][y - 1] lies between cells[x][y - 1] and cells[x][y].
                    View connector = activity.getLayoutInflater().inflate(R.layout.snake_horizontal_connector, gameLayout, false);
                    horizontalConnectors[x][y - 1] = connector;
                    gameLayout.addView(connector);
                    positionHorizontalConnector(connector, x, y);
                }
                gameLayout.addView(cell);
            }
            if (x > 0) {
                // verticalConnectors[x - 1][y] lies between cells[x - 1][y] and cells[x][y].
                for (int y = 0; y < columns; y++) {
                    View connector = activity.getLayoutInflater().inflate(R.layout.snake_vertical_connector, gameLayout, false);
                    gameLayout.addView(connector);
                    positionVerticalConnector(connector, x, y);
                    verticalConnectors[x - 1][y] = connector;
                }
            }
        }
        return rootView;
    }

    /**
     * Looks up ids under the retained root view, so rootView must already be inflated.
     */
    private View findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * For a row of 1 or more, the top is row * (cellSize + connectorLength) - connectorLength, the
     * bottom edge of the cell above, and the connector is centred on the column.
     */
    private View positionVerticalConnector(View connector, int row, int column) {
        setSize(connector, connectorThickness, connectorLength);
        setMargins(connector, column * (cellSize + connectorLength) + cellSize / 2 - connectorThickness / 2 + boardOffsetX, row * (cellSize + connectorLength) - connectorLength, 0, 0);
        return connector;
    }

    private void updateBottomPanel(Configuration config) {
        LinearLayout bottomPanelLayout = (LinearLayout) findView(R.id.bot_pan);
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomPanelLayout.setVisibility(View.VISIBLE);
        } else {
            bottomPanelLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Tablets always show the bottom panel and hide the solution item. Phones hide the panel in
     * landscape and show the solution item only in portrait while the game is not over. Nothing
     * changes until the menu exists.
     */
    private void updateMenuForOrientation(int orientation) {
        if (solutionMenuItem != null) {
            if (DeviceUtils2.isTablet()) {
                findView(R.id.bottom_panel).setVisibility(View.VISIBLE);
                solutionMenuItem.setVisible(false);
            } else {
                boolean landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
                findView(R.id.bottom_panel).setVisibility(
                        landscape ? View.GONE : View.VISIBLE);
                solutionMenuItem.setVisible(!landscape && !gameOver);
            }
        }
    }

    /**
     * One animation instance, delayed by startOffset, runs on every cell off the answer path;
     * those cells are set invisible after 500 ms so they stay hidden once the view animation ends.
     */
    private void fadeOutCells(int startOffset) {
        Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.snake_fadeout_animation);
        fadeOut.setStartOffset(startOffset);
        fadeOut.setDuration(500);
        for (View[] row : cells) {
            for (View cell : row) {
                if (!answerCells.contains(cell))
                    cell.startAnimation(fadeOut);
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (View[] row : cells) {
                    for (View cell : row) {
                        if (!answerCells.contains(cell))
                            cell.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }, 500);
    }

    /**
     * Writes back the saved text of every cell and rebuilds the answer list in answer order from
     * the saved indices; buildBoard must already have created the cells.
     */
    private LinkedList<View> restoreBoard(Bundle savedInstanceState) {

        String[][] state = (String[][]) savedInstanceState.getSerializable("cellsText");
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                ((TextView) cells[x][y]).setText(state[x][y]);
            }
        }

        LinkedList<View> answerCells = new LinkedList<View>();

        answerRows = savedInstanceState.getIntArray("answerRows");
        answerColumns = savedInstanceState.getIntArray("answerColumns");
        assert answerRows.length == answerColumns.length : "wrong state restored";

        for (int i = 0; i < answerRows.length; i++) {
            TextView view = (TextView) cells[answerRows[i]][answerColumns[i]];
            answerCells.add(view);
        }

        return answerCells;
    }

    /**
     * Target place of answer character charIndex when the answer is laid out one word per row. The
     * word index y comes from summing each word's length plus one separator until the sum passes
     * charIndex; x is the offset within that word, and a separator gets x equal to its word's
     * length.
     */
    private FrameLayout.LayoutParams computeWinLayoutParams(int charIndex) {
        int y = 0, topMargin = 0, leftMargin = 0;
        String[] words = answer.split(" ");

        // find y - word index
        int remain = charIndex, i = 0, words_length = 0;
        // Example: "good day" with charIndex 5 sums 5 then 9, so y = 1 and tempIndex = 5 - (9 - 3
        // - 1) = 0, so x = 0. charIndex 4, the space, stops at 5, giving y = 0 and x = 4.
        while (remain > words_length - 1) {
            words_length += (words[i++].length() + 1);
        }
        y = i - 1;

        // find x - position in line
        int tempIndex = charIndex - (words_length - words[y].length() - 1);
        int x = tempIndex % (words[y].length() + 1);

        // find top margin
        switch (words.length) {
            case 1:
                topMargin = (cellSize + connectorLength) * 2;
                break;
            case 2:
                topMargin = (cellSize + connectorLength) * 3 / 2;
                break;
            case 3:
                topMargin = cellSize + connectorLength;
                break;
            case 4:
                topMargin = (cellSize + connectorLength) * 1 / 2;
                break;
        }

        // find left margin
        if (words[y].length() * (cellSize + connectorLength) - connectorLength < boardWidth) {
            leftMargin = x * (cellSize + connectorLength) + (boardWidth -
                    words[y].length() * (cellSize + connectorLength) + connectorLength) / 2;
        } else {
            leftMargin = (boardWidth / 20 + x * (cellSize + connectorLength));
        }

        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(leftMargin,
                topMargin + y * (cellSize + connectorLength));
        return layout;
    }

    /**
     * Lays the answer along a path of edge-adjacent unused cells by depth-first search with
     * backtracking, writing letters into cells and indices into answerRows and answerColumns as it
     * goes.
     */
    private class WordPathBuilder {
        private LinkedList<View> placedCells = new LinkedList<View>();

        /**
         * Retries from a random start cell until a placement succeeds, then returns placedCells in
         * answer order; the 25-character limit equals the number of cells.
         */
        private LinkedList<View> buildPath() {
            // costyl for too long answer;
            if (answer.length() > 25)
                answer = answer.substring(0, 25);

            boolean valid = false;
            while (!valid) {
                valid = placeWord(random.nextInt(5), random.nextInt(5), answer, 0);
            }
            return placedCells;
        }

        /**
         * Takes column first and row second, while cells is indexed [row][column]; a cell
         * qualifies only inside the grid and not yet on the path.
         */
        private boolean isValidCell(int col, int row) {
            return (col >= 0 && col < 5 && row >= 0 && row < 5 &&
                    !placedCells.contains(cells[row][col]));
        }

        /**
         * Returns {@code false} if the rest of the word cannot be placed starting from this cell.
         */
        private boolean placeWord(int col, int row, String word, int answerIndex) {
            ((TextView) cells[row][col]).setText(word.substring(0, 1).toLowerCase());
            // Entry answerIndex is overwritten whenever a later attempt reaches the same
            // character, so after success both arrays describe only the final path.
            placedCells.add(cells[row][col]);
            answerRows[answerIndex] = row;
            answerColumns[answerIndex] = col;
            if (word.length() == 1) {
                return true;
            }
            // random4 becomes a random order of the four directions: a value equal to an earlier
            // one is drawn again by stepping i back.
            int[] random4 = new int[4];
            for (int i = 0; i < 4; i++) {
                random4[i] = random.nextInt(4);
                for (int j = 0; j < i; j++) {
                    if (random4[i] == random4[j]) {
                        i -= 1;
                        break;
                    }
                }
            }
            // Direction d moves the column by dx[d] and the row by dy[d]: right, left, down, up.
            int[] dx = new int[]{1, -1, 0, 0};
            int[] dy = new int[]{0, 0, 1, -1};
            for (int i = 0; i < 4; i++) {
                int d = random4[i];
                int ax = col + dx[d];
                int ay = row + dy[d];
                if (isValidCell(ax, ay)) {
                    if (placeWord(ax, ay, word.substring(1, word.length()), answerIndex + 1)) {
                        return true;
                    }
                }
            }
            // A dead end removes only this cell from the path; its text stays until fillBoard
            // overwrites it.
            placedCells.remove(cells[row][col]);
            return false;
        }
    }

    /**
     * Levels are applied to cell and connector background drawables by setCellState.
     */
    private enum CellState {

        CELL_UNSELECTED(0),
        CELL_SELECTED(1),
        CELL_FAILED(2),
        CELL_WIN(3);

        private final int level;

        CellState(final int level) {
            this.level = level;
        }

        public int getLevel() {
            return this.level;
        }

    }
}

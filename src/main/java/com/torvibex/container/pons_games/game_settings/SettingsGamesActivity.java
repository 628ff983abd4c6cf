/*
 * Settings screen for the word games, listing five games and three word-sample options and opening
 * the catalog browser for choosing vocabulary. The chosen option is stored in the activity's
 * private preferences under the current product code. Clicking an option sets the language pair
 * and sampleType that later clicks read. Tapping a game loads the selected entries through
 * GameDataLoader and checks that there are enough of them; it then starts GameActivity with the
 * game class and settings in a bundle, or shows an empty-set dialog instead. With a locked product
 * only the first game can be opened.
 */
package com.torvibex.container.pons_games.game_settings;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.DialogFactory;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.engine.EntryRecord;
import com.torvibex.container.pons_games.GameActivity;
import com.torvibex.container.pons_games.alphabet_soup.AlphabetSoupFragment;
import com.torvibex.container.pons_games.memory.MemoryFragment;
import com.torvibex.container.pons_games.profitest.ProfitestFragment;
import com.torvibex.container.pons_games.snake.SnakeFragment;
import com.torvibex.container.pons_games.wordcombination.WordcombinatorFragment;
import com.torvibex.container.util.ClipboardUtils;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SettingsGamesActivity extends MainNavDrawerActivity implements AdapterView.OnItemSelectedListener, NavDrawerController.DrawerHost {
    /**
     * Set from the product's isLocked on create and on resume. It is passed unchanged to the games
     * and negated for the catalog browser and the empty-set dialog.
     */
    public static Boolean unlocked;
    private String fromLanguage, toLanguage;
    private ArrayList<String> gameNames;
    /**
     * Same order as gameNames, since one list position indexes both.
     */
    private Class[] gameClasses;
    private List<View> optionViews;
    private GameListAdapter gamesAdapter;
    private ListView gamesList;
    /**
     * While true, further launches are blocked; a game tap sets it and a delayed task clears it
     * one second later.
     */
    private boolean launching;
    /**
     * Used as an index into optionViews, so the stored value has to lie between 0 and 2.
     */
    private int selectedOption;
    private final String savedStateKey = "saved_state";
    private String prefKey;
    private int sampleType;
    ArrayList<Boolean> rowEnabled;
    public static TransitionType transition;

    public enum TransitionType {Zoom, SlideLeft, Diagonal}


    // moves the value stored under the old language-pair key to the product key
    private void migrateSelectionKey() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        // The old key is langFrom and langTo joined without a separator; "0" is the fallback,
        // though onCreate calls this only when that key exists.
        String val = pref.getString(LaunchApplication.getCurrentProduct().langFrom + LaunchApplication.getCurrentProduct().langTo, "0");
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(LaunchApplication.getCurrentProduct().code, val);
        editor.remove(LaunchApplication.getCurrentProduct().langFrom + LaunchApplication.getCurrentProduct().langTo);
        // commit writes synchronously, so the value is in place before onCreate reads the product
        // key right after.
        editor.commit();
    }

    @Override
    public DrawerMenuItem getItemType() {
        return DrawerMenuItem.PONS_GAMES;
    }

    @Override
    public void selectItem(DrawerItem item) {
        getSupportActionBar().setTitle(getResources().getString(R.string.games_settings_title));
        getSupportActionBar().setSubtitle(getResources().getString(R.string.menu_settings));
    }

@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
            // On phones the new configuration orientation is passed to the preview layout; tablets
            // keep the layout's own orientation.
            if(!DeviceUtils2.isTablet()) {
                LinearLayout layout = (LinearLayout) findViewById(R.id.layout_games_preview);
                layout.setOrientation(newConfig.orientation);
            }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = getPreferences(MODE_PRIVATE);

        if (pref.contains(LaunchApplication.getCurrentProduct().langFrom + LaunchApplication.getCurrentProduct().langTo)) {
            migrateSelectionKey();
        }
        // The option index is stored as a string and parsed here; with nothing stored, the first
        // option is used.
        selectedOption = Integer.parseInt(pref.getString(LaunchApplication.getCurrentProduct().code, "0"));
        unlocked = LaunchApplication.getCurrentProduct().isLocked();

        prefKey = LaunchApplication.getCurrentProduct().code;
        // Order matters: index 0 is the game that stays open for locked products, and indexes 0
        // and 1 need the larger word count.
        gameClasses = new Class[]{MemoryFragment.class, WordcombinatorFragment.class,  SnakeFragment.class, AlphabetSoupFragment.class, ProfitestFragment.class};
        optionViews = new ArrayList<>();
        rowEnabled = new ArrayList<>();
        gameNames = new ArrayList<>();
        gameNames.add(getResources().getString(R.string.memory));
        gameNames.add(getResources().getString(R.string.word_combinator));
        gameNames.add(getResources().getString(R.string.snake));
        gameNames.add(getResources().getString(R.string.alphabet_soup));
        gameNames.add(getResources().getString(R.string.profi_test));


        View v = this.getLayoutInflater().inflate(R.layout.mdrawer_layout, null);

        getSupportActionBar().setTitle(getResources().getString(R.string.games_settings_title));
        getSupportActionBar().setHomeButtonEnabled(false);
        // Tablets and phones get different settings layouts, inflated into the drawer's content
        // frame.
        getLayoutInflater().inflate(DeviceUtils2.isTablet()? R.layout.settings_games_layout: R.layout.settings_games_layout_mini, (ViewGroup) v.findViewById(R.id.content_frame), true);

        setContentView(v);
        initController(v);

        gamesAdapter = new GameListAdapter(this, gameNames);
        gamesList = (ListView) findViewById(R.id.listgames);
        gamesList.setAdapter(gamesAdapter);
        ClipboardUtils.setupListView(gamesList, this);
        gamesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A locked product may open only position 0; tapping any other game shows the demo
                // dialog instead.
                if (position != 0 && LaunchApplication.getCurrentProduct().isLocked()) {
                    Dialog dialog = new DialogFactory.IsDemoDialog(SettingsGamesActivity.this);
                    dialog.setCancelable(true);
                    dialog.show();
                } else if (!launching) {
                    launching = true;
                    // Loads the stored selection for this product and language pair and turns it
                    // into the chosen entries; the languages come from the last option click.
                    Pair<JSONArray, JSONArray> settings = GameDataLoader.loadArrays(prefKey, toLanguage, fromLanguage);
                    List<EntryRecord> records = GameDataLoader.loadSelectedEntries(settings.first, settings.second, toLanguage, fromLanguage);
                    Boolean isOK = true;
                    int wordsNumber;
                     // Positions 0 and 1 need at least 12 entries on a tablet or 6 on a phone, and
                     // every other game needs at least one. With 5 entries on a phone, position 1
                     // shows the empty-set dialog while position 2 starts.
                     wordsNumber = DeviceUtils2.isTablet() ? 12:6;
                    if ((position == 0 || position == 1) && records.size() < wordsNumber) {
                        isOK = false;
                    }
                    if (position > 1 && records.size() == 0) {
                        isOK &= false;
                    }
                    if (isOK) {
                        Intent gameIntent = new Intent(SettingsGamesActivity.this, GameActivity.class);
                        Bundle pack = new Bundle();
                        // GameActivity receives the game as a canonical class name together with
                        // the languages, lock flag and sample type; the position is added as
                        // curgamenum.
                        pack.putString("gameClass", gameClasses[position].getCanonicalName());
                        pack.putString("changedLangTo", toLanguage);
                        pack.putString("changedLangFrom", fromLanguage);
                        pack.putBoolean("stateproduct", unlocked);
                        pack.putInt("typeofsample", sampleType);
                        gameIntent.putExtras(pack);
                        gameIntent.putExtra("curgamenum", position);
                        startActivity(gameIntent);
                    } else {
                        Dialog dialog = new DialogFactory.EmptySetDialog(SettingsGamesActivity.this, toLanguage, fromLanguage, !unlocked, position, sampleType);
                        dialog.setCancelable(true);
                        dialog.show();
                    }

                    // Clears the launch guard after 1000 ms, so taps within that second are
                    // ignored whether or not a game started.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                launching = false;
                            } catch (Exception e) {
                            }
                        }
                    }, 1000);
                }
            }
        });


        LinearLayout languagesview = (LinearLayout) findViewById(R.id.allgamelangs);

        View list= DeviceUtils2.isTablet() ? getLayoutInflater().inflate(R.layout.settings_changelang, null): getLayoutInflater().inflate(R.layout.settings_changelang_smart, null);
        String lang1 = LaunchApplication.getCurrentProduct().langFrom;
        String lang2 = LaunchApplication.getCurrentProduct().langTo;
        // Puts "de" first so the icon names follow a fixed order: with langFrom "en" and langTo
        // "de", the first icon is games_de_en and the second is games_en_de.
        if ("de".equals(lang2)) {
            String tmp = lang1;
            lang1 = lang2;
            lang2 = tmp;
        }
        int iconId = getResources().getIdentifier(String.format("games_%s_%s", lang1, lang2), "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable has that name, and the image is then left as
        // the layout sets it.
        if (iconId > 0) {
            ImageView icon1 = (ImageView) list.findViewById(R.id.firstlanguage);
            icon1.setImageResource(iconId);
        }

        iconId = getResources().getIdentifier(String.format("games_%s_%s", lang2, lang1), "drawable", getPackageName());
        if (iconId > 0) {
            ImageView icon2 = (ImageView) list.findViewById(R.id.secondlanguage);
            icon2.setImageResource(iconId);
        }

        ImageView iconBoth=(ImageView) list.findViewById(R.id.both);
        iconBoth.setImageResource(R.drawable.bothlanguage);

        LinearLayout radio1 = (LinearLayout) list.findViewById(R.id.varone);
        LinearLayout radio2 = (LinearLayout) list.findViewById(R.id.vartwo);
        LinearLayout radio3 = (LinearLayout) list.findViewById(R.id.varthree);

        optionViews.add(radio1);
        optionViews.add(radio2);
        optionViews.add(radio3);

        languagesview.addView(list);

        // Listeners must be attached before performClick, which runs the stored option's listener
        // so the languages and sampleType are set before any game or vocabulary click.
        for (int i = 0; i < optionViews.size(); i++) {
            optionViews.get(i).setOnClickListener(new LanguageClickListener(i));
        }
        optionViews.get(selectedOption).performClick();

        findViewById(R.id.settings_change_own_vocabulary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!launching) {
                    // Opens the catalog browser at the root with an empty path; the launch guard
                    // is checked here but not set.
                    SettingsGamesActivityGroups.start(SettingsGamesActivity.this, new ArrayList<Integer>(), toLanguage, fromLanguage, !unlocked, sampleType);
                    transition=TransitionType.SlideLeft;
                    overridePendingTransition(R.anim.settings_slide_left_in, R.anim.settings_slide_left_out);

                }
            }
        });
        if(!DeviceUtils2.isTablet()) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.layout_games_preview);
            layout.setOrientation(getResources().getConfiguration().orientation);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parentView, View childView, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {

    }

    private class LanguageClickListener implements View.OnClickListener {
        int position;

        LanguageClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Highlights the clicked option and resets the other options to white.
            v.setBackgroundColor(Color.parseColor("#B4E7C1"));
            for (int i = 0; i < optionViews.size(); i++) {
                if (i != position) {
                    optionViews.get(i).setBackgroundColor(Color.parseColor("#FFFFFF"));

                }
            }
            TextView chooseVocab = (TextView) findViewById(R.id.settings_change_own_vocabulary);
            chooseVocab.setEnabled(true);
            //save word pack type
            toLanguage = LaunchApplication.getCurrentProduct().langFrom;
            fromLanguage = LaunchApplication.getCurrentProduct().langTo;
            sampleType = position;
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Stored as a string so onCreate can parse it back into selectedOption.
            String prefVal = "" + position;
            editor.putString(prefKey, prefVal);
            editor.commit();

        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back finishes the activity directly instead of passing the key on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the lock state and rebuilds the adapter so the lock icons match the product
        // state after returning to this screen.
        unlocked = LaunchApplication.getCurrentProduct().isLocked();
        gamesAdapter = new GameListAdapter(this, gameNames);
        gamesList.setAdapter(gamesAdapter);
    }

}

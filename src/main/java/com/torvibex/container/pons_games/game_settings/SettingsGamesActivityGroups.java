/*
 * Shows one level of a nested tree of topics and words and lets the user select entries. The
 * selection is kept as two JSON arrays, one for words and one for topics, and each element holds
 * its integer path. The arrays are loaded on create and written back to files on every pause. Each
 * level is its own activity instance, found by an integer path passed in the intent, and going up
 * finishes this instance and starts a new one for the parent path. A stored topic stands for its
 * whole subtree: completing a level collapses its children into the parent topic, again and again
 * up the tree, and clearing an entry inside a stored topic replaces that topic with all its
 * siblings along the path except the cleared branch. The entry store is opened in onStart and
 * closed in onStop, and clicks and menu actions depend on it being open.
 */
package com.torvibex.container.pons_games.game_settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.DialogFactory.IsDemoDialog;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.engine.EngineLoader;
import com.torvibex.container.engine.EntryRecord;
import com.torvibex.container.flashcard.ui.FCSettingsFragment;
import com.torvibex.container.util.FileUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Language;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsGamesActivityGroups extends ActionBarActivity {

    /**
     * navigateUp sets pendingTransition to SlideLeft before it leaves a level.
     */
    public static enum TransitionType {
        Zoom,
        SlideLeft,
        Diagonal;
    };

    /**
     * These are row states passed to adapter.setRowState. This class sets only STATE_GREEN when an
     * item becomes selected and STATE_GREY when it is cleared.
     */
    public static enum ItemState {
        STATE_GREEN,
        STATE_GREY,
        STATE_YELLOW,
        STATE_LOCKED;
    }

    private String dbName;
    private List<EntryRecord> visibleItems;

    private CatalogAdapter adapter;
    private ListView categoriesList;

    /**
     * Index path from the root to the level shown. It is empty at the root, and each element is a
     * position in the entry list of the level above. createParentIntent shortens this list in
     * place.
     */
    public ArrayList<Integer> hierarchy;
    /**
     * Passed through unchanged into the adapter and into every intent built here.
     */
    private int sampleType;

    //settings file:
    private JSONArray wordArray;
    /**
     * Stored topics, with wordArray holding stored words in the same shape. Each element is an
     * object whose "ierarhy" array is the entry's path. Both fields are replaced by new arrays,
     * not edited in place, whenever withoutIndex removes an element.
     */
    private JSONArray topicArray;

    /**
     * File keys from GameDataLoader.loadKeys; onPause writes the arrays to them.
     */
    private String wordsKey;
    private String topicsKey;

    public static TransitionType pendingTransition;

    /**
     * Open only between onStart and onStop. filterEntries(path) returns the entries of the level
     * at that path, and the code indexes them by position.
     */
    private EngineLoader dataStore;
    /**
     * True for the full product. When false, locked entries are not counted toward a complete
     * level, and clicking one shows the demo dialog.
     */
    private boolean productState;
    /**
     * Assigned in onCreateOptionsMenu; the click handler passes it to updateSelectAllIcon.
     */
    private MenuItem selectMenuItem;

    private String fromLang;
    private String toLang;

    /**
     * onCreate reads back every extra written here under the same key. The header title extra is
     * added separately by createParentIntent.
     */
    public static Intent createIntent(Context context, ArrayList<Integer> hierarchy, String fromLang, String toLang, boolean isCurrentProductState, int sampleType) {
        Intent intent = new Intent(context, SettingsGamesActivityGroups.class);
        intent.putIntegerArrayListExtra("IERARHY", hierarchy);
        intent.putExtra("changedLangFrom", fromLang);
        intent.putExtra("changedLangTo", toLang);
        intent.putExtra("stateproduct", isCurrentProductState);
        intent.putExtra("typeofsample", sampleType);
        return intent;
    }

    public static void start(Activity activity, ArrayList<Integer> hierarchy, String fromLang, String toLang, boolean isCurrentProductState, int sampleType) {
        activity.startActivity(createIntent(activity, hierarchy, fromLang, toLang, isCurrentProductState, sampleType));

    }

    /**
     * Builds a new array with every element but one, so callers must reassign their field: [a, b,
     * c] with index 1 gives [a, c]. An index outside 0..length-1 throws IndexOutOfBoundsException,
     * and that includes any index on an empty array. Callers remove while looping from the end, so
     * the shift only moves elements they have already visited.
     */
    public static JSONArray withoutIndex(JSONArray original, int indexToRemove) throws JSONException {

        if (indexToRemove < 0 || indexToRemove > original.length() - 1)
            throw new IndexOutOfBoundsException();

        JSONArray result = new JSONArray();
        int length = original.length();
        for (int i = 0; i < length; i++) {
            if (i != indexToRemove) {
                result.put(original.get(i));
            }
        }
        return result;
    }

    /**
     * Serializes an entry, including its "ierarhy" path, for the current language pair. Every
     * selection object stored or compared here is built through this method.
     */
    private JSONObject toJson(EntryRecord entry) {
        return entry.toJson(fromLang, toLang);
    }

    /**
     * Chooses which array removeMatching scans and edits.
     */
    private static enum ItemType {
        TYPE_WORD,
        TYPE_TOPIC
    }

    /**
     * Drops every stored word and topic whose path starts with prefix and has at least
     * prefix.size() elements, which means the topic at prefix itself and everything below it. With
     * prefix [1,2], entries [1,2], [1,2,0] and [1,2,0,3] go, while [1] stays. The collapse loops
     * call this before storing the parent topic, so no entry is left under a stored topic.
     */
    private void pruneDeeper(ArrayList<Integer> prefix) {
        String prefixKey = GameDataLoader.toKey(prefix);

        for (int i = wordArray.length() - 1; i > -1; i--) {
            try {
                JSONArray ierarhy = wordArray.getJSONObject(i).getJSONArray("ierarhy");
                if (GameDataLoader.toKey(ierarhy).startsWith(prefixKey)) {
                    if (ierarhy.length() > prefix.size() - 1) {
                        wordArray = withoutIndex(wordArray, i);
                    }
                }
            } catch (JSONException e) {
                // A JSON parsing error occurred
                e.printStackTrace();
            }
        }
        for (int i = topicArray.length() - 1; i > -1; i--) {
            try {
                JSONArray ierarhy = topicArray.getJSONObject(i).getJSONArray("ierarhy");
                if (GameDataLoader.toKey(ierarhy).startsWith(prefixKey)) {
                    if (ierarhy.length() > prefix.size() - 1) {
                        topicArray = withoutIndex(topicArray, i);
                    }
                }
            } catch (JSONException e) {
                // A JSON parsing error occurred
                e.printStackTrace();
            }
        }

    }

    /**
     * Uses the reverse of pruneDeeper's test. It returns true when some element's path is a prefix
     * of the given path, meaning a stored topic is this level or one of its ancestors, so the
     * level is covered. For prefix [1,4], a stored [1] or [1,4] matches and [1,4,2] does not. It
     * scans the whole array and skips elements that fail to parse.
     */
    private boolean hasPrefixMatch(JSONArray array, ArrayList<Integer> prefix) {
        String prefixKey = GameDataLoader.toKey(prefix);
        boolean resultTopic = false;

        for (int i = 0; i < array.length(); i++) {
            try {
                JSONArray ierarhy = array.getJSONObject(i).getJSONArray("ierarhy");
                if (prefixKey.startsWith(GameDataLoader.toKey(ierarhy))) {
                    resultTopic = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return resultTopic;
    }

    /**
     * Counts the level's entries (all of them for the full product, only unlocked ones otherwise)
     * and the level's stored direct children in one array, and returns true when the two counts
     * are equal. Only elements exactly one step deeper count. Example: four entries with one
     * locked in demo mode give three, and three stored unlocked child words return true. Because
     * the test is equality, an empty level with nothing stored returns true, and a duplicated
     * child overshoots and returns false.
     */
    private boolean allVisibleSelected(JSONArray words, JSONArray catalogs, List<Integer> visibleHierarchy, boolean checkWords) {

        boolean result = false;

        ArrayList<Integer> visibleKeys = new ArrayList<Integer>();
        String visibleKey = GameDataLoader.toKey(visibleHierarchy);
        // This local list shadows the field. It holds the entries of visibleHierarchy, which the
        // collapse loops move above the current screen.
        List<EntryRecord> visibleItems = dataStore.filterEntries(visibleHierarchy);
        int visibleUnlockedItems = 0;
        int entriesSize = 0;

        if (productState == true) {
            entriesSize = visibleItems.size();
        } else {
            for (EntryRecord r : visibleItems) {
                if (!r.isLocked())
                    entriesSize++;
            }
        }

        // checkWords picks the array, so a level is judged complete from words alone or from
        // topics alone; callers test both.
        for (int i = 0; i < (checkWords ? words.length() : catalogs.length()); i++) {
            try {
                String ierarhyString;
                JSONArray ierarhy;

                if (checkWords)
                    ierarhy = words.getJSONObject(i).getJSONArray("ierarhy");
                else
                    ierarhy = catalogs.getJSONObject(i).getJSONArray("ierarhy");

                ierarhyString = GameDataLoader.toKey(ierarhy);

                //if there are a visible ierarhy ( 1.1.3 ) and there are a word ( 1.1.4.word ) - ierarhy == visibleHierarchy +1
                if (ierarhyString.startsWith(visibleKey) && visibleHierarchy.size() == ierarhy.length() - 1 && productState == true) {
                    visibleUnlockedItems++;
                } else if (ierarhyString.startsWith(visibleKey) && visibleHierarchy.size() == ierarhy.length() - 1 && productState == false) {
                    // The child's last path element is its position in the level list. It is read
                    // as a string and parsed, so the record can be looked up and its lock checked.
                    EntryRecord record = visibleItems.get(Integer.parseInt(ierarhy.getString(ierarhy.length() - 1)));
                    if (!record.isLocked()) {
                        visibleUnlockedItems++;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (entriesSize == visibleUnlockedItems) {
            result = true;
        }

        return result;
    }

    // Removes the item from the words or topics array if it is there; returns whether it was found.
    private boolean removeMatching(JSONObject wordOrTopic, ItemType type) {

        int arrayLength = -1;

        // Paths are compared as the string form of each "ierarhy" value. Scanning from the end,
        // only the first match found, which is the last in the array, is removed per call.
        arrayLength = type == ItemType.TYPE_WORD ? wordArray.length() - 1 : topicArray.length() - 1;

        for (int i = arrayLength; i > -1; i--) {
            try {
                JSONObject matchingObject = type == ItemType.TYPE_WORD ? wordArray.getJSONObject(i) : topicArray.getJSONObject(i);

                if (matchingObject.getString("ierarhy").equals(wordOrTopic.getString("ierarhy"))) {
                    if (type == ItemType.TYPE_WORD) {
                        wordArray = withoutIndex(wordArray, i);
                    } else {
                        topicArray = withoutIndex(topicArray, i);
                    }
                    return true;
                }
            } catch (JSONException e) {
                // A JSON parsing error occurred
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Drops stored entries strictly below the child at currentIndex of the current level and keeps
     * the child itself. With hierarchy [1,1] and index 5, [1,1,5,0] and [1,1,5,2,3] go while
     * [1,1,5] stays. It is called before storing a topic so the topic's subtree is not stored
     * twice, and once per row by the select-all menu.
     */
    private void removeChildren(int currentIndex) {

        //current hierarchy+current index:  just currentIndex_level  1.1.1.5.
        String prefixKey = GameDataLoader.toKey(hierarchy) + currentIndex + ".";

        for (int i = wordArray.length() - 1; i > -1; i--) {
            try {
                JSONArray ierarhy = wordArray.getJSONObject(i).getJSONArray("ierarhy");
                if (GameDataLoader.toKey(ierarhy).startsWith(prefixKey)) {
                    if (ierarhy.length() > hierarchy.size() + 1) {
                        wordArray = withoutIndex(wordArray, i);
                    }
                }
            } catch (JSONException e) {
                // A JSON parsing error occurred
                e.printStackTrace();
            }
        }
        for (int i = topicArray.length() - 1; i > -1; i--) {
            try {
                JSONArray ierarhy = topicArray.getJSONObject(i).getJSONArray("ierarhy");
                if (GameDataLoader.toKey(ierarhy).startsWith(prefixKey)) {
                    if (ierarhy.length() > hierarchy.size() + 1) {
                        topicArray = withoutIndex(topicArray, i);
                    }
                }
            } catch (JSONException e) {
                // A JSON parsing error occurred
                e.printStackTrace();
            }
        }
    }

    /**
     * Pops the last index off the hierarchy field itself, which changes this instance's path, and
     * it is called only right before finishing. For a path [2,5,1] the intent carries [2,5], and
     * the header title is the entry at position 5 in the list of level [2]. When the popped path
     * is empty, no title extra is added. The entry store must be open.
     */
    private Intent createParentIntent() {
        int previousSize = hierarchy.size();
        hierarchy.remove(previousSize - 1);

        Intent backIntent = createIntent(this, hierarchy, fromLang, toLang, productState, sampleType);

        // use the title of the parent item as the action bar header title.
        if (hierarchy.size() != 0) {
            // The last remaining index is the parent's position among its siblings, so it indexes
            // the grandparent level's list.
            int removedItemIndex = hierarchy.get(hierarchy.size() - 1);
            ArrayList<Integer> tempHierarchy = new ArrayList<Integer>();
            tempHierarchy.addAll(hierarchy);
            tempHierarchy.remove(tempHierarchy.size() - 1);

            List<EntryRecord> previousItemsList = dataStore.filterEntries(tempHierarchy);
            EntryRecord previousItem = previousItemsList.get(removedItemIndex);
            backIntent.putExtra("nameheader", previousItem.getTitle());
        }
        return backIntent;
    }

    /**
     * Levels are separate activity instances, not a back stack. At the root this screen just
     * finishes; otherwise it starts the parent level from a fresh intent and then finishes. Both
     * paths call overridePendingTransition right after finish so the slide-right animation applies
     * to this exit.
     */
    private void navigateUp() {

        if (hierarchy.size() == 0) {
            finish();
            pendingTransition = TransitionType.SlideLeft;

            this.overridePendingTransition(R.anim.settings_slide_right_in, R.anim.settings_slide_right_out);

            return;
        } else {

            startActivity(createParentIntent());

            finish();
            pendingTransition = TransitionType.SlideLeft;

            this.overridePendingTransition(R.anim.settings_slide_right_in, R.anim.settings_slide_right_out);
        }
    }


    /**
     * Reads the saved selection for this product database and language pair. first is the words
     * array and second the topics array, the same order the adapter takes them in.
     */
    private void loadArrays() {
        Pair<JSONArray, JSONArray> arrays = GameDataLoader.loadArrays(dbName, fromLang, toLang);
        this.wordArray = arrays.first;
        this.topicArray = arrays.second;
    }

    /**
     * Reads the extras written by createIntent, loads both arrays and their file keys, and builds
     * the adapter over them. The entry store and visibleItems are not set up until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_arrow_back_white);
        getSupportActionBar().setTitle(getResources().getString(R.string.settings_game_vocabulary));

        setContentView(R.layout.settings_category);

        Intent hierarchyIntent = getIntent();
        hierarchy = new ArrayList<>();
        // The intent's list replaces the empty one; this is the path that createParentIntent later
        // shortens.
        hierarchy = hierarchyIntent.getIntegerArrayListExtra("IERARHY");

        dbName = LaunchApplication.getCurrentProduct().code;  // to get the current product database.

        fromLang = getIntent().getExtras().getString("changedLangFrom");
        toLang = getIntent().getExtras().getString("changedLangTo");
        productState = getIntent().getExtras().getBoolean("stateproduct");
        sampleType = getIntent().getExtras().getInt("typeofsample");

        categoriesList = (ListView) findViewById(R.id.settings_listview_categories);

        // When the nameheader extra is absent, getString returns null and the length call throws;
        // the empty catch then keeps the vocabulary title set above.
        try {
            String nameofthecatalog = getIntent().getExtras().getString("nameheader");
            if (nameofthecatalog.length() != 0) {

                getSupportActionBar().setTitle(nameofthecatalog);  // to change the title of the current screen

            }
        } catch (Exception ex) {
        }

        this.loadArrays();

        // Both keys come from the same loader. first is for words and second for topics, matching
        // how onPause writes them.
        this.wordsKey = (String) GameDataLoader.loadKeys(dbName).first;
        this.topicsKey = (String) GameDataLoader.loadKeys(dbName).second;

        this.adapter = new CatalogAdapter(this, hierarchy, wordArray, topicArray, fromLang, toLang, productState, sampleType);
        categoriesList.setAdapter(adapter);

        categoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v /*clicked view*/, int position, long id) {

                Language from = Language.fromCode(fromLang);
                Language to = Language.fromCode(toLang);


                // Tries the language pair in the given direction and, if that does not open, in
                // reverse.
                if (!dataStore.open(from, to)) {
                    dataStore.open(to, from);
                }

                // Appends the marker to the row's content description only once, however often the
                // row is clicked.
                if (!v.getContentDescription().toString().contains("clicked")) {
                    v.setContentDescription(v.getContentDescription() + "clicked");
                }

                // In demo mode a locked entry only shows the demo dialog and leaves the selection
                // untouched.
                if (productState == false && visibleItems.get(position).isLocked() == true) {
                    final Dialog pontsAndStones = new IsDemoDialog(SettingsGamesActivityGroups.this);
                    pontsAndStones.setCancelable(true);
                    pontsAndStones.show();
                    return;
                } else if (visibleItems.get(position).isWord()) {
                    //WORD IS CHOSEN:

                    JSONObject clickedObject = toJson(visibleItems.get(position));

                    // removeMatching runs inside these conditions and deletes the word if it is
                    // stored, so the order matters. The first branch means the word was not stored
                    // and no ancestor topic covers the level, so the word is added. The else-if
                    // calls removeMatching again and covers a word that sits under a stored topic.
                    // The final else means the first call removed the stored word.
                    if (!removeMatching(clickedObject, ItemType.TYPE_WORD) && !hasPrefixMatch(topicArray, hierarchy)) {  //can't find
                        wordArray.put(clickedObject);  // add to words array
                        adapter.setRowState(position, ItemState.STATE_GREEN, true);

                        ArrayList<Integer> visible = new ArrayList<Integer>();
                        visible.addAll(hierarchy);

                        // while every item on the visible level is selected, replace them with their parent topic
                        while ((allVisibleSelected(wordArray, topicArray, visible, true) || allVisibleSelected(wordArray, topicArray, visible, false)) && visible.size() != 0) {

                            FCSettingsFragment.updateSelectAllIcon(selectMenuItem, false);

                            pruneDeeper(visible);
                            ArrayList<Integer> visible2 = new ArrayList<Integer>();

                            //to remove last integer
                            for (int i2 = 0; i2 < visible.size() - 1; i2++) {
                                visible2.add(visible.get(i2)); // copy everything from visible TO visible2 except of last index.
                            }
                            // The last index is the position of this level's own topic in its
                            // parent's list.
                            int levelKey = visible.get(visible.size() - 1);  //key from visible hierarchy

                            ArrayList<EntryRecord> entriesVisible = new ArrayList();
                            entriesVisible.addAll(dataStore.filterEntries(visible2));    // without last hierarchy index.
                            topicArray.put(toJson(entriesVisible.get(levelKey)));  // add parent topic into array
                            visible.remove(visible.size() - 1);
                        }
                    } else if (!removeMatching(clickedObject, ItemType.TYPE_WORD) && hasPrefixMatch(topicArray, hierarchy)) {
                        FCSettingsFragment.updateSelectAllIcon(selectMenuItem, true);


                        ArrayList<Integer> hierarchyCatalogs = new ArrayList<Integer>();
                        // Removes every stored topic that covers this level and collects its path.
                        // If more than one matches, their path elements are appended end to end in
                        // hierarchyCatalogs.
                        String prefixKey = GameDataLoader.toKey(hierarchy);
                        //search topicArray to find matching prefix/tree
                        for (int i2 = topicArray.length() - 1; i2 > -1; i2--) {
                            try {
                                JSONArray ierarhy = topicArray.getJSONObject(i2).getJSONArray("ierarhy");

                                if (prefixKey.startsWith(GameDataLoader.toKey(ierarhy))) {
                                    topicArray = withoutIndex(topicArray, i2);  //delete topics from array

                                    for (int i3 = 0; i3 < ierarhy.length(); i3++) {
                                        hierarchyCatalogs.add(ierarhy.getInt(i3));
                                    }
                                }
                            } catch (JSONException e) {
                                // A JSON parsing error occurred
                                e.printStackTrace();
                            }
                        }

                        ArrayList<Integer> hierarchyItem = new ArrayList<Integer>();
                        ArrayList<Integer> hierarchyItemParent = new ArrayList<Integer>();


                        for (int i = 0; i < hierarchy.size(); i++) {
                            hierarchyItemParent.add(hierarchy.get(i)); // copy everything from hierarchy TO hierarchyItemParent.
                        }
                        hierarchyItem.addAll(hierarchyItemParent);
                        int currentPosition = position;

                        // walk up to the selected topic, selecting every sibling except the path to the clicked item
                        while (hierarchyItem.size() != hierarchyCatalogs.size() - 1) {
                            ArrayList<EntryRecord> entries = new ArrayList();
                            entries.addAll(dataStore.filterEntries(hierarchyItem));
                            for (int i = 0; i < entries.size(); i++) {

                                if (i != currentPosition) {

                                    // The level's first entry decides whether siblings are stored
                                    // as words or as topics, so each level is treated as all one
                                    // kind.
                                    if (entries.get(0).isWord()) {
                                        wordArray.put(toJson(entries.get(i)));
                                    } else {
                                        topicArray.put(toJson(entries.get(i)));
                                    }


                                }
                            }
                            // Moving up, the popped index is the branch to skip at the next level.
                            currentPosition = hierarchyItem.get(hierarchyItem.size() - 1);
                            hierarchyItem.remove(hierarchyItem.size() - 1);

                        }
                        adapter.setRowState(position, ItemState.STATE_GREY, true);
                    } else {
                        FCSettingsFragment.updateSelectAllIcon(selectMenuItem, true);
                        adapter.setRowState(position, ItemState.STATE_GREY, true);
                    }

                } else {

                    //CATALOG IS CHOSEN
                    JSONObject clickedObject = toJson(visibleItems.get(position));

                    // Same three cases as for a word, with removeMatching again deleting the topic
                    // when it is stored.
                    if (!removeMatching(clickedObject, ItemType.TYPE_TOPIC) && !hasPrefixMatch(topicArray, hierarchy)) {
                        // Clears anything stored under the topic first, since the topic alone now
                        // covers it.
                        removeChildren(position);
                        topicArray.put(clickedObject);
                        adapter.setRowState(position, ItemState.STATE_GREEN, true);

                        ArrayList<Integer> visible = new ArrayList<Integer>();
                        visible.addAll(hierarchy);

                        // Sets the icon to the all-selected state when the level is now complete
                        // or covered, even if the loop below does not run.
                        if (allVisibleSelected(wordArray, topicArray, visible, true) || allVisibleSelected(wordArray, topicArray, visible, false) || hasPrefixMatch(topicArray, hierarchy)) {
                            FCSettingsFragment.updateSelectAllIcon(selectMenuItem, false);
                        }

                        // while every item on the visible level is selected, replace them with their parent topic
                        while ((allVisibleSelected(wordArray, topicArray, visible, true) || allVisibleSelected(wordArray, topicArray, visible, false)) && visible.size() != 0) {
                            FCSettingsFragment.updateSelectAllIcon(selectMenuItem, false);
                            if (hierarchy.size() != 0) {
                                pruneDeeper(visible);
                                ArrayList<Integer> visible2 = new ArrayList<Integer>();
                                for (int i2 = 0; i2 < visible.size() - 1; i2++) {
                                    visible2.add(visible.get(i2));
                                }
                                int levelKey = visible.get(visible.size() - 1);
                                ArrayList<EntryRecord> entriesVisible = new ArrayList();
                                entriesVisible.addAll(dataStore.filterEntries(visible2));
                                topicArray.put(toJson(entriesVisible.get(levelKey)));
                            }
                            visible.remove(visible.size() - 1);
                        }
                    } else if (!removeMatching(clickedObject, ItemType.TYPE_TOPIC) && hasPrefixMatch(topicArray, hierarchy)) {

                        FCSettingsFragment.updateSelectAllIcon(selectMenuItem, true);

                        String prefixKey = GameDataLoader.toKey(hierarchy);
                        ArrayList<Integer> hierarchyCatalogs = new ArrayList<Integer>();

                        for (int i2 = topicArray.length() - 1; i2 > -1; i2--) {
                            try {
                                JSONArray ierarhy = topicArray.getJSONObject(i2).getJSONArray("ierarhy");
                                if (prefixKey.startsWith(GameDataLoader.toKey(ierarhy))) {
                                    topicArray = withoutIndex(topicArray, i2);
                                    for (int i3 = 0; i3 < ierarhy.length(); i3++) {
                                        hierarchyCatalogs.add(ierarhy.getInt(i3));
                                    }
                                }
                            } catch (JSONException e) {
                                // A JSON parsing error occurred
                                e.printStackTrace();
                            }
                        }
                        int currentPosition = position;
                        ArrayList<Integer> hierarchyItem = new ArrayList<Integer>();
                        ArrayList<Integer> hierarchyItemParent = new ArrayList<Integer>();
                        for (int i = 0; i < hierarchy.size(); i++) hierarchyItemParent.add(hierarchy.get(i)); // copy to hierarchyItemParent
                        hierarchyItem.addAll(hierarchyItemParent); // copy hierarchyItemParent to hierarchyItem

                        while (hierarchyItem.size() != hierarchyCatalogs.size() - 1) {
                            // The entry list of each level walked is read into a local list, so
                            // the visibleItems field keeps the current screen's entries.
                            List<EntryRecord> levelItems = dataStore.filterEntries(hierarchyItem);
                            for (int i = 0; i < levelItems.size(); i++) {
                                if (i != currentPosition) {
                                    // The levels walked hold topics on the path to a clicked
                                    // topic, so every sibling goes to topicArray.
                                    topicArray.put(toJson(levelItems.get(i)));
                                }
                            }
                            currentPosition = hierarchyItem.get(hierarchyItem.size() - 1);
                            hierarchyItem.remove(hierarchyItem.size() - 1);

                        }
                        adapter.setRowState(position, ItemState.STATE_GREY, true);
                    } else {
                        FCSettingsFragment.updateSelectAllIcon(selectMenuItem, true);
                        adapter.setRowState(position, ItemState.STATE_GREY, true);
                    }
                }

                // withoutIndex replaces the array objects, so the adapter is handed the current
                // ones after every click.
                adapter.setCatalogStatuses(topicArray);
                adapter.setWordStatuses(wordArray);
            }
        });
    }

    /**
     * The state is true when the level is neither complete nor covered by a stored ancestor topic.
     * The click handler uses the same convention when it passes true after clearing an item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);

        selectMenuItem = menu.findItem(R.id.select_deselect_items);
        boolean state = !allVisibleSelected(wordArray, topicArray, hierarchy, true) && !allVisibleSelected(wordArray, topicArray, hierarchy, false) && !hasPrefixMatch(topicArray, hierarchy);

        FCSettingsFragment.updateSelectAllIcon(selectMenuItem, state);

        return super.onCreateOptionsMenu(menu);

    }

    /**
     * Back is routed to navigateUp, so the parent level is rebuilt from a shortened path with the
     * same animation as the up button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigateUp();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                navigateUp();
                break;
            case R.id.action_help:
                // The help text resource is HTML, and Html.fromHtml(...).toString() turns it into
                // plain text for the dialog.
                DialogFactory.showDialog(this, getString(R.string.flashcard_dialog_what_to_do), Html.fromHtml(getString(R.string.description_topics_and_words)).toString(), DialogTag.GAMES_SETTINGS_HELP);
                break;
            case R.id.select_deselect_items:
                ArrayList<Integer> copyHierarchy = new ArrayList<Integer>();
                copyHierarchy.addAll(hierarchy);
                ArrayList<EntryRecord> entries = new ArrayList();
                entries.addAll(dataStore.filterEntries(hierarchy));

                // If the level is complete or covered, this action clears it; otherwise it selects
                // the whole level.
                if (allVisibleSelected(wordArray, topicArray, copyHierarchy, true) || allVisibleSelected(wordArray, topicArray, copyHierarchy, false) || hasPrefixMatch(topicArray, hierarchy)) {
                    FCSettingsFragment.updateSelectAllIcon(item, true);
                    String deepTree = GameDataLoader.toKey(hierarchy);
                    // Clears the current level's topic and everything stored beneath it, and then
                    // each row's subtree.
                    pruneDeeper(hierarchy);

                    for (int i = 0; i < visibleItems.size(); i++) {
                        removeChildren(i);
                    }

                    int curLevel = 0;
                    // Splits each stored ancestor topic: the topic is removed, and every sibling
                    // along the path back down is stored except the branch that leads to this
                    // level. Unlike the click case, the walk starts one level up, so the current
                    // level's own entry is left out. Example: stored [1] and screen [1,4]; [1]
                    // goes, and [1,j] for j≠4 are added.
                    for (int i = topicArray.length() - 1; i > -1; i--) {
                        try {
                            if (deepTree.startsWith(GameDataLoader.toKey(topicArray.getJSONObject(i).getJSONArray("ierarhy")))) {
                                JSONArray ierarhy = topicArray.getJSONObject(i).getJSONArray("ierarhy");
                                ArrayList<Integer> topicListItems = new ArrayList<Integer>();

                                for (int i2 = 0; i2 < ierarhy.length(); i2++)
                                    topicListItems.add((Integer) ierarhy.get(i2));

                                topicArray = withoutIndex(topicArray, i);
                                ArrayList<Integer> hierarchyItem = new ArrayList<Integer>();
                                ArrayList<Integer> longHierarchyList = new ArrayList<Integer>();

                                for (int i2 = 0; i2 < hierarchy.size(); i2++)
                                    longHierarchyList.add(hierarchy.get(i2));

                                hierarchyItem.addAll(longHierarchyList);
                                curLevel = hierarchyItem.get(hierarchyItem.size() - 1);
                                hierarchyItem.remove(hierarchyItem.size() - 1);

                                while (hierarchyItem.size() != topicListItems.size() - 1) {
                                    ArrayList<EntryRecord> topicList = new ArrayList();
                                    topicList.addAll(dataStore.filterEntries(hierarchyItem));
                                    for (int i2 = 0; i2 < topicList.size(); i2++) {
                                        if (i2 != curLevel) {
                                            if (topicList.get(0).isWord()) {
                                                wordArray.put(toJson(topicList.get(i2)));
                                            } else {
                                                topicArray.put(toJson(topicList.get(i2)));
                                            }
                                        }
                                    }
                                    curLevel = hierarchyItem.get(hierarchyItem.size() - 1);
                                    hierarchyItem.remove(hierarchyItem.size() - 1);
                                }
                            }
                        } catch (JSONException e) {
                            // A JSON parsing error occurred
                            e.printStackTrace();
                        }
                    }

                    // Greys the attached row views, skipping locked entries in demo mode. entries
                    // is the level list read before the changes.
                    for (int i = 0; i < categoriesList.getChildCount(); i++) {
                        if (!(productState == false && entries.get(i).isLocked())) {
                            adapter.setRowState(i, ItemState.STATE_GREY, true);
                        }

                    }
                } else {
                    FCSettingsFragment.updateSelectAllIcon(item, false);
                    pruneDeeper(hierarchy);

                    for (int i = 0; i < visibleItems.size(); i++)
                        removeChildren(i);

                    // Below the root, selecting the whole level means storing this level's topic
                    // and then collapsing upward while each parent level becomes complete.
                    if (!hierarchy.isEmpty()) {

                        ArrayList<Integer> selectAllToParentHierarchy = new ArrayList<Integer>();
                        selectAllToParentHierarchy.addAll(hierarchy);

                        int levelKey = selectAllToParentHierarchy.get(selectAllToParentHierarchy.size() - 1);
                        selectAllToParentHierarchy.remove(selectAllToParentHierarchy.size() - 1);
                        entries = new ArrayList();
                        entries.addAll(dataStore.filterEntries(selectAllToParentHierarchy));
                        topicArray.put(toJson(entries.get(levelKey)));  //new added topic

                        // Each pass prunes the completed level, stores its parent topic and moves
                        // one level up.
                        while (allVisibleSelected(wordArray, topicArray, selectAllToParentHierarchy, true) || allVisibleSelected(wordArray, topicArray, selectAllToParentHierarchy, false) && selectAllToParentHierarchy.size() != 0) {
                            pruneDeeper(selectAllToParentHierarchy);

                            ArrayList<Integer> selectAllToParentHierarchy1 = new ArrayList<Integer>();

                            for (int i2 = 0; i2 < selectAllToParentHierarchy.size() - 1; i2++)
                                selectAllToParentHierarchy1.add(selectAllToParentHierarchy.get(i2));

                            int levelKey1 = selectAllToParentHierarchy.get(selectAllToParentHierarchy.size() - 1);

                            ArrayList<EntryRecord> entries1 = new ArrayList();
                            entries1.addAll(dataStore.filterEntries(selectAllToParentHierarchy1));

                            topicArray.put(toJson((entries1.get(levelKey1))));
                            selectAllToParentHierarchy.remove(selectAllToParentHierarchy.size() - 1);
                        }

                        int childCount = categoriesList.getChildCount();
                        for (int f = 0; f < childCount; f++) {
                            adapter.setRowState(f, ItemState.STATE_GREEN, true);
                        }


                    } else {
                        // At the root there is no parent topic, so each entry is stored on its
                        // own, skipping locked ones in demo mode.
                        for (int i = 0; i < visibleItems.size(); i++) {
                            EntryRecord nextEntriesList = visibleItems.get(i);
                            if (productState == true || nextEntriesList.isLocked() == false) {

                                topicArray.put(toJson(nextEntriesList));
                                adapter.setRowState(i, ItemState.STATE_GREEN, true);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                adapter.setCatalogStatuses(topicArray);
                adapter.setWordStatuses(wordArray);

                break;
        }

        // Returns true for every item id, including ids not handled above.
        return true;
    }

    /**
     * The selection is written to its files on every pause. Android pauses this activity before
     * the next level is created, so that level reads the saved arrays through loadArrays.
     */
    @Override
    protected void onPause() {
        super.onPause();

        FileUtils.writeTextFile("" + topicArray.toString(), this.topicsKey);
        FileUtils.writeTextFile("" + wordArray.toString(), this.wordsKey);
    }

    /**
     * Opens the entry store and rebuilds visibleItems for this path. The click handler and the
     * menu index visibleItems by row position.
     */
    @Override
    protected void onStart() {
        super.onStart();

        dataStore = EngineLoader.open(fromLang, toLang);
        visibleItems = new ArrayList<>();
        visibleItems.addAll(dataStore.filterEntries(hierarchy));
    }

    /**
     * Closes the store opened in onStart, so nothing that uses dataStore may run from here until
     * the next onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (dataStore != null) {
            dataStore.close();
        }
    }
}

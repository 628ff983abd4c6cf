/*
 * Supplies the list rows for one level of a word catalog. The constructor loads the entries under
 * hierarchyPath once, and getView turns each entry into either a word row or a sub-catalog row.
 * Row colour comes from two JSON status arrays: word statuses are matched by globalindex and word,
 * catalog statuses by globalindex and name, and a stored catalog path that covers the current
 * level turns every row green. Sub-catalog rows with progress somewhere below them turn yellow.
 * Built rows are kept by position so setRowState can restyle them later. Tapping a sub-catalog
 * button appends its position to the same hierarchyPath list the caller passed in, then restarts
 * the settings activity one level deeper.
 */
package com.torvibex.container.pons_games.game_settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.DialogFactory;
import com.torvibex.container.engine.EngineLoader;
import com.torvibex.container.engine.EntryRecord;
import com.torvibex.container.engine.WordEntry;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CatalogAdapter extends BaseAdapter {
    private Context context;
    private List<EntryRecord> items;
    /**
     * When true, lock flags on entries are ignored: no row is greyed or disabled for being locked,
     * and tapping shows no demo dialog.
     */
    private boolean allUnlocked;
    /**
     * Index path of the level shown, held by reference, so the add in SubcatalogClickListener also
     * changes the caller's list.
     */
    private ArrayList<Integer> hierarchyPath;
    private LayoutInflater inflater;
    /**
     * Rows indexed by position, with null wherever no row has been built yet; filled only through
     * putRow.
     */
    private ArrayList<View> rows;
    private String fromLang, toLang;
    private JSONArray wordStatuses;
    private JSONArray catalogStatuses;
    /**
     * Set to SlideLeft when moving into a sub-catalog; being static, it is shared by every adapter
     * instance.
     */
    public static SettingsGamesActivityGroups.TransitionType transition;

    private int sampleType;

    /**
     * True when a stored catalog path equals the target path or is a string prefix of it, so a
     * selected parent marks all of its children. GameDataLoader.toKey ends each step with a
     * separator, so "1." does not match "12.".
     */
    private boolean hasMatchingHierarchy(JSONArray catalogStatuses, List<Integer> hierarchy) {
        boolean result = false;
        String targetPath = GameDataLoader.toKey(hierarchy);
        for (int index = 0; index < catalogStatuses.length(); index++) {
            try {
                JSONArray statusHierarchy = catalogStatuses.getJSONObject(index).getJSONArray("ierarhy");
                String statusPath = GameDataLoader.toKey(statusHierarchy);
                if (targetPath.equals(statusPath) || targetPath.startsWith(statusPath)) {
                    result = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * True when any word or catalog status path begins with the path of the child at position,
     * that is, hierarchy plus position. For hierarchy [2] and position 3 the target is the key of
     * [2, 3], so a word status at [2, 3, 0] or a catalog status at [2, 3] both count. Unlike
     * hasMatchingHierarchy, both arrays are scanned to the end even after a match, and entries
     * that throw JSONException are skipped.
     */
    private boolean hasSubtreeProgress(JSONArray wordStatuses, JSONArray catalogStatuses, int position, ArrayList<Integer> hierarchy) {
        boolean result = false;
        // Works on a copy, so appending position leaves the shared hierarchy list unchanged.
        ArrayList<Integer> nodePath = new ArrayList<>();
        for (int i = 0; i < hierarchy.size(); i++) {
            nodePath.add(hierarchy.get(i));
        }
        nodePath.add(position);
        String catalogPath = GameDataLoader.toKey(nodePath);
        for (int index = 0; index < wordStatuses.length(); index++) {
            try {
                if (GameDataLoader.toKey(wordStatuses.getJSONObject(index).getJSONArray("ierarhy")).startsWith(catalogPath)) {
                    result = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int index = 0; index < catalogStatuses.length(); index++) {
            try {
                if (GameDataLoader.toKey(catalogStatuses.getJSONObject(index).getJSONArray("ierarhy")).startsWith(catalogPath))
                    result = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    public CatalogAdapter(Context context, ArrayList<Integer> hierarchyPath, JSONArray wordStatuses, JSONArray catalogStatuses, String fromLang, String toLang, boolean allUnlocked, int sampleType) {
        this.context = context;
        this.fromLang = fromLang;
        this.toLang = toLang;
        this.allUnlocked = allUnlocked;
        this.hierarchyPath = hierarchyPath;
        this.wordStatuses = wordStatuses;
        this.catalogStatuses = catalogStatuses;
        this.sampleType = sampleType;
        // The engine is closed right after the entries are read; when open returns null the list
        // stays empty and getCount reports zero rows.
        EngineLoader engine = EngineLoader.open(this.fromLang, this.toLang);
        if (engine != null) {
            this.items = engine.filterEntries(this.hierarchyPath);
            engine.close();
        } else {
            this.items = new ArrayList<>();
        }
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rows = new ArrayList<>();
    }

    /**
     * Rows are stored at their position as getView builds them; this returns null while none have
     * been built or while the row at that position has not been built.
     */
    private View getRow(int position) {
        if (rows == null || position >= rows.size()) {
            return null;
        }
        return rows.get(position);
    }

    /**
     * Pads the list with nulls up to position so set never goes out of range, because getView may
     * build rows in any order. For size 2 and position 5, nulls fill indexes 2 to 5 and then index
     * 5 takes the row.
     */
    private void putRow(int position, View row) {
        while (rows.size() <= position) {
            rows.add(null);
        }
        rows.set(position, row);
    }

    EntryRecord getEntry(int position) {
        return (EntryRecord) getItem(position);
    }

    /**
     * Recolours the status icon and background of an already built row; unbuilt rows are left
     * alone and STATE_LOCKED changes nothing. getView passes setUpdate false because
     * notifyDataSetChanged asks the list to rebuild its rows through getView, which would call
     * this method again.
     */
    void setRowState(int position, SettingsGamesActivityGroups.ItemState state, boolean setUpdate) {
        final View row = getRow(position);
        if (row != null) {
            final ImageView image = (ImageView) row.findViewById(R.id.settings_game_catalog_status);
            if (state == SettingsGamesActivityGroups.ItemState.STATE_GREY) {
                image.setImageResource(R.drawable.state_grey);
                row.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else if (state == SettingsGamesActivityGroups.ItemState.STATE_GREEN) {
                image.setImageResource(R.drawable.state_green);
                row.setBackgroundColor(Color.parseColor("#d9f3e0"));
            } else if (state == SettingsGamesActivityGroups.ItemState.STATE_YELLOW) {
                image.setImageResource(R.drawable.state_yellow);
                row.setBackgroundColor(Color.parseColor("#fffdf0"));
            } else if (state == SettingsGamesActivityGroups.ItemState.STATE_LOCKED) {
            }
            if (setUpdate)
                notifyDataSetChanged();
        }
    }

    /**
     * Later getView calls use the replaced arrays; rows already built keep their colour until they
     * are rebuilt or recoloured.
     */
    public void setWordStatuses(JSONArray wordStatuses) {
        this.wordStatuses = wordStatuses;
    }

    public void setCatalogStatuses(JSONArray catalogStatuses) {
        this.catalogStatuses = catalogStatuses;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id only identifies a row for the current items list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View row;
        EntryRecord item = getEntry(position);
        if (item.isWord()) {
            WordEntry word = (WordEntry) item;
            row = inflater.inflate(R.layout.settings_wordlist_item, parent, false);
            // A new row is inflated each call without reuse and stored at its index, so
            // setRowState uses the latest row built for that index.
            putRow(position, row);
            // Words with a non-empty note show it in parentheses after the title, as "title
            // (note)".
            if (!((WordEntry) item).getNote().equals("")) {
                ((TextView) row.findViewById(R.id.wordname)).setText(item.getTitle() + " (" + ((WordEntry) item).getNote()  + ")");
            } else {
                ((TextView) row.findViewById(R.id.wordname)).setText(item.getTitle());
            }
            // Joins the translations with " - ": ["a", "b", "c"] gives "a - b - c", a single
            // translation stands alone, and an empty list leaves the text empty.
            String translations = "";
            for (int translationCount = 0; translationCount < word.getTranslations().size(); translationCount++) {
                if (translationCount != word.getTranslations().size() - 1) {
                    translations = translations + word.getTranslations().get(translationCount) + " - ";
                } else
                    translations = translations + word.getTranslations().get(translationCount);
            }
            ((TextView) row.findViewById(R.id.textView9)).setText(translations);
            TextView type = ((TextView) row.findViewById(R.id.textView10));
            // The difficulty label and its colour depend only on whether the transcription
            // contains the character "1".
            if (word.getTranscription().contains("1")) {
                type.setText(LaunchApplication.getInstance().getResources().getString(R.string.word_difficulty_basic));
                type.setTextColor(Color.parseColor("#81d797"));
            } else {
                type.setText(LaunchApplication.getInstance().getResources().getString(R.string.word_difficulty_advanced));
                type.setTextColor(Color.parseColor("#6c8fa8"));
            }
            boolean isTrained = false;
            // A word counts as trained when a status entry has the same globalindex, stored as a
            // string and parsed here, and the same word text; the first match ends the scan.
            for (int i = 0; i < wordStatuses.length(); i++) {
                try {
                    int id = word.getGlobalIndex();
                    int val = Integer.parseInt(wordStatuses.getJSONObject(i).getString("globalindex"));
                    if (id == val && word.getTitle().equals(wordStatuses.getJSONObject(i).getString("word"))) {
                        isTrained = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Green when the word has its own status or when a stored catalog path covers the
            // current level. The second check ignores position, so it gives the same answer for
            // every row on this level.
            if (!isTrained && !hasMatchingHierarchy(catalogStatuses, hierarchyPath)) {
                setRowState(position, SettingsGamesActivityGroups.ItemState.STATE_GREY, false);
            } else {
                setRowState(position, SettingsGamesActivityGroups.ItemState.STATE_GREEN, false);
            }
        } else {
            row = inflater.inflate(R.layout.settings_catalog_row, parent, false);
            putRow(position, row);
            ((TextView) row.findViewById(R.id.settings_game_catalog_name)).setText(item.getTitle());
            boolean isTrained = false;
            // Catalog rows match on globalindex and the "name" field instead of "word".
            for (int i = 0; i < catalogStatuses.length(); i++) {
                try {
                    int id = item.getGlobalIndex();
                    int val = Integer.parseInt(catalogStatuses.getJSONObject(i).getString("globalindex"));
                    if (id == val && item.getTitle().equals(catalogStatuses.getJSONObject(i).getString("name"))) {
                        isTrained = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Neither selected itself nor covered by a selected ancestor: the row is yellow when
            // something beneath this catalog has a status, grey otherwise.
            if (!isTrained && !hasMatchingHierarchy(catalogStatuses, hierarchyPath)) {
                if (hasSubtreeProgress(wordStatuses, catalogStatuses, position, hierarchyPath)) {
                    setRowState(position, SettingsGamesActivityGroups.ItemState.STATE_YELLOW, false);
                } else {
                    setRowState(position, SettingsGamesActivityGroups.ItemState.STATE_GREY, false);
                }
            } else {
                setRowState(position, SettingsGamesActivityGroups.ItemState.STATE_GREEN, false);
            }

            (row.findViewById(R.id.settings_go_to_subcatalog)).setOnClickListener(new SubcatalogClickListener(position, row));
        }

        // Applied after the status colour, so a locked entry ends up grey whatever its progress;
        // only catalog rows get the lock icon, on their sub-catalog button.
        if (!allUnlocked && item.isLocked()) {
            setRowState(position, SettingsGamesActivityGroups.ItemState.STATE_GREY, false);
            row.setEnabled(false);
            if (!item.isWord()) {
                (row.findViewById(R.id.settings_go_to_subcatalog)).setBackgroundResource(R.drawable.icon_lock);
            }
            row.setContentDescription("locked");
        } else {
            row.setContentDescription("unlocked");
        }
        return row;
    }

    /**
     * Handles the arrow button of a catalog row; position is the row index that getView bound it
     * to.
     */
    private class SubcatalogClickListener implements View.OnClickListener {
        int position;
        View row;

        SubcatalogClickListener(int position, View row) {
            this.position = position;
            this.row = row;
        }

        @Override
        public void onClick(View v) {
            // Re-reads the entries from the engine for the current hierarchyPath instead of using
            // items.
            EngineLoader engine = EngineLoader.open(fromLang, toLang);
            ArrayList<EntryRecord> records = new ArrayList<>();
            records.addAll(engine.filterEntries(hierarchyPath));
            if (!allUnlocked && records.get(position).isLocked()) {
                Dialog dialog = new DialogFactory.IsDemoDialog((ActionBarActivity)context);
                dialog.setCancelable(true);
                dialog.show();
            } else {
                // The first entry decides whether this level holds catalogs; on a level of words
                // the tap does nothing.
                if (!records.get(0).isWord()) {
                    // Mutates the shared path list, so from here on this adapter's own path also
                    // points one level deeper; createIntent receives the extended path.
                    hierarchyPath.add(position);
                    Intent intent = SettingsGamesActivityGroups.createIntent(context, hierarchyPath, fromLang, toLang, allUnlocked, sampleType);
                    intent.putExtra("nameheader", records.get(position).getTitle());
                    ((Activity) context).finish();
                    context.startActivity(intent);
                    transition = SettingsGamesActivityGroups.TransitionType.SlideLeft;
                    ((Activity) context).overridePendingTransition(R.anim.settings_slide_left_in, R.anim.settings_slide_left_out);
                }
            }

        }
    }

}

/*
 * Lists the flashcard boxes from the session's default FlashcardStore, sorted by score or by
 * headword according to a radio group. The user can toggle each box on or off, select or clear
 * all, and delete boxes. onCreate fetches the store and registers a receiver that reloads it on
 * the invalidate broadcast; onCreateView builds the list and requires the host activity to
 * implement both listener interfaces. On Honeycomb and later, deletion runs through a multi-choice
 * action mode whose callback switches the adapter and sort buttons into selection mode; older
 * versions use a floating context menu. The store is saved on pause and after each deletion.
 */
package com.torvibex.container.flashcard.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.ThemeHelper;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.flashcard.FlashcardFiles;
import com.torvibex.container.flashcard.FlashcardStore;
import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.flashcard.ui.adapter.CardSettingsAdapter;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/*
 * Flashcard settings fragment
 */
public class FCSettingsFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
    private View rootView;
    private ListView listView;
    private RadioGroup sortGroup;
    /**
     * One object serves both the list's own row clicks, which toggle a box, and the adapter's
     * per-item callback, which opens a card.
     */
    private ItemClickListener itemClickListener = new ItemClickListener();
    private OnCardSelectedListener activityListener;
    private CardSettingsAdapter adapter;
    /**
     * The sorted copy bound to the adapter; list and adapter positions index into it, so it is
     * replaced whenever the adapter's items are.
     */
    private List<CardBox> cards;
    private ViewOptions options;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so a non-null value means the
     * contextual mode is open.
     */
    private ActionMode actionMode;
    private OnSettingsChangeListener host;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver boxReceiver;

    /**
     * NORMAL is the plain list; the contextual value is used while the multi-select action mode is
     * active.
     */
    public enum SelectionMode {
        NORMAL,
        ACTIONB_CONTEXTUAL_SELECTION
    }

    /**
     * Assigned in onCreate and replaced by the receiver on invalidation, so methods read this
     * field at call time rather than keeping their own copy.
     */
    private FlashcardStore flashcardStore;

    /**
     * Swaps the item's icon and title between two states chosen by isSelectAll; callers pass true
     * when not every box or row is selected. A null item, as before the options menu exists, is
     * ignored.
     */
    public static void updateSelectAllIcon(MenuItem selectAllItem, boolean isSelectAll) {
        if(selectAllItem != null) {
            selectAllItem.setIcon(ResourceUtils.getValueResourceId(LaunchApplication.getInstance(),
                    isSelectAll ? R.drawable.ic_action_reset_all : R.drawable.ic_action_select_all));
            selectAllItem.setTitle(isSelectAll ? R.string.flashcard_ab_select_all : R.string.flashcard_ab_clear_selection);
        }
    }

    /**
     * Brand-supplied ordering, used when the score radio button is checked.
     */
    private Comparator<? super CardBox> scoreComparator = BrandSpecs.getInstance().getCardComparator();
    /**
     * Orders boxes by headword using the store dictionary's compare; it reads flashcardStore at
     * compare time, so it follows a store swapped by the receiver.
     */
    private Comparator<? super CardBox> alphaComparator = new Comparator<CardBox>() {
        public int compareCards(CardBox card1, CardBox card2){
            return flashcardStore.getDictionary().compare(card1.getHeadword(), card2.getHeadword());
        }

        @Override
        public int compare(CardBox card1, CardBox card2) {
            return compareCards(card1, card2);
        }
    };

    private MenuItem selectAllItem;

    /**
     * Implemented by the host activity; receives the box whose item callback fired in the adapter.
     */
    public interface OnCardSelectedListener {
        void onCardSelected(CardBox card);
    }

    /**
     * onCardsEmpty fires when a rebuild leaves no boxes; onCardSelected reports each call of
     * setSelectionMode.
     */
    public interface OnSettingsChangeListener {
        void onCardsEmpty();

        void onCardSelected(SelectionMode selectionMode);
    }

    /**
     * Builds a fresh adapter over the given list instead of swapping items, used on first build
     * and on each sort change.
     */
    private void bindAdapter(List<CardBox> sortedCards) {
        adapter = new CardSettingsAdapter(getActivity(), sortedCards);
        adapter.setListener(itemClickListener);
        listView.setAdapter(adapter);
    }

    protected class ItemClickListener implements AdapterView.OnItemClickListener, CardSettingsAdapter.ItemClickListener {
        /**
         * Forwards the box at index in cards, so index must be a position in the currently bound
         * list.
         */
        @Override
        public void onItemClick(Integer index, View view) {
            if(activityListener != null) {
                activityListener.onCardSelected(cards.get(index));
            }
        }

        /**
         * Toggles the box's enabled flag in memory, redraws only that row, then recomputes the
         * select-all state from the whole store. Example: 5 boxes with 4 enabled after the toggle
         * gives 5 != 4, so true.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CardBox card = cards.get(position);
            card.toggleEnabled();

            adapter.refreshItem(position, listView);
            updateSelectAllIcon(selectAllItem, flashcardStore.getCardBoxes().size() != flashcardStore.countEnabledBoxes());
        }

    }

    /**
     * Read from the fragment arguments; missing keys keep the defaults, with the options menu
     * shown and no initial box (-1).
     */
    public static class ViewOptions {
        boolean inflateActionBar = true;

        private long initialBoxId = -1;

        public ViewOptions() { }

        private ViewOptions(Bundle args){
            if(args != null) {
                if(args.containsKey("INFLATE_ACTION_BAR")) {
                    inflateActionBar = args.getBoolean("INFLATE_ACTION_BAR");
                }

                if(args.containsKey("INITIAL_FLASHCARD_BOX_ID")) {
                    initialBoxId = args.getLong("INITIAL_FLASHCARD_BOX_ID", -1);
                }
            }
        }
    }

    /**
     * Null args leave the fragment without arguments, and ViewOptions then keeps its defaults.
     */
    public static FCSettingsFragment newInstance(Bundle args){
        FCSettingsFragment f = new FCSettingsFragment();
        if(args != null) {
            f.setArguments(args);
        }
        return f;
    }

    /**
     * The body comes from a brand-chosen string resource whose %breakline% markers become
     * newlines.
     */
    public static void showInfoDialog(Fragment fragment){
        String title = fragment.getString(R.string.flashcard_dialog_what_to_do);
        String body = ResourceUtils.getString(BrandSpecs.getInstance().getFlashcardSettingsInfoResId())
                .replaceAll("%breakline%", "\n");

        DialogFactory.showDialog(fragment.getActivity(), title, body, DialogTag.FLASHCARD_SETTINGS_INFO_DIALOG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only acts once the options menu has created the select-all item.
        if(selectAllItem != null) {
            //refresh its icon
            updateSelectAllIcon(selectAllItem, flashcardStore.getCardBoxes().size() != flashcardStore.countEnabledBoxes());
        }
    }

    /**
     * Row toggles and select all only change the boxes in memory; this save writes them to the
     * store.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveFlashcards();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling the receiver makes a repeated call skip the unregister.
        if(boxReceiver != null){
            getActivity().unregisterReceiver(boxReceiver);
            boxReceiver = null;
        }
    }

    /**
     * Returns false at the first box whose refreshEnabled() is false, and true for an empty list.
     */
    private boolean allSelected(List<CardBox> items){
        for(CardBox card : items){
            if(!card.refreshEnabled()){
                return false;
            }
        }
        return true;
    }

    /**
     * Order matters: sortGroup must exist before sortedCards() reads its checked button, and both
     * host checks run before any callback can reach activityListener or host.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are re-read on every view creation.
        options = new ViewOptions(getArguments());

        if(options.inflateActionBar) {
            setHasOptionsMenu(true);
        }

        rootView = inflater.inflate(R.layout.mflashcard_settings_view, null);

        sortGroup = (RadioGroup) rootView.findViewById(R.id.radio_group_sort);
        sortGroup.setOnCheckedChangeListener(this);

        listView = (ListView) rootView.findViewById(R.id.list);

        // Both interfaces are mandatory; a host missing either fails with
        // IllegalArgumentException.
        String errMsgTemplate = "Parent activity of %s must implements %s";
        if (!(getActivity() instanceof OnCardSelectedListener)) {
            throw new IllegalArgumentException(String.format(errMsgTemplate, getClass().getCanonicalName(),
                    OnCardSelectedListener.class.getCanonicalName()));
        }

        activityListener = (OnCardSelectedListener) getActivity();
        if (!(getActivity() instanceof OnSettingsChangeListener)) {
            throw new IllegalArgumentException(String.format(errMsgTemplate, getClass().getCanonicalName(),
                    OnSettingsChangeListener.class.getCanonicalName()));
        }

        host = (OnSettingsChangeListener) getActivity();

        cards = sortedCards();
        bindAdapter(cards);

        // Honeycomb and later get modal multi-select with a contextual action bar. Older versions
        // use single choice plus a long-press context menu, built in onCreateContextMenu and
        // handled in onContextItemSelected.
        if (isHoneycombOrLater()) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(new SelectionActionCallback());
        } else {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            registerForContextMenu(listView);
        }

        listView.setOnItemClickListener(itemClickListener);
        // The row count is exposed as the list's content description.
        listView.setContentDescription(String.valueOf(adapter.getCount()));
        adapter.setListener(itemClickListener);

        applyTheme();
        return rootView;
    }

    private static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Runs before onCreateView, so the store is ready when the list is first sorted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flashcardStore = LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards();

        // On each INVALIDATE_ACTION broadcast, fetches the store again from the session and
        // rebuilds the list through refreshCards.
        boxReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FCSettingsFragment.this.flashcardStore = LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards();
                FCSettingsFragment.this.refreshCards();
            }
        };

        getActivity().registerReceiver(boxReceiver, new IntentFilter(FlashcardFiles.INVALIDATE_ACTION));
    }

    /**
     * Does nothing when the brand has no theme helper; otherwise applies cached backgrounds to the
     * root and the list, here and again in onStart.
     */
    private void applyTheme() {
        ThemeHelper themeHelper = BrandSpecs.getInstance().getThemeHelper();
        if (themeHelper == null) {
            return;
        }

        themeHelper
            .applyCachedBackground(true, rootView)
            .applyCachedBackground(true, listView);
    }

    /**
     * Adds nothing while the navigation drawer is not idle or when the action bar option is off;
     * selectAllItem then stays null and later icon updates skip it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(!MainNavDrawerActivity.isDrawerIdle(getActivity())) {
            return;
        }

        if(options.inflateActionBar) {
            inflater.inflate(BrandSpecs.getInstance().getFlashcardMenuId(getActivity()), menu);
            selectAllItem = menu.findItem(R.id.select_all);

            updateSelectAllIcon(selectAllItem, flashcardStore.getCardBoxes().size() != flashcardStore.countEnabledBoxes());
        }
    }

    /**
     * Sort buttons are enabled only in NORMAL mode, so the order cannot change during
     * multi-select; the host hears every call, including repeats from onPrepareActionMode.
     */
    public void setSelectionMode(SelectionMode selectionMode){
        this.selectionMode = selectionMode;

        for(int i = 0; i < sortGroup.getChildCount(); ++i){
            sortGroup.getChildAt(i).setEnabled(selectionMode.equals(SelectionMode.NORMAL));
        }

        host.onCardSelected(this.selectionMode);
    }

    /**
     * Select all enables every box when at least one is disabled, otherwise it disables all.
     * Example: 3 of 5 enabled gives selectAll true, all five enabled, and the icon set with false.
     * Returns true for any item, handled or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.select_all) {
            Set<CardBox> boxes = flashcardStore.getCardBoxes();

            //if not all of them are enabled -> select all
            boolean selectAll = flashcardStore.countEnabledBoxes() != boxes.size();

            for (CardBox card : boxes) {
                card.setEnabled(selectAll);
            }

            //invert after operation
            updateSelectAllIcon(item, !selectAll);
            adapter.notifyDataSetChanged();
        }
        else if(item.getItemId() == android.support.v7.appcompat.R.id.info){
            showInfoDialog(this);
        }

        return true;
    }

    /**
     * Finishing the mode triggers onDestroyActionMode, which clears actionMode and restores NORMAL
     * mode; it is a no-op when no mode is open.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Same effect as finishActionMode.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void closeActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }


    /**
     * Drives the modal multi-select: onCreateActionMode and onPrepareActionMode switch the adapter
     * to selection display, and onDestroyActionMode switches it back.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class SelectionActionCallback implements AbsListView.MultiChoiceModeListener{
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public boolean onActionItemClicked(final ActionMode mode,
                                           MenuItem item) {
            switch (item.getItemId()) {
                // Deletion waits for the brand's confirm dialog; the runnable deletes the checked
                // boxes, ends the mode, then recomputes the select-all item from the adapter's
                // rebuilt items.
                case R.id.delete:
                    final Runnable changePreferencesCallback = new Runnable(){
                        @Override
                        public void run() {
                            deleteSelected();
                            mode.finish();

                            final CardSettingsAdapter adapter = (CardSettingsAdapter) listView.getAdapter();
                            updateSelectAllIcon(selectAllItem, !allSelected(adapter.getItems()));
                        }
                    };

                    BrandSpecs.getInstance().showConfirmDialog((ActionBarActivity) getActivity(), getString(R.string.flashcard_details_remove), changePreferencesCallback);
                    break;

                case R.id.select_all:
                    // When every row is already checked, this ends the mode; otherwise it checks
                    // the remaining rows, and each check reaches onItemCheckedStateChanged, which
                    // updates the title.
                    if (listView.getCount() == listView.getCheckedItemCount()) {
                        mode.finish();
                        break;
                    }

                    for (int i=0; i < listView.getCount(); ++i) {
                        if (!listView.isItemChecked(i)) {
                            listView.setItemChecked(i, true);
                        }
                    }
                    break;
            }

            return true;
        }

        /**
         * Kept from onCreateActionMode so check changes can update its select-all item; null until
         * then.
         */
        private Menu menu;

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public boolean onCreateActionMode(ActionMode mode,
                                          Menu menu) {
            // Stored so finishActionMode and closeActionMode can end this mode.
            actionMode = mode;
            this.menu = menu;

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.flashcard_settings_contextual_action_bar, menu);

            // The title shows the delete label and the checked count, e.g. two checked rows give
            // the label followed by ": 2".
            int count = listView.getCheckedItemCount();
            updateTitle(mode, count);

            adapter.setDisplayMode(SelectionMode.ACTIONB_CONTEXTUAL_SELECTION);
            updateSelectAllIcon(menu.findItem(R.id.select_all), listView.getCount() != count);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            FCSettingsFragment.this.actionMode = null;
            adapter.setDisplayMode(SelectionMode.NORMAL);
            FCSettingsFragment.this.setSelectionMode(SelectionMode.NORMAL);
            adapter.notifyDataSetChanged();
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            final int count = listView.getCheckedItemCount();
            updateTitle(mode, count);
            if(menu != null) {
                updateSelectAllIcon(menu.findItem(R.id.select_all), listView.getCount() != count);
            }

        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode,
                                           Menu menu) {
            adapter.setDisplayMode(SelectionMode.ACTIONB_CONTEXTUAL_SELECTION);
            FCSettingsFragment.this.setSelectionMode(SelectionMode.ACTIONB_CONTEXTUAL_SELECTION);
            adapter.notifyDataSetChanged();
            return true;
        }

        /**
         * Maps the list's checked row ids to box ids through the adapter, removes and saves them,
         * then rebuilds the sorted list; refreshCards tells the host when nothing is left.
         */
        private void deleteSelected() {
            FlashcardStore flashcardStore = FCSettingsFragment.this.flashcardStore;
            flashcardStore.removeByIds(adapter.getItemIds(listView.getCheckedItemIds()));
            flashcardStore.save();
            refreshCards();
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void updateTitle(final ActionMode mode, final int count) {
            mode.setTitle(getString(R.string.flashcard_ab_delete)+": "+
                    String.valueOf(count));
        }
    }

    /**
     * Last mode passed to setSelectionMode; null until the first call.
     */
    private SelectionMode selectionMode;

    /**
     * Pre-Honeycomb delete path: removes the single long-pressed box by its adapter position,
     * saves, and rebuilds the list the way refreshCards does. Other items go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.delete) {
            AdapterView.AdapterContextMenuInfo  info =
                    (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

            CardBox card = adapter.getCardBox(info.position);
            flashcardStore.removeById(card.getCardBoxId());
            flashcardStore.save();

            cards = sortedCards();
            adapter.setItems(cards);
            if (cards.isEmpty()) {
                host.onCardsEmpty();
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Copies the store's set into a new list, so sorting never reorders the store. The score order
     * is used only when that button is checked; any other or no checked button gives headword
     * order.
     */
    private List<CardBox> sortedCards() {
        List<CardBox> list = new ArrayList<CardBox>(flashcardStore.getCardBoxes());
        if (sortGroup.getCheckedRadioButtonId() == R.id.rb_score_sort) {
            Collections.sort(list, scoreComparator);
        } else {
            Collections.sort(list, alphaComparator);
        }
        return list;
    }

    public void saveFlashcards() {
        flashcardStore.save();
    }

    /**
     * Keeps the current adapter and only swaps its items.
     */
    public void refreshCards(){
        cards = sortedCards();
        adapter.setItems(cards);
        if (cards.isEmpty()) {
            host.onCardsEmpty();
        }
    }

    /**
     * Rebuilds only when the store's box count differs from the row count, e.g. 6 boxes against 5
     * rows; a box changed without a count change is not picked up here.
     */
    @Override
    public void onStart() {
        super.onStart();
        applyTheme();

        if (flashcardStore.getCardBoxes().size() != adapter.getCount()) {
            refreshCards();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        cards = sortedCards();
        finishActionMode();
        bindAdapter(cards);
    }

    /**
     * Floating menu for the pre-Honeycomb path; its delete item is handled in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.flashcard_settings_contextual_float, menu);
    }

}

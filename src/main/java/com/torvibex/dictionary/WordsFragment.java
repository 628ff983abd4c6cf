/*
 * Runs the word-list screen of a dictionary: it wraps the inflated list view in a SelectionHost,
 * runs initialize() on the first resume that succeeds, and on later resumes re-applies the adapter
 * while keeping the list's scroll and selection state. Settings changes only set a flag, and the
 * adapter is redrawn on the next resume through processPendingActions(). When the activity has a
 * translation pane, the fragment registers as the engine controller's translation listener,
 * mirrors the pane's selection into the list and opens items that are not loaded in the pane.
 * Subclasses supply the layout, key handling, opening of words and the preparation for a pending
 * open-path request.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.component.http_downloader.DownloadListener;
import com.torvibex.component.http_downloader.DownloadStatus;
import com.torvibex.component.http_downloader.DownloadTask;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.DialogFactory;
import com.torvibex.container.PurchaseManager;
import com.torvibex.container.RestoreManager;
import com.torvibex.container.SettingsActivity;
import com.torvibex.container.SettingsFontActivity;
import com.torvibex.container.SubscriptionManager;
import com.torvibex.container.ThemeHelper;
import com.evrivo.branding.BrandSpecs;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.FeatureFlag;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.security.trial.TrialManager;
import com.evrivo.analytics.AppIndexing;
import com.evrivo.core.CoreController;
import com.evrivo.core.ResultListener;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.adapter.SelectionHost;
import com.evrivo.translation.ArticleHtmlBuilder;

import java.util.Calendar;

/**
 * Abstract base that takes download events, entry click results and translation callbacks for one
 * word list.
 */
public abstract class WordsFragment extends Fragment implements DownloadListener, ResultListener,
        CoreController.TranslationListener {

    /**
     * Assigned in onAttach by casting the host, so the fragment only works inside a WordsActivity.
     */
    protected WordsActivity activity;
    /**
     * Assigned in onCreateView; methods that touch the list need the view to exist.
     */
    protected SelectionHost wordList;

    /**
     * Stays null until initialize() has registered it, which is why onDestroy checks it before
     * unregistering.
     */
    private ContentObserver settingsObserver;
    /**
     * Holds the result of initialize(); a false result leaves this false, so the next onResume
     * tries again.
     */
    private boolean initialized;
    /**
     * Created on the thread that builds the fragment; onResult posts its work here.
     */
    final Handler handler = new Handler();

    private AppIndexing analyticsTracker;

    /**
     * Set from the observer callback and cleared by refreshIfChanged(), so several setting changes
     * cause one redraw.
     */
    private boolean contentChanged;

    public static class WordEntry {
        public final WordItem item;
        public final String text;

        public WordEntry(WordItem item, String text) {
            this.item = item;
            this.text = text;
        }
    }

    /**
     * The flag is cleared before the visibility check, so a change seen while the list is hidden
     * or has no adapter does not lead to a redraw later.
     */
    private void refreshIfChanged() {
        if (contentChanged) {
            contentChanged = false;
            if (wordList.getView().getVisibility() == View.VISIBLE && getWordAdapter() != null) {
                getWordAdapter().notifyDataSetChanged();
            }
        }
    }

    private void registerSettingsObserver() {
        // The callback only records the change; the redraw waits for the next resume rather than
        // running from the observer.
        settingsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                contentChanged = true;
            }
        };

        SettingsFontActivity.registerObserver(settingsObserver);
        // Appearance settings are observed only when there is no translation pane.
        if (activity.translationFragment == null) {
            SettingsActivity.registerObserver(SettingsActivity.APPEARANCE_SETTINGS, settingsObserver);
        }

        // Registering here makes onEvent redraw the list when sound or picture downloads finish.
        BaseDownloadManager.getInstance().addDownloadListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!initialized) {
            initialized = initialize();
        } else {
            // re-apply the current adapter while keeping the list state
            Parcelable state = wordList.saveState();
            // Setting the same adapter again rebuilds the rows with current settings; the state
            // saved just before is restored after, because the reset loses the scroll position.
            wordList.setAdapter((DictionaryAdapter) wordList.getAdapter());
            wordList.restoreState(state);
        }

        processPendingActions();

        // The two dialogs never both show on one resume: the first gives the trial length in days,
        // read from the feature flag and parsed as an integer, the second gives the trial end
        // date.
        if (TrialManager.getInstance().consumeFirstLaunch()) {
            int term = Integer.parseInt(FeatureFlag.getTrialValue(LaunchApplication.getCurrentProduct()));
            DialogFactory.showCommonDialog(activity,
                    getString(R.string.trial_good_message_title),
                    activity.getString(R.string.trial_good_message_body,
                            getResources().getQuantityString(R.plurals.quantityOfDay, term, term)));
        } else if (TrialManager.getInstance().markFirstLaunch()) {
            Calendar endDate = TrialManager.getInstance().getTrialEndCalendar();

            Resources resources = activity.getResources();

            com.torvibex.container.dialogs.DialogFactory.showDialog(activity,
                    getString(R.string.trial_good_message_title),
                    getString(R.string.trial_is_get,
                            endDate.get(Calendar.DAY_OF_MONTH),
                            resources.getStringArray(R.array.month)[endDate.get(Calendar.MONTH)],
                            endDate.get(Calendar.YEAR))
            );
        }
    }

    @Override
    public void onDestroy() {
        if (settingsObserver != null) {
            SettingsActivity.unregisterObserver(settingsObserver);
        }
        BaseDownloadManager.getInstance().removeDownloadListener(this);

        // The listener is cleared only while it is still this fragment, so a fragment that took
        // over the listener keeps it.
        if (activity != null && activity.engineController != null && activity.engineController.getListener() == this) {
            activity.engineController.setListener(null);
        }
        super.onDestroy();
        if (BrandSpecs.getInstance().isPromoEnabled()) {
            SubscriptionManager.getInstance().cancelTask();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        wordList = SelectionHost.wrap(rootView.findViewById(R.id.list));
        return rootView;
    }

    protected WordItem loadWordItem(int position, boolean makeExpanded, boolean saveState, boolean
            updateUI) {
        return loadWordItem(position, makeExpanded, saveState, updateUI, null);
    }

    /**
     * Selects the list item at the given position.
     *
     * @param position      list position
     * @param makeExpanded  select and expand the list item
     * @param saveState     mark the list item as loaded
     * @param updateUI      refresh the item afterwards
     * @param wordTransform transform to apply to the item (optional)
     * @return WordItem at the position
     */
    protected WordItem loadWordItem(int position, boolean makeExpanded, boolean saveState, boolean
            updateUI, WordItem.WordItemTransform wordTransform) {

        // A null item skips the transform and the check mark, but expansion and refresh below
        // still run; the base refreshWordItem ignores null.
        WordItem wordItem = (WordItem) wordList.getItemAt(position);
        if (wordItem != null) {
            if (wordTransform != null) {
                wordItem = wordTransform.transform(wordItem);
            }

            // Only items that are not loaded are marked checked when saveState is set.
            if (saveState && !wordItem.isLoaded()) {
                wordList.setItemChecked(position, true);
            }
        }

        // Selecting the position before setSelection makes the position show as the checked row.
        if (makeExpanded) {
            wordList.selectPosition(position);
            wordList.setSelection(position);
        }
        if (updateUI) {
            // The refresh receives the item after any transform.
            refreshWordItem(wordItem, makeExpanded);
        }
        return wordItem;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (WordsActivity) activity;
        // Created here so it already exists when onStart connects it.
        analyticsTracker = new AppIndexing(activity);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyBranding();
    }

    @Override
    public void onEvent(DownloadTask task, DownloadListener.DownloadEvent eventType) {
        // Only a successful STATE event for a sound or picture component does anything; other
        // downloads and event types are ignored.
        Component dicInfo = (Component) task.request.extras.get("base");
        if (eventType == DownloadListener.DownloadEvent.STATE
                && task.status == DownloadStatus.SUCCESSFULL
                && dicInfo.isType(Component.ComponentType.SOUND, Component.ComponentType.PICT)) {

            // Sounds and pictures are reloaded into the engine only once the task is final, but
            // the list is redrawn after every successful event.
            if (task.isFinal()) {
                activity.engineController.loadSounds();
                activity.engineController.loadPictures();
            }

            if (getWordAdapter() != null) {
                getWordAdapter().notifyDataSetChanged();
            }
        }
    }

    void onWordItemUpdated(WordItem item) {
    }

    /**
     * Opens the item in the translation pane, if there is one.
     *
     * @param wordItem item to open
     * @param animate  whether the item was expanded
     */
    protected void refreshWordItem(WordItem wordItem, boolean animate) {
        // Without a translation pane there is nowhere to show the item, and loaded items are never
        // opened from here.
        if (activity.translationFragment == null) {
            return;
        }

        if (wordItem != null && !wordItem.isLoaded()) {
            openWord(wordItem, false);
        }
    }

    @Override
    public void onResult(final ItemViewHolder result) {
        // Posting moves the click handling onto the handler's thread and after the current call
        // returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.engineController.onEntryClicked(result);
            }
        });
    }

    abstract protected boolean handleKeyDown(int keyCode, KeyEvent event);

    boolean handleActivityResult(ActionBarActivity activity, int requestCode, int resultCode, Intent
            data) {

        // The non-short-circuit |= lets both managers see every result; any true asks the caller
        // to refresh.
        boolean needRefresh = RestoreManager.getInstance().onActivityResult(requestCode, resultCode, data);
        needRefresh |= PurchaseManager.getInstance().onActivityResult(activity, requestCode, resultCode,
                data);
        // Only this exact request and result code pair re-runs initialize(), whose true return
        // also asks for a refresh.
        if (requestCode == 555
                && 42 == resultCode) {

            needRefresh |= initialize();
        }

        return needRefresh;
    }

    /**
     * Always returns true; subclasses decide whether the item may be opened.
     */
    @Override
    public boolean shouldOpen(WordItem wordItem, String path) {
        return true;
    }

    /**
     * prepare for a pending open-path request
     */
    protected abstract void onOpenPath();

    protected boolean initialize() {
        // setupAdapter() runs before the observer is registered; subclasses override initialize()
        // and call this version.
        setupAdapter();
        registerSettingsObserver();

        return true;
    }

    /**
     * configure the list mode of {@link #wordList} and the translation pane host
     */
    void setupAdapter() {
        wordList.setChoiceMode(getListMode());

        if (activity.translationFragment != null) {
            activity.translationFragment.setHost(new TranslationFragment.DefaultNavigationHost() {
                @Override
                public void onItemSelected(WordItem wordItem) {
                    // The pane's selection is mirrored into the list only while a
                    // DictionaryAdapter is installed.
                    if (wordList.getAdapter() instanceof DictionaryAdapter) {
                        wordList.updateSelection(wordItem);
                    }
                }

                @Override
                public void onItemOpened(WordItem wordItem) {
                    WordsFragment.this.onWordItemUpdated(wordItem);
                }
            });
        }
    }

    protected int getListMode() {
        // Tablets get choice mode 1, other devices 0.
        return DeviceUtils2.isTablet() ? 1 : 0;
    }

    protected DictionaryAdapter getWordAdapter() {
        // Returns null when no adapter is set; an adapter of another type makes the cast throw.
        return (DictionaryAdapter) wordList.getAdapter();
    }

    void returnToMain() {
        activity.updateTitle();
    }


    /**
     * get default layout for list
     *
     * @return chosen layout
     */
    protected abstract int getLayoutId();

    @Override
    public void onWordReady(WordItem wordItem) {

    }

    protected abstract void openWord(WordItem wordItem, boolean saveState);

    public boolean isWildcardQuery(String query) {
        // "ab?" and "a*" count as wildcard queries, "ab" does not; query must not be null.
        return query.contains("?") || query.contains("*");
    }

    void applyBranding() {
        ThemeHelper themeHolder = BrandSpecs.getInstance().getThemeHelper();
        // Brands without a theme helper keep the list's default background.
        if (themeHolder == null) return;
        themeHolder.applyCachedBackground(true, wordList.getView());
    }

    protected void applySearchText(CharSequence text) {
        setSearchText(text, false);
    }

    protected void setSearchText(CharSequence text, boolean setCaretToStart) {
    }

    void processPendingActions() {
        // The pending redraw runs before any open-path action so the list shows current settings.
        refreshIfChanged();

        if (NavDrawerController.PendingAction.isPending(NavDrawerController.PendingAction.OPEN_PATH)) {
            // onOpenPath() prepares the list before the pending pair is taken; its second element
            // is passed on as the link to open.
            onOpenPath();
            onTranslationResult((ArticleHtmlBuilder.ArticleLinks.ArticleLink) NavDrawerController.PendingAction.takePending().second);
        }

        // register as translation listener when a translation pane is present
        if (activity.translationFragment != null) {
            // Set again on every resume, so after another fragment took the listener this one gets
            // it back.
            activity.engineController.setListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        applyBranding();
        // The indexing client is connected here and disconnected in onStop(), so each start is paired
        // with one stop.
        analyticsTracker.connect();
        // The indexed action names the product's default item id and its text joined with spaces.
        analyticsTracker.startAction(AppIndexing.ActionType.VIEW_DICTIONARY,
                LaunchApplication.getCurrentProduct().getDefaultItem().getId(),
                LaunchApplication.getCurrentProduct().getText(" ", true));
    }

    @Override
    public void onStop() {
        super.onStop();
        analyticsTracker.disconnect();
    }
}

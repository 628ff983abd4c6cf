/*
 * Shows the flashcard menu: a brand-built list of buttons, an optional trainer banner and an
 * empty-state text, plus options to import, export and open the user guide. Presses go through an
 * updating guard to the host activity, which must implement ButtonListener, and then the host's
 * settings action mode is closed. An ExportManager created in onCreate handles file import and
 * export, receives forwarded activity results, and has its import cancelled on each stop. Whether
 * the list or the empty text shows depends on whether the session's default flashcards hold any
 * card boxes.
 */
package com.torvibex.container.flashcard.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.SettingsFragment;
import com.torvibex.container.ThemeHelper;
import com.torvibex.container.WebViewInfoActivity;
import com.torvibex.container.dialogs.CommonDialogCharSequence;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.flashcard.FlashCardImportExport;
import com.torvibex.container.ivs.IvsSettings;
import com.torvibex.container.transfer.ExportManager;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import shdd.android.components.activation.model.Credentials;

import java.util.ArrayList;

public class FCMainFragment extends android.support.v4.app.Fragment {
    private View rootView;
    private LinearLayout listView;
    private ButtonListener activityListener;
    /**
     * True only while a press is being forwarded, so a press that arrives during that handling is
     * dropped.
     */
    private boolean updating;
    /**
     * Built once in setupSettingsList; setSettingsEnabled and onConfigurationChanged walk it, so
     * they need the view to have been created.
     */
    private ArrayList<SettingsFragment.SettingItem> settingsItems;
    private ExportManager importExportHandler;
    /**
     * Null unless the brand has a vocabulary trainer; setContentVisible checks for that.
     */
    private View bannerView;
    private TextView deleteCompleteText;

    /**
     * Initialization items with buttons.
     */
    private void setupSettingsList() {
        // The wrapper listener routes presses through this fragment's guarded onButtonPressed
        // rather than straight to the activity.
        settingsItems = BrandSpecs.getInstance().buildFlashcardMenu(getContext(), listView, new ButtonListener() {
            @Override
            public void onButtonPressed(FlashCardMenuItem itemClicked) {
                FCMainFragment.this.onButtonPressed(itemClicked);
            }
        });
    }

    /**
     * Runs on view creation and again on each start, and only when the brand supplies a theme
     * helper.
     */
    private void applyViewLayout() {
        ThemeHelper th = BrandSpecs.getInstance().getThemeHelper();
        if (th != null) {
            th.applyCachedBackground(true, rootView).applyCachedBackground(true, listView);
        }
    }

    /**
     * Static because the activity also calls it from the sign-in dialog's neutral button; it opens
     * a bundled HTML asset with a localized title.
     */
    public static void openUserGuide(Activity activity) {
        activity.startActivity(new Intent(activity, WebViewInfoActivity.class).putExtra("assets_path",
                "info/de.vt_guide.html").putExtra("title", ResourceUtils.getStringByName("vokabeltrainer_user_guide")));
    }

    /**
     * Incomplete stored credentials show a sign-in dialog with cancel, more-info (neutral) and
     * login (positive) buttons; complete ones show an export confirmation. Both tags are handled
     * in FCMainActivity.onButtonPressed(DialogTag, ...).
     */
    private void showExportOrSignIn() {
        Credentials credentials = Credentials.load(new IvsSettings(getContext()));
        if (credentials.isIncomplete()) {
            new CommonDialogCharSequence().showWithType(getActivity(), new CommonDialogCharSequence.CharSequenceArgs().
                    setHtmlMessage(ResourceUtils.getStringByName("vokabeltrainer_signin_required"))
                    .setButtons(CommonDialogFragment.DialogButton.CANCEL, CommonDialogFragment.DialogButton.neutral(ResourceUtils.getStringByName("vokabeltrainer_more_info")), CommonDialogFragment.DialogButton.positive(getString(R.string.ivs_drawer_login))), DialogTag.TAG_FLASHCARDS_DIALOG_VOKABELTRAINER_SIGNIN, null);
        } else {
            DialogFactory.showOptionDialog(getActivity(), ResourceUtils.getStringByName("vokabeltrainer_export_confirmation"), DialogTag.TAG_FLASHCARDS_DIALOG_VOKABELTRAINER_EXPORT);
        }
    }

    @Override
    public void onDestroy() {
        importExportHandler = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        if (!(getActivity() instanceof ButtonListener)) {
            throw new IllegalArgumentException("Parent activity of " + getClass().getCanonicalName() + " must implements " + ButtonListener.class.getCanonicalName());
        }
        activityListener = (ButtonListener) getActivity();
        rootView = inflater.inflate(R.layout.mflashcard_main_view, null);
        deleteCompleteText = (TextView) rootView.findViewById(R.id.tv_on_all_cards_delete_complete);
        deleteCompleteText.setText(BrandSpecs.getInstance().getEmptyFlashcardsText(getActivity()));
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards import/export results; the handler exists from creation until it is nulled in
        // onDestroy().
        importExportHandler.onActivityResult(getActivity(), requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        importExportHandler = new ExportManager(new FlashCardImportExport());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().getCardBoxes().isEmpty()) {
            menu.setGroupVisible(R.id.export_group, false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (MainNavDrawerActivity.isDrawerIdle(getActivity())) {
            inflater.inflate(R.menu.export_import_flashcards, menu);
        } else {
            return;
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (LinearLayout) view.findViewById(R.id.list);
        setupSettingsList();
        if (BrandSpecs.getInstance().hasVocabularyTrainer()) {
            bannerView = view.findViewById(ResourceUtils.getIdResourceId("vokabeltrainer_banner"));
            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showExportOrSignIn();
                }
            });
        }
        if (LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().getCardBoxes().isEmpty()) {
            updateEmptyState();
        } else {
            setContentVisible(true);
        }
        applyViewLayout();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.vt_user_guide:
                openUserGuide(getActivity());
                break;
            case R.id.export_flashcards:
                importExportHandler.shareExportFile(getActivity());
                break;
            case R.id.import_flashcards:
                importExportHandler.startFileChooser(getActivity());
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public ExportManager getImportExportHandler() {
        return importExportHandler;
    }

    /**
     * Requires the host to be FCMainActivity for the cast below, a stricter rule than the
     * ButtonListener check in onCreateView.
     */
    public void onButtonPressed(FlashCardMenuItem itemClicked) {
        if (!updating) {
            updating = true;
            activityListener.onButtonPressed(itemClicked);
            ((FCMainActivity) getActivity()).refreshSettingsView();
            updating = false;
        }
    }

    /**
     * Called with false while the settings list is outside NORMAL mode, and with true when it
     * returns.
     */
    public void setSettingsEnabled(boolean enabled) {
        for (SettingsFragment.SettingItem item : settingsItems) {
            item.setItemEnabled(enabled);
        }
    }

    public void updateEmptyState() {
        // Skipped when detached or finishing, where getActivity() or its menu may no longer be usable.
        if (getActivity() != null && !getActivity().isFinishing()) {
            // The list shows only when the brand shows the flashcard menu; otherwise the empty
            // text replaces it, and the menu is rebuilt so the export group can hide.
            setContentVisible(BrandSpecs.getInstance().showsFlashcardsMenu());
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        applyViewLayout();
    }

    @Override
    public void onStop() {
        // Any import still running is cancelled each time the fragment stops.
        importExportHandler.cancelImport();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Each item refreshes itself for the new configuration; the views are not rebuilt.
        for (SettingsFragment.SettingItem item : settingsItems) {
            item.refresh();
        }
    }

    /**
     * The list becomes INVISIBLE so it keeps its space, while the banner becomes GONE and frees
     * its space.
     */
    public void setContentVisible(boolean visible) {
        if (visible) {
            deleteCompleteText.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
            if (bannerView != null) {
                bannerView.setVisibility(View.VISIBLE);
            }
        } else {
            deleteCompleteText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            if (bannerView != null) {
                bannerView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Implemented by the host activity, and also by the wrapper built in setupSettingsList.
     */
    public interface ButtonListener {
        void onButtonPressed(FlashCardMenuItem itemClicked);
    }

}

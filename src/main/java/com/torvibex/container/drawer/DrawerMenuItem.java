/*
 * Defines every entry a navigation drawer can show, each constant pairing a short tag and an
 * optional label with overrides that give its title, icon, row view and the action run when it is
 * tapped. Title and icon methods read their input from args; a few constants expect a Product2,
 * FilterKind or Boolean in args[0], and their select reads the same kind of object from the
 * DrawerItem tag. Most selections hand the constant itself to DrawerActions.navigate; others
 * change the catalog filter, show account or flashcard dialogs, start a purchase restore or call
 * back into the NavDrawerController. Row views come from getGroupView and getChildView, which
 * mostly reuse a recycled view only when its root id matches the layout they need. Shared state
 * lives in singletons such as BrandSpecs, FilterManager, LanguageManager and LaunchApplication.
 */
package com.torvibex.container.drawer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.LaunchTarget;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.BuildMode;
import com.torvibex.container.RestoreManager;
import com.torvibex.container.SettingsActivity;
import com.torvibex.container.account.AccountManager2;
import com.torvibex.container.catalog.FilterManager;
import com.torvibex.container.catalog.LanguageManager;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.flashcard.ui.FlashCardDialogs;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import shdd.android.components.news.cache.NewsCacheProvider;

/**
 * Constants that override nothing use the base methods at the end of the enum: title ".", no icon,
 * an empty select and the plain group and child layouts.
 */
public enum DrawerMenuItem {
    /**
     * With no overrides, this entry shows "." as its title, has no icon, and does nothing when
     * selected.
     */
    UNKNOWN("unk", "Unknown"),

    MY_DICTIONARIES("mdi", "My Dictionaries") {
        @Override
        public Integer getIcon(Object... args) {
            return R.drawable.drawer_my_dictionaries;
        }

        @Override
        public CharSequence getTitle(Object... args) {
            return BrandSpecs.getInstance().getMyDictionariesLabel();
        }

        @Override
        View getChildView(LayoutInflater inflater, View convertView,
                          ViewGroup parent, DrawerItem drawerItem) {
            // Reuses any non-null recycled view without checking its id, unlike the base and
            // product group views, and otherwise inflates the product row layout.
            return convertView == null ?
                    inflater.inflate(R.layout.mdrawer_list_item_product, parent, false) : convertView;
        }

    },
    /* Consumes a drawer item whose tag is a Product. */
    MY_DICTIONARIES_PRODUCT("mdp", "My Dictionaries Product") {
        @Override
        public Integer getIcon(Object... args) {
            // args[0] must be a Product2: another type throws ClassCastException, and an empty
            // args array throws ArrayIndexOutOfBoundsException.
            return ((Product2) args[0]).getIconResId();
        }

        @Override
        public CharSequence getTitle(Object... args) {
            Product2 dictionary = ((Product2) args[0]);
            // The title is whatever Product2.getText builds when given the HTML line break string
            // and true.
            return dictionary.getText("<br/>", true);
        }

        @Override
        void select(final NavDrawerController drawer, DrawerItem drawerItem) {
            if (BrandSpecs.getInstance().isSearchHintEnabled()) {
                // The DrawerItem tag is cast to Product2, so items of this kind must carry their
                // product as the tag.
                DrawerActions.navigate(drawer, drawer.activity, this, (Product2) drawerItem.getTag());
                return;
            }
            DrawerActions.navigate(drawer, drawer.activity, this, (Product2) drawerItem.getTag());
        }

        @Override
        View getGroupView(LayoutInflater inflater, View convertView, ViewGroup parent, DrawerItem drawerItem) {
            // A recycled view is reused only if its id is the product group layout's id; a view
            // from another layout, or none at all, leads to a fresh inflate.
            boolean needsInflate = convertView == null || convertView.getId () != R.id.mdrawer_list_item_group_product;
             return needsInflate ? inflater.inflate(R.layout.mdrawer_list_item_group_product, parent, false) : convertView;
        }

        @Override
        View getChildView(LayoutInflater inflater, View convertView,
                          ViewGroup parent, DrawerItem drawerItem) {
            // Delegates to MY_DICTIONARIES, so product children share its row layout and its reuse
            // of any non-null view.
            return MY_DICTIONARIES.getChildView(inflater,convertView,parent,drawerItem);
        }
    },

    MY_DICTIONARIES_MANAGE("mdm", "My Dictionaries Manage") {
        @Override
        public CharSequence getTitle(Object... args) {
            // Only the title is overridden, so getIcon returns null for this entry.
            return ResourceUtils.getString(R.string.manage);
        }

        @Override
        void select(final NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    MY_DICTIONARY_MANAGE("mdms", "My Dictionary Manage") {
        @Override
        public Integer getIcon(Object... args) {
            return R.drawable.drawer_manage;
        }

        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.manage_standalone);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    MY_DICTIONARIES_RESTORE("mdr", "My Dictionaries Restore") {
        @Override
        public Integer getIcon(Object... args) {
            return R.drawable.drawer_restore_purchases_new;
        }

        @Override
        public CharSequence getTitle(Object... args) {
            // BuildMode.selectByMode returns one of the two string ids depending on the build
            // mode; which id goes with which mode is decided there.
            int titleRes = BuildMode.getInstance().selectByMode(R.string.drawer_restore_purchases,
                    R.string.drawer_restore_one_purchase);
            return ResourceUtils.getString(titleRes);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            // Passes false and a null listener, so nothing in the drawer is told when the restore
            // finishes.
            AppUtils.restorePurchases(drawer.activity, false,(RestoreManager.RestoreListener)null);
        }
    },

    FIND_DICTIONARY("fd", "Find Dictionary") {
        @Override
        public Integer getIcon(Object... args) {
            return R.drawable.drawer_find_dictionary;
        }

        @Override
        public CharSequence getTitle(Object... args) {
            return BrandSpecs.getInstance().getFindDictionaryTitle();
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            // When the brand asks to skip, the base select runs, which does nothing, so the tap
            // has no effect.
            if (BrandSpecs.getInstance().skipFindDictionaryNavigation()) {
                super.select(drawer, drawerItem);
            }
            else {
                // Navigates as FIND_DICTIONARY_STATE with FilterKind.ALL rather than as this
                // constant, so the find screen always opens with the all filter.
                DrawerActions.navigate(drawer, drawer.activity, FIND_DICTIONARY_STATE, FilterManager.FilterKind.ALL);
            }
        }
    },

    FIND_DICTIONARY_STATE("fdst", "Find Dictionary State") {
        @Override
        public CharSequence getTitle(Object... args) {
            // args[0] must be a FilterKind; the brand builds the title from it and the application
            // context.
            FilterManager.FilterKind kind = (FilterManager.FilterKind)(args[0]);
            return BrandSpecs.getInstance().getStateTitle(LaunchApplication.getInstance(), kind);
        }

        @Override
        public String describe(Object value) {
            FilterManager.FilterKind kind = (FilterManager.FilterKind)value;
            // Joins the label and the filter key with one space, for example "Find Dictionary
            // State" plus key k gives "Find Dictionary State k"; a null value throws
            // NullPointerException on kind.key.
            return this.label + " " + kind.key;
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            FilterManager.FilterKind kind = (FilterManager.FilterKind)drawerItem.getTag();
            // The filter is set and LanguageManager notified only when the kind differs from the
            // current one, so tapping the active filter again does not rerun onFilterChanged;
            // navigation happens in both cases.
            if (FilterManager.getInstance().getFilter() != kind) {
                FilterManager.getInstance().setFilter(kind);
                LanguageManager.getInstance().onFilterChanged(FilterManager.getInstance());
            }

            DrawerActions.navigate(drawer, drawer.activity, this, kind);
        }
    },


    FIND_DICTIONARY_DESCRIPTION("fdd", "Find Dictionary Description") {
        @Override
        public Integer getIcon(Object... args) {
            return ((Product2) args[0]).getIconResId();
        }

        @Override
        public CharSequence getTitle(Object... args) {
            Product2 dictionary = ((Product2) args[0]);
            return dictionary.getText("<br/>", true);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            // The tag is passed on uncast, so whatever object the item carries reaches
            // DrawerActions as is.
            DrawerActions.navigate(drawer, drawer.activity, this, drawerItem.getTag());
        }

        @Override
        View getChildView(LayoutInflater inflater, View convertView,
                          ViewGroup parent, DrawerItem drawerItem) {
            View result;
            // Inflates a new row on every call and does not use convertView.
            result = inflater.inflate(R.layout.mdrawer_list_item_product,parent,false);
            return result;
        }

    },


    FIND_DICTIONARY_SERIAL("fdse", "Find Dictionary Serial") {
        @Override
        public Integer getIcon(Object... args) {
            return R.drawable.drawer_serial_icon;
        }

        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(BrandSpecs.getInstance().getSerialTitleRes());
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            // Unlike most entries, this one checks drawer for null and, instead of navigating,
            // calls setupActivity with the drawer's own activity.
            if (drawer != null) drawer.setupActivity(drawer.activity);
        }
    },


    FAVORITES("favorites_drawer", "Favourites") {
        @Override
        public Integer getIcon(Object... args) {
            return R.drawable.drawer_favourites;
        }

        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.shdd_menu_favorites);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    HISTORY("history_drawer", "History") {
        @Override
        public Integer getIcon(Object... args) {
            return R.drawable.drawer_history;
        }

        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.shdd_history);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    IVS_LOGIN("ivs_login", "Login") {
        @Override
        public Integer getIcon(Object... args) {
            return R.drawable.drawer_login_ivs;
        }

        @Override
        public CharSequence getTitle(Object... args) {
            // args[0] must be a Boolean; a null value throws NullPointerException when it is
            // unboxed in the next line, and true selects the logout text.
            Boolean isAuthorized = (Boolean)args[0];
            int titleRes = isAuthorized ? R.string.ivs_drawer_logout : R.string.ivs_drawer_login;
            return ResourceUtils.getString(titleRes);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            Dialog dialog = null;
            // The tag must be a non-null Boolean: true opens the notice dialog, false the login
            // dialog, and if AccountManager2 returns null no dialog is shown.
            boolean isAuthorized = (Boolean)drawerItem.getTag();
            if (isAuthorized) {
                dialog = AccountManager2.getInstance().createNoticeDialog(drawer.activity);
            } else {
                dialog = AccountManager2.getInstance().createLoginDialog(drawer.activity);
            }

            if (dialog != null) {
                dialog.show();
            }

        }
    },

    /**
     * Built with the one-argument constructor, so label is null and describe returns null for this
     * entry.
     */
    IRREGULAR_VERBS("irr_verbs") {
       @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.drawer_irregular_verbs);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    /**
     * No title or icon override, so this entry shows "." and no icon, and only its select differs
     * from the base.
     */
    GAMES_HUNGMAN("hangman") {
        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    GAMES_WORDQUIZ("wordquiz") {
        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    SPELLING_GAME("Spelling game") {
        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.drawer_spelling_game);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    // Same behaviour as SPELLING_GAME
    SPELLING_GAME_AS_PRODUCT("Spelling game product") {
        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.drawer_spelling_game);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    STUDY("study", "Study") {
        @Override
        public Integer getIcon(Object... args) {
            return R.drawable.drawer_study;
        }

        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.drawer_study);
        }

        @Override
        View getGroupView(LayoutInflater inflater, View convertView, ViewGroup parent, DrawerItem drawerItem) {
            // The whole group row, including reuse of convertView, is left to the brand.
            return BrandSpecs.getInstance().getStudyGroupView(inflater, convertView, parent, drawerItem);
        }
    },

    WISSENSWERTES("Wissenswertes", "wissenswertes") {
        @Override
        public Integer getIcon(Object... args) {
            return R.drawable.drawer_wissenswertes;
        }

        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.wissenwertes);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            // Passes drawerItem.flags as an extra navigation argument, which the plain navigate
            // calls do not.
            DrawerActions.navigate(drawer, drawer.activity, this, drawerItem.flags);
        }
    },

    /**
     * Has no select override, so tapping it runs the empty base select.
     */
    WISSENSWERTES_WRAPPER ("Wissenswertes_wrapper") {
        @Override
        public Integer getIcon(Object... args) {
            return R.drawable.drawer_wissenswertes;
        }

        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.wissenwertes);
        }
    },


    IMPRESSUM("Impressum", "impressum") {
        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.impressum);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    GAMES_PICTUREQUIZ("picturequiz") {
        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    GAMES_WORD_OF_THE_DAY("word_day") {
        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    FLASHCARD("flashcard", "Flashcard") {
        @Override
        public Integer getIcon(Object... args) {
            return BrandSpecs.getInstance().getFlashcardIcon();
        }

        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.drawer_flashcard);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {

             // Checks run in order: no dictionary loaded shows the unavailable dialog, a loaded
             // but not ready dictionary shows the not-ready dialog, and only after both pass is
             // navigation considered.
             if(!AppUtils.isDictionaryLoaded ()) {
                FlashCardDialogs.showUnavailableDialog (drawer.activity);
            } else {
                if (!AppUtils.isActiveDictionaryReady ()){
                    FlashCardDialogs.showNotReadyDialog(drawer.activity);
                } else {
                    // With paid access, the current product is saved as the selection before the
                    // flashcard check, so this save happens even when flashcards are disabled and
                    // the unavailable dialog follows.
                    if (LaunchApplication.hasPaidAccess()) {
                        Product2 product = LaunchApplication.getCurrentProduct();
                        LaunchApplication.getInstance().saveSelection(product,LaunchTarget.create(product),true);
                    }

                    if (BrandSpecs.getInstance().isFlashcardsEnabled()) {
                        DrawerActions.navigate(drawer, drawer.activity, this);
                    }else {
                        FlashCardDialogs.showUnavailableDialog(drawer.activity);
                    }
                }
            }
        }
    },

    PONS_GAMES("pons_games", "Games") {
        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.drawer_pons_games);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },


    HANGMAN("evrivo_hangman", "Hangman") {
        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.drawer_evrivo_hangman);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    SETTINGS("se", "Settings") {
        @Override
        public Integer getIcon(Object... args) {
            return R.drawable.drawer_settings;
        }

        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.drawer_settings);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    EXTRAS("extras", "Extras") {
        @Override
        public Integer getIcon(Object... args) {
            return R.drawable.drawer_extras;
        }

        @Override
        public CharSequence getTitle(Object... args) {
            // A literal rather than a string resource, so this title is the same in every locale.
            return "Extras";
        }
    },

    /**
     * Same icon and title as SETTINGS but no select, so tapping it does nothing.
     */
    SETTINGS_SECTION("settings_section", "Settings") {
        @Override
        public Integer getIcon(Object... args) {
            return R.drawable.drawer_settings;
        }

        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.drawer_settings);
        }
    },

    INFO("in", "Info") {
        @Override
        public Integer getIcon(Object... args) {
            return R.drawable.drawer_info;
        }

        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.drawer_info);
        }
    },

    INFO_PRIVACY_POLICY("info_privacy_policy", "Privacy policy") {
        @Override
        public CharSequence getTitle(Object... args) {
            // The string is looked up by resource name at runtime rather than through a compiled
            // R.string id.
            return ResourceUtils.getStringByName("privacy_policy");
        }

        @Override
        void select(NavDrawerController drawer, final DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    INFO_SOFTWARE("ins", "Info Software") {
        @Override
        public CharSequence getTitle(Object... args) {
            return BrandSpecs.getInstance().getSoftwareLabel(LaunchApplication.getInstance());
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this, drawerItem.flags);
        }
    },

    INFO_EULA("eula", "Info Eula") {
        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.terms_of_use);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    INFO_OALD8_UPGRADE("oald8up", "Info OALD8 upgrade") {
        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getStringByName("drawer_oald8_upgrade");
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    INFO_ACKNOWLEDGEMENTS("info_acknowledgements") {
        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getStringByName("drawer_acknowledgements");
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    INFO_HELP("info_help", "Info Help") {
        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.help);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    INFO_NEWS("inn", "Info News") {
        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.news_title);
        }

        // Shows the unread news count on the item, or hides the counter when there is nothing to show
        private View applyNewsBadge(View v) {
            // If the layout has no counter view, the row is returned unchanged.
            TextView badge = (TextView) v.findViewById(R.id.drawer_group_item_count);
            if (badge != null) {
                boolean showBadge = false;
                if (SettingsActivity.isNewsEnabled()) {
                    // A new provider is created on every bind, so the count is read fresh each
                    // time a row is drawn.
                    NewsCacheProvider cachProvider = new NewsCacheProvider(LaunchApplication.getInstance());
                    int unreadNewsCount = cachProvider.getUnreadCount();
                    if (unreadNewsCount > 0) {
                        showBadge = true;
                        badge.setText(String.valueOf(unreadNewsCount));
                        badge.setVisibility(View.VISIBLE);
                    }
                }
                // The counter is hidden both when news is disabled and when the count is zero or
                // less; a recycled row could otherwise keep showing an earlier count.
                if (!showBadge) {
                    badge.setVisibility(View.GONE);
                }
            }
            return v;
        }


        @Override
        View getChildView(LayoutInflater inflater, View convertView, ViewGroup parent, DrawerItem drawerItem) {
            // Reuses the recycled view only if it is already a news child row, so applyNewsBadge
            // always finds the news layout's views.
            View result = (convertView == null || convertView.getId() != R.id.mdrawer_list_item_news) ?
                    inflater.inflate(R.layout.mdrawer_list_item_news, parent, false) : convertView;
            return applyNewsBadge(result);
        }

        @Override
        View getGroupView(LayoutInflater inflater, View convertView, ViewGroup parent, DrawerItem drawerItem) {
            // Same reuse rule for the group form, using the news group layout and its id.
            View result = (convertView == null || convertView.getId() != R.id.mdrawer_list_item_group_news) ?
                    inflater.inflate(R.layout.mdrawer_list_item_group_news, parent, false) : convertView;

            return applyNewsBadge(result);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
            // The event is tracked after navigate has been called.
            LaunchApplication.getInstance().getEngine().trackEvent("OPEN_NEWS_MENU", "NEWS"); // track the open news event

        }

    },

    INFO_REPORT_PROBLEM("info_report_problem", "Info Report Problem") {
        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.report_problem);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    INFO_RATE_APP("info_rate_app", "Info Rate App") {
        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.rate_this_app);
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    INFO_ADDITIONAL_BRAND_WEB("info_additional_brand_web", "Info Additional Brand Web") {
        @Override
        public CharSequence getTitle(Object... args) {
            return BrandSpecs.getInstance().getMoreFromBrandText();
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    MORE("more", "More") {
        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getString(R.string.wissenwertes);
        }
    },

    CHOOSE_LANGUAGE("choose_language", "Choose Language") {
        @Override
        public Integer getIcon(Object... args) {
            return R.drawable.mcatalog_lang_bg;
        }

        @Override
        public CharSequence getTitle(Object... args) {
            // Empty title, so the row shows only the language background icon.
            return "";
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            // Null-checked like FIND_DICTIONARY_SERIAL; hands the drawer's activity, cast to
            // Context, to onContextReady instead of navigating.
            if (drawer != null) drawer.onContextReady((Context)drawer.activity);
        }
    },

    MORE_APPS("More apps", "More apps") {
        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getStringByName("drawer_more_apps");
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    },

    NOTES("Notes", "Notes") {
        @Override
        public CharSequence getTitle(Object... args) {
            return ResourceUtils.getStringByName("notes");
        }

        @Override
        void select(NavDrawerController drawer, DrawerItem drawerItem) {
            DrawerActions.navigate(drawer, drawer.activity, this);
        }
    };


    public final String tag;
    public final String label;

    /**
     * Leaves label null, which is what describe returns for these constants.
     */
    private DrawerMenuItem(String tag) {
        this(tag, null);
    }

    private DrawerMenuItem(String tag, String label) {
        this.tag = tag;
        this.label = label;
    }

    public CharSequence getTitle(Object... args) {
        // Fallback title for constants that do not override getTitle.
        return ".";
    }

    public Integer getIcon(Object... args) {
        // Null means the entry has no icon; constants that show one override this.
        return null;
    }

    public Bitmap decodeIcon(Integer id) {
        // The id is unboxed, so a null id, as from the default getIcon, throws
        // NullPointerException; BitmapFactory returns null when the resource cannot be decoded.
        return BitmapFactory.decodeResource(LaunchApplication.getAppResources(), id);
    }

    /**
     * Ignores value and returns the label, which may be null; FIND_DICTIONARY_STATE overrides this
     * to append the filter key.
     */
    String describe(Object value) {
        return label;
    }

    /**
     * Empty by default, so constants without an override do nothing when tapped.
     */
    void select(NavDrawerController drawer, DrawerItem drawerItem) {
    }

    View getChildView(LayoutInflater inflater, View convertView, ViewGroup parent, DrawerItem drawerItem) {
        // Reuses the recycled view only when its root id is the plain child layout's id, so rows
        // built from product or news layouts are never reused here.
        return (convertView != null && convertView.getId() == R.id.mdrawer_list_item_child) ?
                convertView : inflater.inflate(R.layout.mdrawer_list_item_child, parent, false);
    }

    /**
     * Same rule for group rows, using the plain group layout and its id.
     */
    View getGroupView(LayoutInflater inflater, View convertView, ViewGroup parent, DrawerItem drawerItem) {
         return (convertView != null && convertView.getId() == R.id.mdrawer_list_item_group) ?
                convertView : inflater.inflate(R.layout.mdrawer_list_item_group, parent, false);
    }

    /**
     * Compares by identity, which suffices for enum constants; with no arguments it returns false.
     */
    boolean isAnyOf(DrawerMenuItem ... items) {
        for(DrawerMenuItem item : items) {
            if(this == item) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a fixed 3, independent of how many constants the enum declares.
     */
    static int count() {
        return 3;
    }

    /**
     * Ranks MY_DICTIONARIES_PRODUCT at 2, INFO_NEWS at 1 and every other entry, null included, at
     * 0; for example priorityOf(SETTINGS) is 0.
     */
    static int priorityOf(DrawerMenuItem item){
        if (item == DrawerMenuItem.MY_DICTIONARIES_PRODUCT) return 2;
        if (item == DrawerMenuItem.INFO_NEWS) return 1;
        return 0;

    }

}

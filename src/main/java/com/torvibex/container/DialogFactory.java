/*
 * Shows the app's dialogs: static helpers for purchase, serial-entry and trial prompts, plus
 * nested Dialog subclasses for spelling games, demo and test modes, progress indicators and game
 * results. Before showing a purchased-products fragment, the purchase helpers look up any one
 * already on screen under either of two tags and dismiss it. A missing-sound dialog can start a
 * game download: showDownloadProgress registers a listener with the shared download manager, which
 * updates a progress dialog and calls launchSpellGame on success or shows a retry prompt on
 * failure. Two statics are shared across screens: transitionStyle, set here by the empty-set
 * dialog, and SpellingGameStartActivity.errorDialogShown, which limits download error prompts.
 */
package com.torvibex.container;

import com.torvibex.container.util.AppUtils;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.component.http_downloader.DownloadListener;
import com.torvibex.component.http_downloader.DownloadTask;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogReceivers;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.dialogs.EnterSerialDialog;
import com.torvibex.container.dialogs.PenreaderDownloadDialog;
import com.torvibex.container.dialogs.PurchasedProductsDialog;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.ivs.IvsSettings;
import com.torvibex.container.pons_games.game_settings.SettingsGamesActivity;
import com.torvibex.container.pons_games.game_settings.SettingsGamesActivityGroups;
import com.torvibex.container.evrivo_games.GameValidator;
import com.torvibex.container.spell_game.ResultsFragment;
import com.torvibex.container.spell_game.SpellGameStartActivityCat;
import com.torvibex.container.spell_game.SpellingGameStartActivity;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.TextFormatter;
import com.torvibex.container.util.ToastUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.security.trial.TrialRequestTask;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Language;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.FavoritesStore;
import com.evrivo.core.storage.SpellStatistics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import shdd.android.components.news.NewsManager;

public class DialogFactory {

    /**
     * Static and shared by every screen. In this class only EmptySetDialog.openGroupSettings
     * writes it, setting SlideLeft just before it overrides the activity's pending transition with
     * the matching slide-left animations.
     */
    public static SettingsGamesActivity.TransitionType transitionStyle;

    /**
     * Builds a TrialDialog from the title and message, shows it and returns it so the caller can
     * dismiss it later. Either text may be null; TrialDialog then leaves that view hidden.
     */
    public static Dialog showCommonDialog(ActionBarActivity activity, String title, String msg) {
        TrialDialog dialog = new TrialDialog(activity, title, msg);
        dialog.show();
        return dialog;
    }

    /**
     * Despite the method name, this shows the serial-entry dialog, not a progress indicator, and
     * keeps no reference to it.
     */
    public static void showProgressDialog(ActionBarActivity activity) {
        EnterSerialDialog dlg = new EnterSerialDialog(activity);
        dlg.show();
    }

    /**
     * Shows the purchased products dialog with the given messages.
     */
    public static void showPurchasedProducts(ActionBarActivity activity, int moreInfoId, ArrayList<CharSequence> messages) {
        // Only one purchased-products dialog should be on screen, so any one found under either
        // tag is dismissed first.
        dismissPurchasedDialog(activity);

        // The setter chain is cast back to the purchased-products builder type because
        // showWithType takes that type. This variant shows the more-info button and uses
        // moreInfoId as the fallback resource for the raw messages.
        PurchasedProductsDialog.PurchasedProductsDialogBuilder builder = (PurchasedProductsDialog.PurchasedProductsDialogBuilder) new PurchasedProductsDialog.PurchasedProductsDialogBuilder()
                .showMoreInfoButton(true)
                .setItemsRaw(messages)
                .setFallbackResId(moreInfoId)
                .setCancelable(true);
        PurchasedProductsDialog dialog = new PurchasedProductsDialog();
        dialog.showWithType(activity, builder, DialogTag.TAG_PURCHASED_ITEMS_DIALOG_MORE_INSTRUCTION, null);
    }

    /**
     * Shows dialog with BrandSpecs message.
     *
     * @param title - dialog title
     * @param type  - type of message
     */
    public static void showPurchasedItems(ActionBarActivity activity, String title, String type, Product2... products) {
        // Like showPurchasedProducts, this clears any visible purchased dialog first so the two
        // variants never stack.
        dismissPurchasedDialog(activity);

        // Per the setters below, the branding pair holds the HTML body in first and the title text
        // in second, both built from the type and products. The title argument becomes the
        // builder's plain message, not its title.
        Pair holder = BrandSpecs.getInstance().buildPairLabel(activity, type, products);
        PurchasedProductsDialog.PurchasedProductsDialogBuilder builder = (PurchasedProductsDialog.PurchasedProductsDialogBuilder) new PurchasedProductsDialog.PurchasedProductsDialogBuilder()
                .showMoreInfoButton(false)
                .setProductIds(products)
                .setTitleText((String) holder.second)
                .setHtmlMessage((CharSequence) holder.first)
                .setCancelable(true)
                .setMessage(title);
        PurchasedProductsDialog dialog = new PurchasedProductsDialog();
        dialog.showWithType(activity, builder, DialogTag.TAG_PURCHASED_ITEMS_DIALOG, null);
    }

    /**
     * True when a purchased dialog of either tag is found and reports itself shown. A fragment
     * that exists but is not shown counts as absent.
     */
    public static boolean hasPurchasedDialog(FragmentActivity activity) {
        return findPurchasedDialog(activity) != null;
    }

    /**
     * Returns true only after handing the serial to the activity for the permission check. Each
     * false return has already shown an error dialog, so callers need not report the failure
     * again.
     */
    public static boolean validateSerial(final ActionBarActivity activity, final Dialog dlg, final String serial) {
        // A serial shorter than two characters keeps the empty prefix, which matches neither
        // accepted prefix and falls through to the invalid-serial dialog.
        String prefix = "";
        if (serial.length() >= 2) {
            prefix = serial.substring(0, 2);
        }
        // Only serials starting with "A1" or "DP" pass. For example, "DPabcd123" passes and
        // "XYabcd" is rejected.
        if (!"A1".equals(prefix) && !"DP".equals(prefix)) {
            com.torvibex.container.dialogs.DialogFactory.showDialog(activity, activity.getString(R.string.enter_serial_invalid));
            return false;
        } else {
            // The four characters after the prefix select the language passed to the catalog; for
            // "DPabcd123" this is "abcd".
            String lang = serial.substring(2, 6);

            LinkedList<Product2> products = ProductCatalog.getInstance().getProductsByLanguage(lang);

            // No catalog product for that language counts as an invalid serial, with the same
            // message as a bad prefix.
            if (products.isEmpty()) {
                com.torvibex.container.dialogs.DialogFactory.showDialog(activity, activity.getString(R.string.enter_serial_invalid));
                return false;
            }

            // The network check runs only after the serial has matched catalog products, so an
            // offline user with a bad serial sees the invalid-serial message, not the network one.
            if (!AppUtils.isNetworkConnected(activity)) {
                String message[] = BrandSpecs.getInstance().getNoNetworkMessages((Activity) activity);
                // The branding messages supply the text: the second element, when present,
                // replaces the generic error string in this call, and the first element is always
                // passed.
                com.torvibex.container.dialogs.DialogFactory.showDialog(activity, message.length > 1 ? message[1] : activity.getString(R.string.shdd_error), message[0]);
                return false;
            }

            // The activity receives the check object with the dialog, the matched products and the
            // full serial; what happens next is up to that check.
            activity.onCardSelected(new SerialActivationManager.SerialPermissionCheck(activity, dlg, products, serial));
            return true;
        }
    }

    /**
     * Looks under the purchased-items tag first and falls back to the more-instruction tag. It
     * returns null unless one of them is found and reports itself shown.
     */
    private static CommonDialogFragment findPurchasedDialog(FragmentActivity a) {
        CommonDialogFragment dlg = PurchasedProductsDialog.findDialog(a, DialogTag.TAG_PURCHASED_ITEMS_DIALOG);
        // A fragment found under the first tag but not shown is dropped here, so a hidden one
        // never blocks the lookup under the second tag.
        if (dlg == null || !dlg.isShown()) {
            dlg = PurchasedProductsDialog.findDialog(a, DialogTag.TAG_PURCHASED_ITEMS_DIALOG_MORE_INSTRUCTION);

            if (dlg == null || !dlg.isShown())
                dlg = null;
        }
        return dlg;
    }

    /**
     * Dismisses the visible purchased dialog, if any. Does nothing when findPurchasedDialog
     * returns null.
     */
    private static void dismissPurchasedDialog(FragmentActivity a) {
        CommonDialogFragment dlg = findPurchasedDialog(a);
        if (dlg != null) {
            dlg.dismissDialog();
            // The dismissal is committed at once rather than queued, so the fragment is gone
            // before the caller adds a new one and a later lookup will not find the old one.
            a.getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Offers a missing-sound prompt. When the current product has a game component matching the
     * word, it downloads that component and launches the spelling game; otherwise it opens the
     * product page.
     */
    public static class MissSoundDialog extends Dialog {
        /**
         * Set by showMissingSound; this class itself never reads it afterwards.
         */
        String word;

        /**
         * The content is built in the constructor, so the dialog is ready to show once it is
         * constructed.
         */
        public MissSoundDialog(final ActionBarActivity activity, String word) {
            super(activity, R.style.ContainerDialogTheme);
            setCancelable(true);
            setCanceledOnTouchOutside(false);
            showMissingSound(activity, word);
            // Resets the shared flag so a download started from this dialog may show its error
            // prompt once again.
            SpellingGameStartActivity.errorDialogShown = false;
        }

        /**
         * Returning false blocks the search key from opening search over the dialog.
         */
        @Override
        public boolean onSearchRequested() {
            return false;
        }

        /**
         * The action depends on the context: a category start screen only gets the component's
         * language, while the plain start screen reloads the session's games before startGame. Any
         * other context skips both branches and only runs validation.
         */
        private void launchSpellGame(Context context, Component component) {
            if (context instanceof SpellGameStartActivityCat) {
                ((SpellGameStartActivityCat) context).setLanguage(component.getLanguageId());
            } else if (context instanceof SpellingGameStartActivity) {
                LaunchApplication.getInstance().getOrCreateSession().getDictionaries().loadGames(context);
                ((SpellingGameStartActivity) context).startGame();
            }

            // Game validation runs for every language except Chinese, keyed by the language code
            // derived from the component's language id.
            if (!Language.fromId(component.getLanguageId()).code.equals(Language.Chinese.code)) {
                GameValidator.validate(context, Language.fromId(component.getLanguageId()).code);
            }
        }

        /**
         * The listener is registered with the global download manager and outlives this dialog, so
         * it holds the activity weakly and unregisters itself on success, on error or when the
         * activity is gone.
         */
        private void showDownloadProgress(final ActionBarActivity activity, final Product2 product, final Component component) {
            View dialogProgress = LayoutInflater.from(activity)
                    .inflate(R.layout.mpenreader_download, null);

            final ProgressBar progressBar = (ProgressBar) dialogProgress.findViewById(R.id.progress_bar);
            final TextView statusLeft = (TextView) dialogProgress.findViewById(R.id.status_left);
            final TextView statusRight = (TextView) dialogProgress.findViewById(R.id.status_right);

            // The progress dialog is shown before the listener is registered, so the first
            // download event already has a dialog to update and dismiss.
            final CommonDialogFragment commonDialogFragment = createDownloadDialog(activity, product, component);


            final WeakReference<ActionBarActivity> activityRef = new WeakReference<ActionBarActivity>(activity);
            BaseDownloadManager.getInstance().addDownloadListener(new DownloadListener() {
                @Override
                public void onEvent(DownloadTask task, DownloadListener.DownloadEvent event) {
                    // The listener receives events for every download; the component stored under
                    // the "base" extra tells it whether the event belongs to a game.
                    Component comp = (Component) task.request.extras.get("base");
                    // Events for components that are not games are ignored and leave the listener
                    // registered.
                    if (comp.getType() == Component.ComponentType.GAME) {
                        ActionBarActivity liveActivity = activityRef.get();
                        // UI updates happen only while the activity is alive and not finishing;
                        // otherwise the listener removes itself in the else branch below.
                        if (liveActivity != null && !liveActivity.isFinishing()) {
                            String error = null;
                            switch (task.status) {
                                // Before any bytes arrive, the bar is indeterminate and the
                                // percentage label is hidden.
                                case CONNECTING:
                                    statusLeft.setText(BrandSpecs.getInstance().getDownloadingLabel((Context) activity));
                                    progressBar.setIndeterminate(true);
                                    statusRight.setVisibility(View.INVISIBLE);
                                    break;

                                case DOWNLOADING:
                                    // With a known size the bar shows a percentage; with an
                                    // unknown size it stays in the same indeterminate state as
                                    // CONNECTING.
                                    if (DownloadTask.isSizeKnown(task)) {
                                        // Divides as double so integer division does not truncate
                                        // to zero; for example, 512 of 2048 bytes gives 0.25 ×
                                        // 100, stored as 25.
                                        int progress = (int) (task.downloadedBytes / (double) task.request.size * 100);
                                        statusLeft.setText(activity.getString(R.string.download_size_of,
                                                TextFormatter.formatByteSize(task.downloadedBytes),
                                                TextFormatter.formatByteSize(task.request.size)));
                                        statusRight.setText(progress + "%");
                                        statusRight.setVisibility(View.VISIBLE);

                                        progressBar.setIndeterminate(false);
                                        progressBar.setProgress(progress);
                                    } else {
                                        statusLeft.setText(BrandSpecs.getInstance().getDownloadingLabel((Context) activity));
                                        progressBar.setIndeterminate(true);
                                        statusRight.setVisibility(View.INVISIBLE);
                                    }
                                    break;
                                // A pause or cancel changes nothing, and the listener stays
                                // registered for later events.
                                case PAUSED:
                                case CANCELED:
                                    break;
                                // On success the game starts before the listener is removed and
                                // the progress dialog is closed.
                                case SUCCESSFULL:
                                    launchSpellGame(liveActivity, component);
                                    // Removing this listener from inside its own callback is what
                                    // ends its link to the manager on success.
                                    BaseDownloadManager.getInstance().removeDownloadListener(this);
                                    commonDialogFragment.dismissDialog();
                                    break;
                                // Connectivity and data errors map to the "check network" message.
                                case NETWORK_UNAVAILABLE:
                                case HTTP_DATA_ERROR:
                                    error = activity.getString(R.string.cant_download_base_check_network);
                                    break;
                                case HTTP_CODE_500_INTERNAL_ERROR:
                                case HTTP_CODE_503_UNAVAILABLE:
                                case HTTP_CODE_from_300_to_400_UNHANDLED_REDIRECT:
                                case HTTP_CODE_from_400_to_600_UNHANDLED_HTTP_OR_SERVER:
                                case HTTP_CODE_all_UNHANDLED_OTHER:
                                case HTTP_CANNOT_RESUME:
                                case TOO_MANY_REDIRECTS:
                                    // For server, redirect and resume failures, the base may
                                    // already be on disk. If the manager reports it as DOWNLOADED,
                                    // the error is ignored and the game starts as on success.
                                    if (BaseDownloadManager.getInstance().getStatus(product,
                                            component) == BaseDownloadManager.DownloadState.DOWNLOADED) {
                                        launchSpellGame(liveActivity, component);
                                        BaseDownloadManager.getInstance().removeDownloadListener(this);
                                        commonDialogFragment.dismissDialog();
                                    } else
                                        error = activity.getString(R.string.cant_download_base_try_later);
                                    break;
                                case FILE_ERROR:
                                    error = activity.getString(R.string.cant_download_base_fs_error);
                                    break;
                                case STORAGE_INSUFFICIENT_SPACE:
                                    error = activity.getString(R.string.cant_download_base_ext_storage_insufficient_space);
                                    break;
                                case UNKNOWN_ERROR:
                                    error = activity.getString(R.string.cant_download_base);
                                    break;
                                // Any status not listed above throws, so a new status added to the
                                // download task must get its own case here.
                                default:
                                    throw new IllegalArgumentException();
                            }

                            // Every error path ends the same way: it shows at most one prompt,
                            // unregisters the listener and closes the progress dialog.
                            if (error != null) {
                                // The shared static flag allows only one error prompt until
                                // something clears it, such as a new MissSoundDialog. The prompt's
                                // retry action calls showDownloadProgress again, which registers a
                                // new listener and a new progress dialog.
                                if (!SpellingGameStartActivity.errorDialogShown) {
                                    com.torvibex.container.dialogs.DialogFactory.showDialog(liveActivity, true, activity.getString(R.string.shdd_error), error,
                                            activity.getString(R.string.try_again), DialogTag.SPELLING_GAME_ERROR_TAG, new Runnable() {
                                                @Override
                                                public void run() {
                                                    showDownloadProgress(activity, product, component);
                                                }
                                            });

                                    SpellingGameStartActivity.errorDialogShown = true;
                                }
                                // The listener is removed even when the prompt was skipped because
                                // one had already been shown.
                                BaseDownloadManager.getInstance().removeDownloadListener(this);
                                commonDialogFragment.dismissDialog();
                            }
                        } else
                            BaseDownloadManager.getInstance().removeDownloadListener(this);
                    }
                }
            });

            // When the manager does not start a download, the progress dialog is closed at once.
            if (!BaseDownloadManager.downloadBaseIfReady(activity, product, component)) {
                commonDialogFragment.dismissDialog();
            }
        }

        /**
         * Both buttons dismiss this dialog once their action has started, so the download progress
         * or the product screen replaces it.
         */
        private void showMissingSound(final ActionBarActivity activity, String word) {
            this.word = word;
            View dialogMissSound = LayoutInflater.from(activity)
                    .inflate(R.layout.miss_sound, null);
            final Product2 product = LaunchApplication.getCurrentProduct();
            // The game component is looked up by the word in the current product; null means the
            // product has no matching game to download.
            final Component component = Product2.findGame(product, word);
            dialogMissSound.findViewById(R.id.go_to_download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no component, the product screen opens, keyed by the product code under
                    // the "product_id" extra.
                    if (component == null) {
                        activity.startActivity(new Intent(activity, ProductActivity.class)
                                .putExtra("product_id", product.code));
                        MissSoundDialog.this.dismiss();
                    } else {
                        // The download flow keeps its own references to the activity, product and
                        // component, so dismissing this dialog right after does not stop it.
                        showDownloadProgress(activity, product, component);
                        MissSoundDialog.this.dismiss();
                    }
                }
            });
            dialogMissSound.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MissSoundDialog.this.dismiss();
                }
            });
            setContentView(dialogMissSound, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * The runnable is wrapped in the default tag receiver; when that receiver runs it, the
         * base of this product and component is deleted through the download manager.
         */
        private CommonDialogFragment createDownloadDialog(final ActionBarActivity activity, final Product2 product, final Component component) {
            PenreaderDownloadDialog dlgDownload = new PenreaderDownloadDialog();
            CommonDialogFragment dlg = dlgDownload.show(activity, new CommonDialogFragment.Args(),
                    DialogReceivers.createDefaultTagReceiver(new Runnable() {
                        @Override
                        public void run() {
                            BaseDownloadManager.getInstance().deleteBase(product, component);
                        }
                    }));
            return dlg;
        }
    }

    /**
     * A developer dialog stored in the private "TEST_MODE_PREFS" preferences. It toggles
     * development news and test purchases, offers consuming a single in-app purchase and sends
     * word-list broadcasts to the app itself.
     */
    public static class TestModeDialog extends Dialog {

        /**
         * Its state is saved under "KEY_NEWS_DEVEL" when Save is pressed.
         */
        CheckBox newsDevelCheck;
        /**
         * Its state is saved under "TEST_PURCHASES_DEVEL" when Save is pressed, whether or not it
         * is visible.
         */
        CheckBox testPurchasesCheck;

        public TestModeDialog(ActionBarActivity activity) {
            super(activity, R.style.ContainerDialogTheme);
            setCancelable(true);
            setCanceledOnTouchOutside(false);
            initViews(activity);
        }

        @Override
        public boolean onSearchRequested() {
            return false;
        }

        private void clearPreferences(Activity activity) {
            // Reset wipes every key in this preferences file, not only the two managed by the
            // checkboxes.
            SharedPreferences prefs = activity.getSharedPreferences("TEST_MODE_PREFS", Activity.MODE_PRIVATE);
            // commit writes synchronously, so the preferences are empty by the time the dialog is
            // dismissed.
            prefs.edit().clear().commit();
        }

        /**
         * The broadcast is limited to this app's own package. Its action is fixed to
         * "addseveralwords", and the operation goes in the "sendaction" extra as the package name
         * followed by the given suffix, for example the package name plus "clearjsons".
         */
        private void sendTestBroadcast(Activity activity, String sendAction) {
            Intent intent = new Intent();
            intent.setAction("addseveralwords");
            intent.setPackage(activity.getPackageName());
            intent.putExtra("sendaction", activity.getPackageName() + sendAction);
            intent.addFlags(0x00000020);
            activity.sendBroadcast(intent);
        }

        /**
         * Which controls appear depends on the catalog: with a single product, the test-purchases
         * checkbox is hidden and the consume button may show; with several products, the checkbox
         * shows and the consume button is hidden.
         */
        private void initViews(final ActionBarActivity activity) {
            View testModeDialog = LayoutInflater.from(activity).inflate(R.layout.testmode_dialog, null);
            SharedPreferences prefs = activity.getSharedPreferences("TEST_MODE_PREFS", Activity.MODE_PRIVATE);

            newsDevelCheck = (CheckBox) testModeDialog.findViewById(R.id.news_devel);
            newsDevelCheck.setChecked(prefs.getBoolean("KEY_NEWS_DEVEL", false));
            testPurchasesCheck = (CheckBox) testModeDialog.findViewById(R.id.test_purchases);
            View consumePurchase = testModeDialog.findViewById(R.id.consume_purchase);

            ProductCatalog autoApks = ProductCatalog.getInstance();
            // A single-product catalog treats element 0 as the only product.
            if (autoApks.hasSingleProduct()) {
                testPurchasesCheck.setVisibility(View.GONE);

                final Product2 product = (Product2) autoApks.getProducts2().get(0);
                // The consume button is offered only when that product's purchase type is IN_APP.
                if (PurchaseType.typeOf(product) == PurchaseType.IN_APP) {
                    consumePurchase.setVisibility(View.VISIBLE);
                    consumePurchase.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Runs a restore for a one-element list holding just this product's
                            // code, then closes the dialog.
                            RestoreManager.getInstance().restoreProducts(activity, new ArrayList<String>(Collections.singleton(product.code)));
                            TestModeDialog.this.dismiss();
                        }
                    });
                } else {
                    consumePurchase.setVisibility(View.GONE);
                }
            } else {
                consumePurchase.setVisibility(View.GONE);
                // The checkbox is loaded from preferences only in the multi-product branch.
                testPurchasesCheck.setChecked(prefs.getBoolean("TEST_PURCHASES_DEVEL", false));
                testPurchasesCheck.setVisibility(View.VISIBLE);
            }

            testModeDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TestModeDialog.this.dismiss();
                }
            });
            testModeDialog.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast narrows the parameter type for the helper; the same activity
                    // instance is used.
                    clearPreferences((Activity) activity);
                    TestModeDialog.this.dismiss();
                }
            });
            testModeDialog.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePreferences(activity);
                    TestModeDialog.this.dismiss();
                }
            });
            testModeDialog.findViewById(R.id.setoneword).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toast confirms only that the broadcast was sent, not that any receiver
                    // handled it.
                    sendTestBroadcast((Activity) activity, "setoneword");
                    Toast.makeText(activity.getBaseContext(), "Установлено одно слово", Toast.LENGTH_SHORT).show();
                }
            });
            testModeDialog.findViewById(R.id.setsixwords).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendTestBroadcast((Activity) activity, "setseveralwords");
                    Toast.makeText(activity.getBaseContext(), "Установлено шесть слов", Toast.LENGTH_SHORT).show();
                }
            });
            testModeDialog.findViewById(R.id.clearwords).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendTestBroadcast((Activity) activity, "clearjsons");
                    Toast.makeText(activity.getBaseContext(), "Игровые настройки очищены", Toast.LENGTH_SHORT).show();
                }
            });
            setContentView(testModeDialog, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Both checkbox states are written with apply, which stores them asynchronously. A news
         * request is then made at once if development news is checked.
         */
        private void savePreferences(Activity activity) {
            SharedPreferences prefs = activity.getSharedPreferences("TEST_MODE_PREFS", Activity.MODE_PRIVATE);
            prefs.edit().putBoolean("KEY_NEWS_DEVEL", newsDevelCheck.isChecked())
                    .putBoolean("TEST_PURCHASES_DEVEL", testPurchasesCheck.isChecked())
                    .apply();

            // News is fetched only when the option is on; turning it off triggers nothing here.
            if (newsDevelCheck.isChecked()) {
                NewsManager.getInstance().requestNews(activity);
            }
        }

    }

    /**
     * Shown in demo mode: it offers buying the current product, restoring purchases or closing.
     */
    public static class IsDemoDialog extends Dialog {

        public IsDemoDialog(ActionBarActivity activity) {
            super(activity, R.style.ContainerDialogTheme);
            setCancelable(true);
            setCanceledOnTouchOutside(false);
            initViews(activity);
        }

        private void initViews(final ActionBarActivity activity) {
            View isDemo = LayoutInflater.from(activity).inflate(R.layout.isdemo, null);
            isDemo.findViewById(R.id.buy_product).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyProduct(activity);
                }
            });
            isDemo.findViewById(R.id.restore_products).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restorePurchases(activity);
                }
            });
            isDemo.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IsDemoDialog.this.dismiss();
                }
            });
            setContentView(isDemo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * After the purchase flow starts, the dialog is dismissed and the calling activity is
         * finished as well.
         */
        private void buyProduct(ActionBarActivity activity) {
            Product2 product2 = LaunchApplication.getCurrentProduct();
            AppUtils.startPurchase(activity, product2);
            this.dismiss();
            activity.finish();
        }

        private void restorePurchases(ActionBarActivity activity) {
            // Restores with false and no listener, so nothing here reacts when the restore
            // finishes; only the dialog is dismissed.
            AppUtils.restorePurchases(activity, false, (RestoreManager.RestoreListener) null);
            this.dismiss();
        }

        @Override
        public boolean onSearchRequested() {
            return false;
        }
    }

    /**
     * Offers buying the current product or requesting a trial. It listens for purchase changes
     * only while it is shown and updates the buy button's price on each one.
     */
    public static class TrialDialog extends Dialog implements PurchaseCheckManager.PurchaseListener {
        public Button buyButton;
        public Button trialButton;
        /**
         * Kept so updatePrice can read the fallback buy label.
         */
        public ActionBarActivity activity;

        public TrialDialog(ActionBarActivity activity, String title, String msg) {
            super(activity, R.style.ContainerDialogTheme);
            this.activity = activity;
            setCanceledOnTouchOutside(false);
            initViews(activity, title, msg);
            // The purchase-change listener is added when the dialog shows and removed in the
            // dismiss listener below, so the manager only calls dialogs that are on screen.
            setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    PurchaseCheckManager.getInstance().addListener((TrialDialog) dialog);
                }
            });
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PurchaseCheckManager.getInstance().removeListener((TrialDialog) dialog);
                }
            });
        }

        /**
         * The buy label is chosen in order: a discount greater than 0 gives the struck-through
         * title; otherwise an EMPTY price falls back to the generic buy string, and any other
         * price shows its display text.
         */
        private void updatePrice() {
            PurchaseType.PriceDiscount price = PurchaseType.getPrices(LaunchApplication.getCurrentProduct());

            if (price.discountPercent > 0) {
                buyButton.setText(TextFormatter.buildStrikethroughTitle(price, 11));
            } else {
                buyButton.setText(price.price == PurchaseType.Price.EMPTY ? activity.getString(R.string.in_app_buy) : price.price.display);
            }
        }

        /**
         * The trial layout is inflated separately and added inside the common dialog's container
         * view, which is then made visible. The title and message views stay hidden when their
         * text is null.
         */
        private void initViews(final ActionBarActivity activity, String title, String msg) {
            View commonDialog = activity.getLayoutInflater().inflate(R.layout.common_dialog, null);
            if (title != null) {
                TextView textView = (TextView) commonDialog.findViewById(R.id.common_dialog_title);
                textView.setText(title);
                textView.setVisibility(View.VISIBLE);
            }
            View trialDialog = activity.getLayoutInflater().inflate(R.layout.dialog_trial, null);
            if (msg != null) {
                TextView textView = (TextView) trialDialog.findViewById(R.id.message);
                textView.setText(msg);
                textView.setVisibility(View.VISIBLE);
            }
            buyButton = (Button) trialDialog.findViewById(R.id.buy);

            // The buy button must already be bound here, because updatePrice writes its label.
            updatePrice();

            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.startPurchase(activity, LaunchApplication.getCurrentProduct());

                    TrialDialog.this.dismiss();
                }
            });
            trialButton = (Button) trialDialog.findViewById(R.id.trial);
            trialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new trial request runs with this dialog as its argument on each tap. While
                    // it runs, the buy button is disabled so a purchase cannot start alongside it.
                    final TrialRequestTask trialRequest = new TrialRequestTask();
                    trialRequest.execute(TrialDialog.this);
                    buyButton.setEnabled(false);
                    // Replaces any earlier cancel listener, so cancelling the dialog cancels the
                    // latest trial request.
                    setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            trialRequest.cancel(true);
                        }
                    });
                }
            });
            ((ViewGroup) commonDialog.findViewById(R.id.view)).addView(trialDialog);
            ((ViewGroup) commonDialog.findViewById(R.id.view)).setVisibility(View.VISIBLE);
            setContentView(commonDialog);
        }

        /**
         * Called by the purchase manager while this dialog is registered; it only recomputes the
         * buy button label.
         */
        @Override
        public void onChanged() {
            updatePrice();
        }
    }

    /**
     * Confirms leaving a spelling game: Yes finishes the activity and No closes only the dialog.
     */
    public static class ExitSpellGameDialog extends Dialog {

        public ExitSpellGameDialog(final Activity activity) {
            super(activity, R.style.ContainerDialogTheme);
            setCancelable(true);
            setCanceledOnTouchOutside(false);
            initViews(activity);
        }

        private void initViews(final Activity activity) {
            View exitFromSpellGame = LayoutInflater.from(activity).inflate(R.layout.exit_from_spell_game, null);
            exitFromSpellGame.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
            exitFromSpellGame.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExitSpellGameDialog.this.dismiss();
                }
            });
            setContentView(exitFromSpellGame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Confirms clearing the spelling statistics for one language. On Yes it deletes them, clears
     * the list's adapter and finishes the activity.
     */
    public static class ClearStatisticsDialog extends Dialog {

        public ClearStatisticsDialog(final Activity activity, final ListView listView, final String language) {
            super(activity, R.style.ContainerDialogTheme);
            setCancelable(true);
            setCanceledOnTouchOutside(false);
            initViews(activity, listView, language);


        }

        private void initViews(final Activity activity, final ListView listView, final String language) {
            View clearStatistics = LayoutInflater.from(activity).inflate(R.layout.clear_statistics_spelling, null);
            clearStatistics.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The statistics store is opened, used for the one delete and closed again in
                    // the same click.
                    SpellStatistics spellStatistics = new SpellStatistics(activity).open();
                    spellStatistics.deleteLanguage(language);
                    spellStatistics.close();

                    // Clearing the adapter empties the list on screen before the activity
                    // finishes.
                    listView.setAdapter(null);
                    activity.finish();
                }
            });
            clearStatistics.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClearStatisticsDialog.this.dismiss();
                }
            });

            setContentView(clearStatistics, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }


    /**
     * A spinner with a message. It cannot be cancelled by the user, so the code that shows it must
     * dismiss it.
     */
    public static class ProgressDialog2 extends Dialog {

        public ProgressDialog2(Activity activity, CharSequence message) {
            super(activity, R.style.ContainerDialogTheme);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            initViews(activity, message);
        }

        private void initViews(Activity activity, CharSequence message) {
            View progressDialog = LayoutInflater.from(activity).inflate(R.layout.progress_dialog, null);
            ((TextView) progressDialog.findViewById(R.id.message)).setText(message);
            setContentView(progressDialog, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        public boolean onSearchRequested() {
            return false;
        }
    }

    /**
     * Same as ProgressDialog2 but with no text and a transparent theme; it likewise cannot be
     * cancelled and must be dismissed by its caller.
     */
    public static class ProgressNoTextDialog extends Dialog {

        public ProgressNoTextDialog(Activity activity) {
            super(activity, R.style.ContainerDialogTransparentTheme);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            initViews(activity);
        }

        private void initViews(Activity activity) {
            View progressDialog = LayoutInflater.from(activity).inflate(R.layout.progress_dialog_no_text, null);
            setContentView(progressDialog, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Confirms leaving a game. No cancels the dialog and Yes finishes the activity, then navigates
     * through the drawer for the current product.
     */
    public static class ExitGameDialog extends Dialog {

        public ExitGameDialog(final Activity activity) {
            super(activity, R.style.ContainerDialogTheme);
            setCancelable(true);
            setCanceledOnTouchOutside(false);
            initViews(activity);
        }

        private void initViews(final Activity activity) {
            View exitFromSpellGame = LayoutInflater.from(activity).inflate(R.layout.dialog_exit_from_game, null);
            exitFromSpellGame.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel rather than dismiss, so any cancel listener the caller set also runs.
                    ExitGameDialog.this.cancel();
                }
            });
            exitFromSpellGame.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                    // Go back to the list of the user's dictionaries
                    DrawerActions.navigate(null, activity, DrawerMenuItem.MY_DICTIONARIES_PRODUCT, LaunchApplication.getCurrentProduct());
                }
            });
            setContentView(exitFromSpellGame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        public boolean onSearchRequested() {
            return false;
        }
    }

    /**
     * Shown when a game has too few words. Its message depends on screen size and word count, and
     * Yes opens the group settings.
     */
    public static class EmptySetDialog extends Dialog {
        String title;
        String message;
        boolean useGroups;
        int wordCount;
        /**
         * Passed unchanged to the group settings screen as its offset.
         */
        int grouOffset;

        public EmptySetDialog(Activity activity, String title, String message, boolean useGroups, int wordCount, int grouOffset) {
            super(activity, R.style.ContainerDialogTheme);
            this.title = title;
            this.message = message;
            this.useGroups = useGroups;
            this.wordCount = wordCount;
            this.grouOffset = grouOffset;
            setCancelable(true);
            setCanceledOnTouchOutside(false);
            initViews(activity, title, message);
        }

        @Override
        public boolean onSearchRequested() {
            return false;
        }

        /**
         * Any count above 1 gives need_one_word on both screen sizes; otherwise a large screen
         * gives need_twelve_words and a smaller one need_six_words. For example, a count of 0 on a
         * phone gives need_six_words.
         */
        private String getEmptyMessage(int wordCount, Resources resources) {
            String emptyStr = "";
            if (DeviceUtils2.isLargeScreen()) {
                if (wordCount > 1) emptyStr = resources.getString(R.string.need_one_word);
                else emptyStr = resources.getString(R.string.need_twelve_words);
            } else {
                if (wordCount > 1) emptyStr = resources.getString(R.string.need_one_word);
                else emptyStr = resources.getString(R.string.need_six_words);
            }
            return emptyStr;
        }

        /**
         * Opens the group settings screen, records SlideLeft in the shared transition field,
         * applies the slide-left animation and closes the dialog.
         */
        private void openGroupSettings(Activity activity, IvsSettings ivsSettings, String title, String message) {
            // An empty list is passed, so the settings screen starts with no groups selected from
            // here.
            ArrayList<Integer> gameGroups = new ArrayList<Integer>();
            SettingsGamesActivityGroups.start(activity, gameGroups, title, message, useGroups, grouOffset);

            // The static field is set just before the transition is overridden, which needs to
            // follow the start call to affect that transition.
            DialogFactory.transitionStyle = SettingsGamesActivity.TransitionType.SlideLeft;
            activity.overridePendingTransition(R.anim.settings_slide_left_in, R.anim.settings_slide_left_out);
            this.dismiss();
        }

        private void initViews(final Activity activity, final String title, final String message) {
            final IvsSettings ivsSettings = new IvsSettings(activity.getApplicationContext());
            View emptySet = LayoutInflater.from(activity).inflate(R.layout.emptyset, null);
            // The message shown comes only from the word count and screen size; the title and
            // message arguments are used only by the Yes action.
            String emptyMessage = getEmptyMessage(wordCount, activity.getResources());
            ((TextView) emptySet.findViewById(R.id.message)).setText(emptyMessage);
            emptySet.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EmptySetDialog.this.cancel();
                }
            });
            emptySet.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGroupSettings(activity, ivsSettings, title, message);
                }
            });
            setContentView(emptySet, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

    }

    /**
     * Shows the win or lose layout with the answer word and a favourites toggle. New Game restarts
     * the activity with its own intent.
     */
    public static class WinLoseDialog extends Dialog {

        public WinLoseDialog(Activity activity, int currentDictionary, String word, Boolean result) {
            super(activity, R.style.ContainerDialogTheme);
            // It cannot be cancelled, so the user must leave through New Game or another control
            // in the layout.
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            initViews(activity, currentDictionary, word, result);
        }

        private void initViews(final Activity activity, final int currentDictionary, final String word, final Boolean result) {
            View resultDialog;
            // True inflates the win layout and false the lose layout.
            if (result)
                resultDialog = LayoutInflater.from(activity).inflate(R.layout.dialog_win, null);
            else
                resultDialog = LayoutInflater.from(activity).inflate(R.layout.dialog_lose, null);

            setContentView(resultDialog, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            FontHelper.TypefaceApplier.applyTypeface(
                    ((TextView) resultDialog.findViewById(R.id.answer)),
                    FontManager.getTypeface(activity, true, false));
            ((TextView) resultDialog.findViewById(R.id.answer)).setText(word);
            // The favourites store stays open for the dialog's whole life and is released by the
            // dismiss listener below.
            final FavoritesStore favoritesStore = (FavoritesStore) new FavoritesStore(activity.getApplicationContext()).open();
            // Looks up the word in the current dictionary with the fixed arguments -1, false and
            // false; the click handlers reuse this one item.
            final WordItem favoriteWord = LaunchApplication.getInstance().getOrCreateSession()
                    .getDictionary(currentDictionary).getWordItem(word, -1, false, false);
            final ImageView favouriteIV = (ImageView) resultDialog.findViewById(R.id.icon_favourites);

            // The disabled-style icon means the word is already a favourite, matching what
            // toggleFavourite sets.
            favouriteIV.setBackgroundResource(favoritesStore.containsWord(favoriteWord) ? R.drawable.icn_add_favorites_dis : R.drawable.icn_add_favorites);

            favouriteIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside demo mode the toggle always runs. In demo mode a word found
                    // searchable in the current dictionary opens the demo dialog instead, and any
                    // other word is toggled.
                    if (!LaunchApplication.isDemoMode()) {
                        toggleFavourite(activity, favoritesStore, favoriteWord, favouriteIV);
                    } else {
                        if (isFavourite(favoriteWord, currentDictionary)) {
                            Dialog isDemo = new IsDemoDialog((ActionBarActivity) activity);
                            isDemo.setCancelable(true);
                            isDemo.show();
                        } else {
                            toggleFavourite(activity, favoritesStore, favoriteWord, favouriteIV);
                        }
                    }
                }

            });

            resultDialog.findViewById(R.id.new_game).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The current intent is started again before the activity finishes, so the new
                    // instance replaces it without returning to the previous screen.
                    activity.startActivity(activity.getIntent());
                    activity.finish();
                    dismiss();
                }

            });
            // Releasing here ties the store to this dialog, since every way out dismisses it.
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    favoritesStore.release();
                }
            });
        }

        /**
         * Adds the word when it is not stored and removes it from the root otherwise. The icon and
         * toast always match the new state: added shows the disabled icon and the positive toast.
         */
        private void toggleFavourite(Context context, FavoritesStore favoritesStore, WordItem favoriteWord, ImageView icon) {
            if (!favoritesStore.containsWord(favoriteWord)) {
                favoritesStore.addWord(favoriteWord);
                icon.setBackgroundResource(R.drawable.icn_add_favorites_dis);
                ToastUtils.showWordListToast((Activity) context, true, ResultsFragment.ToggleTarget.FAVOURITES);
            } else {
                favoritesStore.removeFromRoot(favoriteWord);
                icon.setBackgroundResource(R.drawable.icn_add_favorites);
                ToastUtils.showWordListToast((Activity) context, false, ResultsFragment.ToggleTarget.FAVOURITES);
            }
        }

        /**
         * Despite its name, this returns whether the word is searchable in the current dictionary;
         * it does not check the favourites store.
         */
        private boolean isFavourite(WordItem favoriteWord, int currentDictionary) {
            return DictionaryUtils.WordChecker.isWordSearchable(favoriteWord,
                    LaunchApplication.getInstance().getOrCreateSession().getDictionary(currentDictionary));
        }
    }
}

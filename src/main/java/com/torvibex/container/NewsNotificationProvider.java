/*
 * Supplies the news component with app-specific settings: the activity to open from a
 * notification, icons, on/off switches, standalone or container mode, and string constants drawn
 * from the product catalog, resources and build. The context from the latest constructor call is
 * kept in a static field shared by all instances. Every method that needs a context uses that
 * field.
 */
package com.torvibex.container;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.dictionary.TestModeDialog;
import com.evrivo.core.HardcodedConstants;

import shdd.android.components.news.NewsConfiguration;
import shdd.android.components.news.NewsManager;

public final class NewsNotificationProvider implements NewsConfiguration.Provider {

    private static Context appContext;

    public NewsNotificationProvider(Context context) {
        appContext = context;
    }

    @Override
    public PendingIntent getNotificationIntent(NewsManager.AdsType type, Bundle extras) {
        // Request code 0 with FLAG_UPDATE_CURRENT means each call reuses one pending intent and
        // replaces its extras with the newest ones.
        return PendingIntent.getActivity(appContext, 0, buildNewsIntent(type, extras), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent buildNewsIntent(NewsManager.AdsType type, Bundle extras) {
        // NEW_TASK with CLEAR_TASK opens NewsActivity as the root of a fresh task. The caller's
        // extras are added after the fixed notification marker and type, so a key of the same name
        // in extras overrides them.
        return new Intent(appContext, NewsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).
                        putExtra("ads_from_notification", true).putExtra("ads_type", type).putExtras(extras);
    }

    @Override
    public boolean isNotificationsEnabled() {
        return SettingsActivity.isNewsNotificationsEnabled();
    }

    @Override
    public int getNotificationIcon() {
        return R.drawable.ic_stat_notify_news;
    }

    @Override
    public int getAppIcon() {
        return R.drawable.icon;
    }

    @Override
    public String getConstant(NewsConfiguration.Constant constant) {
        switch (constant) {
            case HARDCODEDCONSTANTS_APPSTORE_BUILD_ADSMODIFICATIONNAME:
                // Only one store build gets a fixed modification name; every other build returns
                // null.
                switch (HardcodedConstants.AppStore.BUILD) {
                    case SAMSUNG:
                        return "samsung";
                    default:
                        return null;
                }

            // A single-product catalog reports that product's code; otherwise the catalog id is
            // used.
            case CATALOG_OR_PRODUCT_ID:
                return ProductCatalog.getInstance().hasSingleProduct() ?
                    ProductCatalog.getInstance().getProducts2().get(0).code : ProductCatalog.getInstance().getId();

            case ADS_NOTIFICATION_BANNER_TITLE:
                return appContext.getString(R.string.news_banner_notification);
            case LOCALE:
                // Only the language part of the current locale is passed, without any region.
                return appContext.getResources().getConfiguration().locale.getLanguage();
            default:
                return null;
        }
    }

    @Override
    public NewsConfiguration.Mode getMode() {

        return ProductCatalog.getInstance().hasSingleProduct() ?
                NewsConfiguration.Mode.STANDALONE_MODE :
                NewsConfiguration.Mode.CONTAINER_MODE;
    }

    @Override
    public String getPrcs() {
        return NewsTargeting.getStoredPrcs();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getClientId() {
        return "0";
    }

    @Override
    public Context getContext() {
        return appContext;
    }

    @Override
    public boolean isDevelMode() {
        return TestModeDialog.getTestModeFlag(appContext, "KEY_NEWS_DEVEL", false);
    }
}

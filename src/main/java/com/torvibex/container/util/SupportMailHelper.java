/*
 * Builds the text and the intent for a support e-mail. buildSupportInfo collects the OS version,
 * device model, app version, package name, free external and internal storage, screen size and
 * search engine version, one "label: value;" line each, through appendInfoLine. getDictionaryTitle
 * joins catalog or brand product text with the app version. createMailIntent wraps an address,
 * subject and body in a mailto: ACTION_SENDTO intent, which sendSupportMail starts.
 */
package com.torvibex.container.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.AboutActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.PictureDictionaryBranding;
import com.evrivo.jni.engine.Native;

import java.text.DecimalFormat;

public class SupportMailHelper {

    public static String getAppVersionName(Context context) {
        try {
            // The lookup of the app's own package is expected to succeed, so a failure is rethrown
            // unchecked.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Can't receive own app version name", e);
        }
    }

    private static double availableGigabytes(final StatFs extDir) {
        // Available blocks times block size gives free bytes, and dividing by 1024³ gives
        // gigabytes: 262,144 blocks of 4,096 bytes is 1,073,741,824 bytes, which is 1.0.
        return (double) (extDir.getAvailableBlocks() * (double) extDir.getBlockSize()) / 1073741824.0d;
    }

    public static String buildSupportInfo(Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        // If the package lookup fails, the exception is logged and the text built so far is
        // returned, leaving out the later lines.
        try {
            String state;
            double availableSpace;
            String dictVersion;
            String modelDevice = Build.MANUFACTURER + " " + Build.MODEL;
            stringBuilder.append('\n');
            stringBuilder.append(context.getString(R.string.device_information_mail_title)).append("\n");
            stringBuilder = appendInfoLine(context, stringBuilder, R.string.android_version_mail_text, Build.VERSION.RELEASE);
            stringBuilder = appendInfoLine(context, stringBuilder, R.string.support_mail_text_device_model, modelDevice);
            dictVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            stringBuilder = appendInfoLine(context, stringBuilder, R.string.support_mail_text_dictionary_version, dictVersion);
            stringBuilder = appendInfoLine(context, stringBuilder, R.string.support_mail_text_package_name, context.getPackageName());
            // #.## prints at most two decimals and drops trailing zeros, so 2.0 prints as 2; the
            // decimal separator follows the default locale.
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            String sdCardStatus = Environment.getExternalStorageState();
            // External free space is read only when storage is mounted; otherwise the same label
            // gets the not-mounted text.
            if (Environment.MEDIA_MOUNTED.equals(sdCardStatus)) {
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                availableSpace = availableGigabytes(stat);
                state = decimalFormat.format(availableSpace) + " Gb";
                stringBuilder = appendInfoLine(context, stringBuilder, R.string.support_mail_text_external_space, state);
            } else {
                stringBuilder = appendInfoLine(context, stringBuilder, R.string.support_mail_text_external_space,
                        context.getString(R.string.support_mail_text_card_not_mounted));
            }
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            Double availableSpace2 = availableGigabytes(stat);
            state = decimalFormat.format(availableSpace2) + " Gb";
            stringBuilder = appendInfoLine(context, stringBuilder, R.string.support_mail_text_internal_space, state);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Height is written before width, for example 1920x1080 on a portrait screen.
            state = new StringBuilder().append(metrics.heightPixels).append("x").append(metrics.widthPixels).toString();
            stringBuilder = appendInfoLine(context, stringBuilder, R.string.support_mail_text_screen_resolution, state);
            dictVersion = String.format("Slovoed\u2122 %d.%d", Native.getEngineVersion(), Native.getEngineBuild());
            stringBuilder = appendInfoLine(context, stringBuilder, R.string.support_mail_text_search_engine, dictVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    public static String getDictionaryTitle(Context context, Product2 product){
        // With more than one product and a branding other than PictureDictionaryBranding, the
        // title is the app name and version, plus the current product's text when product is
        // non-null. Otherwise it is the first active product's text followed by the version.
        return !ProductCatalog.getInstance().hasSingleProduct() && !(BrandSpecs.getInstance() instanceof PictureDictionaryBranding) ? ProductCatalog.getInstance().getAppName() + ", "
                        + getAppVersionName(context) + (product == null ? "" : ", " + LaunchApplication.getCurrentProduct().getText(" ", true))
                : BrandSpecs.getInstance().getFirstActiveProduct().getText(" ", true) + ", " + getAppVersionName(context);
    }

    private static StringBuilder appendInfoLine(Context context, StringBuilder stringBuilder, int paramKey, String param) {
        String separator = ": ";
        // Appends one line and returns the same builder instance it received.
        stringBuilder.append(context.getString(paramKey)).append(separator).append(param).append(";\n");
        return stringBuilder;
    }

    public static Intent createMailIntent(String paramEmailAddress, String paramSubject, String paramMessage) {
        // Subject and body are percent-encoded so that spaces and line breaks survive in the URI;
        // the address is inserted as given.
        String url = "mailto:" + paramEmailAddress + "?subject=" + Uri.encode(paramSubject) + "&body=" + Uri.encode(paramMessage);
        return new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
    }

    public static void sendSupportMail(Context context, String paramEmailAddress, String paramSubject, String paramMessage) throws ActivityNotFoundException {
        Intent intent = createMailIntent(paramEmailAddress, paramSubject, paramMessage);
        // If no app handles mailto:, startActivity throws ActivityNotFoundException to the caller,
        // as the signature declares.
        context.startActivity(intent);
    }

    public static boolean isMainScreen(Activity activity) {
        return activity instanceof WordsActivity || activity instanceof AboutActivity;
    }
}

/*
 * Branding for serial-key activation that reads its product list from an online catalog. It
 * supplies the activation server base address, the serial keyword, the product file name and a TLS
 * socket factory built by SslSocketFactories. Search input has its accents removed, and the
 * action-bar subtitle is hidden for additional-info lists.
 */
package com.evrivo.branding;

import android.content.Context;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.games.GameHelper;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.wrappers.engine.JNIEngine;

import javax.net.ssl.SSLSocketFactory;

import shdd.android.components.activation.http.SslSocketFactories;

public class SerialKeyBranding extends BrandSpecs {

    @Override
    public String getBackyardUrl() {
        return "https://app-server.example/application/";
    }

    @Override
    public String getSerialKeyword() {
        return "serial";
    }

    @Override
    public boolean isOnlineCatalog() {
        return true;
    }

    @Override
    public String getProductFileName() {
        return "psg.shdd:drofa";
    }


    @Override
    public String getBarSubtitle(Dictionary currentDictionary, ActionBarActivity activity, WordItem headwordItem) {
        // Entries from additional-info lists show no subtitle; all others use the base subtitle.
        if(currentDictionary.getHeader().getListType() == JNIEngine.eWordListType.ADDITIONAL_INFO)
            return null;
        return super.getBarSubtitle(currentDictionary, activity, headwordItem);
    }

    @Override
    public SSLSocketFactory getSslSocketFactory() {
        return SslSocketFactories.create();
    }

    @Override
    public String getIvsMyText(Context context) {
        return context.getString(R.string.ivs_my);
    }

    @Override
    public String prepareSearchText(String input) {
        // Accents are removed before searching, so accented and plain spellings of a word are
        // searched the same way.
        return GameHelper.stripAccents(input);
    }


}

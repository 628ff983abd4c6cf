package com.torvibex.dictionary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.catalog.HideSettings;

/**
 * Switches the article preview between showing it as the hide settings leave it and marking its
 * blocks, where a tap on a block hides it or shows it again.
 */
public class SettingsHideBlocksControlFragment extends Fragment {

    public interface PreviewCallback {
        void onTextChanged(String html);

        WebView getWebView();
    }

    /**
     * The page's "hbs" object calls done() once the blocks are styled and changed() when the user
     * taps a block.
     */
    public static class HbsBridge {
        @JavascriptInterface
        public void done() {
            onDone();
        }

        @JavascriptInterface
        public void changed(String name, boolean hidden) {
            HideSettings.forProduct(LaunchApplication.getCurrentProduct()).setHidden(name, hidden);
        }

        protected void onDone() {
        }
    }

    PreviewCallback preview;
    String html;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_checkbox_item, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.hide_blocks_edit);
        view.findViewById(R.id.summary).setVisibility(View.GONE);
        view.findViewById(R.id.chevron).setVisibility(View.GONE);
        ((CheckBox) view.findViewById(R.id.checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked) {
                    preview.getWebView().loadUrl("javascript:hbs.control('"
                            + HideSettings.forProduct(LaunchApplication.getCurrentProduct()).getHiddenList() + "')");
                } else {
                    preview.onTextChanged(html);
                }
            }
        });
        return view;
    }
}

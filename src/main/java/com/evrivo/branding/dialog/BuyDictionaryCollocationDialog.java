/*
 * Shows a purchase prompt with a content message, a buy button that carries a price label and a
 * restore-purchases button. onCreate resolves all three labels before the base class runs its own
 * setup. The base class then calls createContentView, which inflates the content layout, wires the
 * buttons and applies the stored labels. onCreateView only adjusts the title view that the base
 * dialog built.
 */
package com.evrivo.branding.dialog;

import android.os.Bundle;
import android.text.Spannable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.RestoreManager;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class BuyDictionaryCollocationDialog extends CommonDialogFragment
{
    /**
     * Built once in onCreate from the current product's branding config; it is kept as a Spannable
     * so any styling in the price span carries over to the button text.
     */
    private Spannable buyLabel;
    private String restoreLabel;

    private TextView contentView;
    private Button buyButton;
    private Button restoreButton;
    private String contentLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView =  super.onCreateView(inflater, container, savedInstanceState);

        // The title belongs to the base dialog's layout, not to the content layout, so it is
        // looked up on the root view returned by super.
        TextView dialogTitle = (TextView) rootView.findViewById(com.langenscheidt.german.phrasebooks.R.id.common_dialog_title);
        dialogTitle.setGravity(Gravity.CENTER);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All three labels are read before super.onCreate, so they are already set when base-class
        // setup later leads to createContentView.
        buyLabel= BrandSpecs.getInstance().buildPriceSpan(getActivity(), LaunchApplication.getCurrentProduct().getBrandingConfig());
        restoreLabel = ResourceUtils.getStringByName("demo_head_restore_purchases");
        contentLabel= ResourceUtils.getStringByName("demo_content_buy_dictionary");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentLayout =  inflater.inflate(ResourceUtils.getLayoutId("collocation_buy_dictionary_dialog_fragment"), container, false);

        contentView = (TextView) contentLayout.findViewById(ResourceUtils.getIdResourceId("content_text"));
        buyButton = (Button)contentLayout
                .findViewById(ResourceUtils.getIdResourceId("dialog_btn_buy"));
        restoreButton = (Button)contentLayout
                .findViewById(ResourceUtils.getIdResourceId("dialog_btn_restore"));
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity must be an ActionBarActivity, or this cast fails with a
                // ClassCastException when the button is tapped.
                AppUtils.startPurchase((ActionBarActivity) getActivity(), LaunchApplication.getCurrentProduct());
            }
        });
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null listener means this dialog receives no callback when the restore
                // completes.
                AppUtils.restorePurchases((ActionBarActivity) getActivity(), false, (RestoreManager.RestoreListener) null);
            }
        });
        contentView.setText(contentLabel);
        buyButton.setText(buyLabel);
        restoreButton.setText(restoreLabel);
        return contentLayout;
    }
}

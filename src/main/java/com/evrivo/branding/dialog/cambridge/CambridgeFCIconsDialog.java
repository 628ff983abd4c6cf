/*
 * DialogFragment showing a fixed layout that is looked up by name, with no message data and no
 * buttons wired. It only applies the default typeface to the title and three numbered lines, and
 * it closes on a touch outside.
 */
package com.evrivo.branding.dialog.cambridge;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.torvibex.container.FontHelper;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.ResourceUtils;

public class CambridgeFCIconsDialog extends DialogFragment {
    /**
     * The view id is resolved by name at runtime through ResourceUtils rather than an R constant.
     */
    private TextView findTextViewById(View parentView, String id) {
        return (TextView) parentView.findViewById(ResourceUtils.getIdResourceId(id));
    }

    private void applyTypeface(View parentView) {
        final String[] ids = new String[]{"title_icons", "msg_num_0", "msg_num_1", "msg_num_2"};
        for (String id : ids) {
            FontHelper.TypefaceApplier.applyTypeface(findTextViewById(parentView, id), FontManager.getDefaultTypeface(getContext()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(ResourceUtils.getLayoutId("cambridge_fc_icons_dialog"), null);
        applyTypeface(contentView);
        return contentView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Unlike CambridgeFCDialog, a touch outside closes this dialog.
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }
}

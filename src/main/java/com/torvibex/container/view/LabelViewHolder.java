/*
 * Finds a label's title and subtitle views. A root that is itself a TextView serves as the title
 * and leaves the subtitle null; otherwise both are looked up inside the hidden root.
 */
package com.torvibex.container.view;

import android.support.v7.appcompat.R;
import android.view.View;
import android.widget.TextView;

public class LabelViewHolder {
	public final View root;
	public final TextView titleText;
	public final TextView subtitleText;

	public LabelViewHolder(View root) {
		this.root = root;
		root.setVisibility(View.GONE);
		titleText = (TextView) (root instanceof TextView ? root : root.findViewById(R.id.text));
		subtitleText = (TextView) (root instanceof TextView ? null : root.findViewById(com.langenscheidt.german.phrasebooks.R.id.text_extra));
	}
}

/*
 * Attaches catalog components to the fixed download buttons of a product layout. bindButtons puts
 * picture components first and sound components after them in the returned array, and hides each
 * layout slot left without a component. Each holder's button starts hidden and reveals the shared
 * root when it appears.
 */
package com.torvibex.container.view;

import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.widget.DownloadButton;

import java.util.List;

public class DownloadButtonHolder {
	public final DownloadButton button;

	public DownloadButtonHolder(final View root, DownloadButton button, Component component) {
		this.button = button;
		button.hide();
		button.setComponent(component);
		// The button runs this when it becomes visible, so the root stays hidden until at least
		// one button shows.
		button.setOnAppearCallback(new Runnable() {
			@Override
			public void run() {
				root.setVisibility(View.VISIBLE);
			}
		});
	}

	public static DownloadButtonHolder[] bindButtons(Product2 product, View root) {
		// Sounds pass through BrandSpecs.filterComponents while pictures do not, so branding can
		// drop only sound buttons.
		List<Component> sounds = BrandSpecs.getInstance().filterComponents(product.getItemsOfTypes(false, new Component.ComponentType[]{Component.ComponentType.SOUND}));
		int[] soundButtonIds = {R.id.sound1, R.id.sound2, R.id.sound3, R.id.sound4};
		//NOTE: the layout has a single "pict" button.
		List<Component> picts = product.getItemsOfTypes(false, new Component.ComponentType[]{Component.ComponentType.PICT});
		int[] pictButtonIds = {R.id.pict1};
		DownloadButtonHolder[] buttons = new DownloadButtonHolder[picts.size() + sounds.size()];
		int i = 0;
		for (; i < picts.size(); i++) {
			buttons[i] = new DownloadButtonHolder(root, (DownloadButton) root.findViewById(pictButtonIds[i]), picts.get(i));
		}
		// Continues from where the previous loop stopped: with one picture nothing is hidden, and
		// with none the single slot is hidden. Sounds work the same way with four slots, so two
		// sounds hide sound3 and sound4.
		for (; i < pictButtonIds.length; i++) {
			root.findViewById(pictButtonIds[i]).setVisibility(View.GONE);
		}
		int s = 0;
		for (; s < sounds.size(); s++) {
			buttons[picts.size() + s] = new DownloadButtonHolder(root, (DownloadButton) root.findViewById(soundButtonIds[s]), sounds.get(s));
		}
		for (; s < soundButtonIds.length; s++) {
			root.findViewById(soundButtonIds[s]).setVisibility(View.GONE);
		}
		return buttons;
	}
}

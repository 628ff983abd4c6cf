/*
 * Holds the badge views of one product row and turns badges on from the product's flags and brand
 * settings. The constructor hides the root and every badge. Each badge that bindProduct shows goes
 * through setViewVisibility, which also reveals the root, so the root appears only once at least
 * one badge is shown. bindProduct only makes views visible and never hides one.
 */
package com.torvibex.container.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.util.ResourceUtils;
import com.evrivo.branding.BrandSpecs;

import java.util.Locale;

public class BadgeViewHolder {
	public final View root;
	public final TextView newText;
	public final TextView freeText;
	public final TextView discountText;
	public final ImageView discountImage;
	public final View bestsellerBadge;

	public BadgeViewHolder(View root) {
		this.root = root;
		root.setVisibility(View.GONE);
		newText = (TextView) root.findViewById(R.id.neu);
		newText.setVisibility(View.GONE);
		freeText = (TextView) root.findViewById(R.id.frei);
		freeText.setVisibility(View.GONE);
		bestsellerBadge = root.findViewById(R.id.bestseller);
		bestsellerBadge.setVisibility(View.GONE);
		discountText = (TextView) root.findViewById(R.id.discount_text);
		discountText.setVisibility(View.GONE);
		discountImage = (ImageView) root.findViewById(R.id.discount_image);
		discountImage.setVisibility(View.GONE);
	}

	/**
	 * Only VISIBLE propagates to the root; hiding one badge leaves the root as it is, since other
	 * badges may still be showing.
	 */
	public void setViewVisibility(View view, int visibility) {
		view.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			root.setVisibility(visibility);
		}
	}

	public BadgeViewHolder bindProduct(Product2 product) {
		//binds the visibility of the badges
		PurchaseType.PriceDiscount discount = product.getBrandingConfig();
		if (product.isNew && BrandSpecs.getInstance().isNewTagShown()) {
			newText.setText(BrandSpecs.getInstance().getNewTagText());
			setViewVisibility(newText, View.VISIBLE);
		}
		if (product.isFree) {
			freeText.setText(ResourceUtils.getStringByName("tag_frei"));
			setViewVisibility(freeText, View.VISIBLE);
		}
		if (BrandSpecs.getInstance().isBestsellerEnabled() && product.supportsLocale(Locale.getDefault())) {
			setViewVisibility(bestsellerBadge, View.VISIBLE);
		}
		// The discount badge appears only for products not available locally; a discountPercent of
		// 0 or less shows nothing.
		if (!product.isAvailableLocally() && discount.discountPercent > 0 && BrandSpecs.getInstance().isDiscountBadgeEnabled()) {
			// Locale.US keeps the digits plain; a discountPercent of 30 yields "-30%", where the
			// doubled percent sign prints one literal percent.
			discountText.setText(String.format(Locale.US, "-%d%%", discount.discountPercent));
			setViewVisibility(discountText, View.VISIBLE);
		}
		return this;
	}
}

/*
 * Shows one advertisement banner in the child image view with id banner. setAd turns the ad's
 * banner bytes into a drawable, fades it in and wires a click that opens the ad's link; a null ad
 * hides the banner. The ad last drawn is kept in lastAd and compared with the next one to decide
 * whether the banner is built again.
 */
package com.evrivo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.langenscheidt.german.phrasebooks.R;

import java.io.ByteArrayInputStream;
import java.net.URL;

import shdd.android.components.news.data.Advertisement;
import shdd.android.components.news.utils.AdvertisementUtils;

public class AdsView extends LinearLayout {
    /**
     * Ad whose banner was built most recently; it stays null until setAd first builds a banner and
     * is compared with each incoming ad.
     */
    private Advertisement lastAd;

    public AdsView(Context context) {
        super(context);
    }

    public AdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private ImageView showBanner(BitmapDrawable drawable) {

        // The banner is looked up by id on each call, so the inflated content must contain a view
        // with id banner that is an ImageView.
        ImageView banner = (ImageView) findViewById(R.id.banner);

        // A fresh fade from fully transparent to opaque over 400 ms runs each time a new drawable
        // is set; FIT_XY stretches the image to the view's bounds without keeping its aspect
        // ratio.
        final AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setDuration(400);

        banner.setScaleType(ImageView.ScaleType.FIT_XY);
        banner.setImageDrawable(drawable);
        banner.startAnimation(fadeIn);

        return banner;
    }

    private void setBannerLink(ImageView banner, final Advertisement ad) {
        final URL link = ad.getLink();
        // The link is opened as an ACTION_VIEW intent from this view's context; with no link the
        // old listener is cleared, so a click never opens the previous ad's link.
        if (link != null) {
            banner.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(link.toString()));
                    getContext().startActivity(intent);
                }
            });
        } else {
            banner.setOnClickListener(null);
        }
    }

    private void setBannerVisibility(int visibility) {
        findViewById(R.id.banner).setVisibility(visibility);
    }

    public void setAd(Advertisement ad) {
        // A null ad only hides the banner; lastAd and the current image are left as they were.
        if (ad == null) {
            setBannerVisibility(View.GONE);
        } else if (!ad.equals(lastAd) || AdvertisementUtils.isSameAd(ad, lastAd)) {

            // The banner bytes are decoded through a stream with the app's resources, so the
            // bitmap is scaled for the screen density.
            byte[] binary = ad.getBanner(null).getBytes();
            Resources res = getContext().getResources();
            BitmapDrawable drawable = new BitmapDrawable(res, new ByteArrayInputStream(binary));

            ImageView banner = showBanner(drawable);
            setBannerLink(banner, ad);

            // The banner is made visible only after the image and link are in place, and lastAd is
            // updated last.
            setBannerVisibility(View.VISIBLE);

            lastAd = ad;
        }
    }
}

/*
 * Shows one dictionary image full screen in a WebView. onCreate sets up the view, then
 * loadImagePage reads the "tag" and "url" extras, works out a scale factor, and loads a small HTML
 * page that centers the image. For "img" the URL path is an integer image id read from the current
 * dictionary. For "extimage" it is a TMetadataExtKey that is routed to the matching image source.
 * Both paths share decodeScale, and each falls back to a scale of 1 on any failure.
 */
package com.torvibex.dictionary;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryImageSource;
import com.evrivo.jni.engine.TMetadataExtKey;

public class TranslationImageActivity extends ActionBarActivity {

  private WebView webView;
  private CoreController engine;

  /**
   * Turns the URL path into a numeric image id: "/42.jpg" becomes "42" after the slash and suffix
   * are stripped, then parseInt. A non-numeric path throws, is caught, and yields 1.
   */
  private float getImageScale(String url) {
    Dictionary currDictionary = engine.getCurrentDictionary();
    if (currDictionary != null) {
      try {
        String imageIndex = Uri.parse(url).getPath();
        if (!TextUtils.isEmpty(imageIndex)) {
          if (imageIndex.startsWith("/")) imageIndex = imageIndex.substring(1);
          if (imageIndex.endsWith(".jpg"))
            imageIndex = imageIndex.substring(0, imageIndex.length() - 4);
          int dId = Integer.parseInt(imageIndex);
          // An id of -1 skips the lookup and also ends at scale 1.
          if (dId != -1) {
            byte[] data = currDictionary.getImageData(dId, -1);
            Float scale = decodeScale(data);
            if (scale != null)
              return scale;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return 1f;
  }

  /**
   * Decodes only the bounds, so no bitmap is allocated, then fits the image to the screen without
   * enlarging it: a 2000x1000 image on a 1080x1920 screen gives min(0.54, 1.92, 1) = 0.54. Null
   * data yields null.
   */
  private Float decodeScale(byte[] data) {
    Float scale = null;
    if (data != null) {
      BitmapFactory.Options opt = new BitmapFactory.Options();
      opt.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(data, 0, data.length, opt);

      int screenWidth = getResources().getDisplayMetrics().widthPixels;
      int screenHeight = getResources().getDisplayMetrics().heightPixels;
      float scaleX = (float) screenWidth / (float) opt.outWidth;
      float scaleY = (float) screenHeight / (float) opt.outHeight;
      scale = Math.min(Math.min(scaleX, scaleY), 1f);
    }
    return scale;
  }

  /**
   * The viewport uses device pixels plus the initial scale when one is given, and the body is a
   * centered -webkit-box so the image sits in the middle both horizontally and vertically.
   */
  private String buildHtml(String url, Float scale) {
    StringBuilder html = new StringBuilder();
    html.append("<html>");
    html.append("<head>");
    html.append("<meta name=\"viewport\" content=\"target-densitydpi=device-dpi");
    if (scale != null)
      html.append(", initial-scale=").append(scale);
    html.append("\">");
    html.append("</head>");
    html.append("<body style='margin:0; padding:0; outline:0; "
        + "width:100%; " + "height:100%; " + "display:-webkit-box;" + "-webkit-box-orient:horizontal;" + "-webkit-box-pack:center;" + "-webkit-box-align:center;" + "'>");
    html.append("<img style='" + "width: auto; " + "height:auto;" + "' src=\"").append(url);
    
    html.append("\">");
    html.append("</body>");
    html.append("</html>");
    return html.toString();
  }

  /**
   * Strips the path the same way as getImageScale, but parses the remainder as a TMetadataExtKey
   * whose dictionaryId selects the image source; any exception, including a missing source, gives
   * 1.
   */
  private float getExtImageScale(String url) {
    try {
      String imageIndex = Uri.parse(url).getPath();
      if (imageIndex.startsWith("/")) imageIndex = imageIndex.substring(1);
      if (imageIndex.endsWith(".jpg")) imageIndex = imageIndex.substring(0, imageIndex.length() - 4);
      TMetadataExtKey id = TMetadataExtKey.parse(imageIndex);
      DictionaryImageSource imageSource = (DictionaryImageSource) engine.getDictionaries().getImageSources().get(id.dictionaryId);
      byte[] data = imageSource.loadImage(id);
      Float scale = decodeScale(data);
      if (scale != null)
        return scale;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 1f;
  }

  private void loadImagePage() {
    Intent intent = getIntent();
    if (intent != null) {
      // If the caller left the current translation marked busy, it is released here.
      if (intent.getBooleanExtra("holding_translate_busy", false)
          && (engine.getCurrentTranslation() != null))
        engine.getCurrentTranslation().setBusy(false);

      String tag = intent.getStringExtra("tag");
      StringBuilder result = new StringBuilder();
      String url = intent.getStringExtra("url");
      // Any other tag loads an empty page.
      if (tag.equals("img") || tag.equals("extimage")) {
        Float scale = (tag.equals("extimage")) ? getExtImageScale(url)
            : getImageScale(url);
        // setInitialScale takes a percentage, so 0.54 becomes 54; it is applied only from KitKat
        // up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
          webView.setInitialScale((int) (100 * scale)); 
          webView.setPadding(0, 0, 0, 0);
        }
        result.append(buildHtml(url, scale));
      }
      webView.loadDataWithBaseURL("shdd:/translation", result.toString(), "text/html", null, null);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    engine = ((LaunchApplication) getApplication()).getOrCreateSession();
    // Without a loaded dictionary no image can be resolved, so the activity finishes at once.
    if (engine.isDictionaryLoaded()) {
      getSupportActionBar().hide();
      View v = getLayoutInflater().inflate(R.layout.web_image, null);
      setContentView(v);
      webView = (WebView) findViewById(R.id.webImage);
      // Built-in zoom and the wide viewport let pinch zoom and the page's viewport meta tag take
      // effect.
      webView.getSettings().setBuiltInZoomControls(true);
      webView.getSettings().setUseWideViewPort(true);
      loadImagePage();
      if (BrandSpecs.getInstance().getThemeHelper() != null) {
        BrandSpecs.getInstance().getThemeHelper().applyCachedBackground(true, v).applyCachedBackground(true, webView);
      }
    } else
      finish();
  }
}

/*
 * Shows one dictionary image in a WebView, sized at first to fit the screen. onCreate sets up zoom
 * controls and wide-viewport support. It then calls loadImage, which reads the "tag" and "url"
 * intent extras. For "img", loadImage wraps the URL in a small HTML page whose viewport
 * initial-scale comes from getImageScale. getImageScale resolves the numeric image id in the URL
 * path against the session's current dictionary.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebView;

import com.langenscheidt.german.phrasebooks.R;
import com.evrivo.core.Dictionary;

public class WebImage extends Activity {
    WebView webView;

    /**
     * Returns 1 unless the image is larger than the screen in some dimension. In that case it
     * returns the ratio that fits whichever dimension overshoots the screen by more pixels.
     * Example: a 2000x1000 image on a 1080x1920 screen overshoots by -920 in height and 920 in
     * width, so it fits by width: 1080/2000 = 0.54.
     */
    private float getImageScale(String url) {
        Dictionary dictionary = ((LaunchApplication)getApplicationContext())
                .getOrCreateSession().getCurrentDictionary();
        try {
            if (dictionary != null) {
                Uri imageURI = Uri.parse(url);
                String path = imageURI.getPath();
                if (!TextUtils.isEmpty(path)) {
                    if (path.startsWith("/"))
                        path = path.substring(1);
                    if (path.endsWith(".jpg")) {
                        path=path.substring(0, path.length() - 4);
                    }
                    // A path such as "/42.jpg" becomes "42". A non-numeric path makes parseInt
                    // throw, and the catch below turns that into the default scale 1.
                    int id = Integer.parseInt(path);
                    if (id != -1) {
                        byte[] imageData = dictionary.getImageData(id, -1);
                        if (imageData != null) {
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            // Only the dimensions are decoded into outWidth and outHeight; no
                            // bitmap is allocated for this measurement.
                            opts.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
                            final int screenWidth = getResources().getDisplayMetrics().widthPixels;
                            final int screenHeight = getResources().getDisplayMetrics().heightPixels;

                            boolean maxfitByHeight = (opts.outHeight - screenHeight) >= (opts.outWidth - screenWidth);
                            if(opts.outHeight > screenHeight || opts.outWidth > screenWidth) {
                                return maxfitByHeight ? (float) screenHeight / (float) opts.outHeight : (float) screenWidth / (float) opts.outWidth;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return 1;
    }

    private void loadImage() {
        Intent i = getIntent();
        if (i != null) {
            String tag = i.getStringExtra("tag");
            StringBuilder sb = new StringBuilder();
            String url = i.getStringExtra("url");
            if (tag.equals("img")) {
                float scale = getImageScale(url);

                sb.append("<html>");
                sb.append("<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, initial-scale=");
                sb.append(scale);
                sb.append("\">");
                sb.append("<img style='width: auto; height:auto;' src=\"").append(url == null ? "" : TextUtils.htmlEncode(url));
                sb.append("\">");
                sb.append("</html>");
            } else if (tag.equals("table")) {
            }

            // For any tag other than "img" the builder stays empty and a blank page is loaded.
            webView.loadDataWithBaseURL("shdd:/translation", sb.toString(), "text/html", null, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.web_image);
        webView = (WebView) findViewById(R.id.webImage);
        // These settings are applied before loadImage so the page's viewport initial-scale takes
        // effect and the user can still pinch-zoom from it.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        loadImage();

    }
}

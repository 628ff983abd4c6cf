/*
 * A TextView that, in every constructor, replaces its typeface with one of three font assets
 * bundled under fonts/, chosen from the android:textStyle value.
 */
package com.torvibex.container.games;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomFontForGames_Atlas extends TextView {

	public CustomFontForGames_Atlas(Context context) {
		super(context);
		applyTypeface(context, null);
	}

	
	public CustomFontForGames_Atlas(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeface(context, attrs);
	}

	public CustomFontForGames_Atlas(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTypeface(context, attrs);
	}
	
	/**
	 * BOLD (1) and ITALIC (2) each map to their own asset, and any other value, including
	 * BOLD_ITALIC (3), gets the regular file. Each call loads the font from assets again.
	 */
	private Typeface getTypefaceForStyle(Context context, int style){
		Typeface typeface = null;
		
		switch(style){
		default:
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/AtlasGroteskApp-Regular.ttf");
			break;
			
		case Typeface.BOLD:
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/AtlasGroteskApp-Black.ttf");
			break;
			
		case Typeface.ITALIC:
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/AtlasGroteskApp-Medium.ttf");
		}
		return typeface;
	}
	private void applyTypeface(Context context, AttributeSet attrs) {
		
		// attrs is null for views built in code, so the style falls back to 0 and the regular face
		// is used.
		int style = attrs == null ? 0 : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", 0);
		
		setTypeface(getTypefaceForStyle(context, style));
	}

}

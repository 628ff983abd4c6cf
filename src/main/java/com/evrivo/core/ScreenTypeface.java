/*
 * Keeps one process-wide instance holding the default typeface and the display density. The first
 * init call creates it, and later calls change nothing.
 */
package com.evrivo.core;

import android.content.Context;
import android.graphics.Typeface;

import com.torvibex.container.util.FontManager;

public class ScreenTypeface {
	private static ScreenTypeface instance;
	
  private Typeface typeface;
	float density;
	
	private ScreenTypeface(Typeface typeface) {
		this.typeface = typeface;
	}
	
	public static void init(Context context) {
		if (instance == null) {
			instance = new ScreenTypeface(FontManager.getDefaultTypeface(context));
			instance.density = context.getResources().getDisplayMetrics().density;
		}
	}
}

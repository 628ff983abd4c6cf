/*
 * A FrameLayout whose public interceptTouches flag, while true, makes it take every touch gesture
 * before its children see it. While false, touch dispatch follows the normal FrameLayout rules.
 */
package com.torvibex.container.games;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GameLayout extends FrameLayout{
	
	public boolean interceptTouches;
	
	public GameLayout(Context context) {
		super(context);
	}

	public GameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return interceptTouches ? true : super.onInterceptTouchEvent(ev);
	}

}

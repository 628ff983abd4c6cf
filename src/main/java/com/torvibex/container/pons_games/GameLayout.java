/*
 * Frame layout that can cut touches off from its children: while gameOver is set, it intercepts
 * every touch event before any child receives it.
 */
package com.torvibex.container.pons_games;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GameLayout extends FrameLayout {
	
	public boolean gameOver;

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
		
			// When gameOver is false, FrameLayout's default interception decides.
			return (gameOver || super.onInterceptTouchEvent(ev));
		
	}
	public void setGameOver(boolean gameOver) {
		this.gameOver = gameOver;
	}
}

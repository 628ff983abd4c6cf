/*
 * Starts and stops the repeating PollTask for the revert button: a press cancels any pending run
 * and posts a fresh one, and a release or cancel removes it, each under the view's lock.
 */
package com.application.PenReaderInApp;

import android.view.MotionEvent;
import android.view.View;

final class PenTouchListener implements View.OnTouchListener 
{
	private PenReaderView view;
	PenTouchListener(PenReaderView view_) {
		view = view_;
	}
	
	@Override
	public final boolean onTouch(View button, MotionEvent event) {

		
    	int actionId = event.getAction();
    	if (actionId == MotionEvent.ACTION_DOWN)
    	{
    		synchronized(view.lock) {
    			// Removing first keeps repeated presses from running two chains at once.
    			view.handler.removeCallbacks(view.pollTask);
    			view.handler.post(view.pollTask);
    		}
    	}
    	else if (actionId == MotionEvent.ACTION_UP || actionId == MotionEvent.ACTION_CANCEL)
    	{
    		synchronized (view.lock) {
				view.handler.removeCallbacks(view.pollTask);
			}		
    	}
		
		// Returning false leaves the event unconsumed, so the button's own handling still runs.
		return false;
	}

}

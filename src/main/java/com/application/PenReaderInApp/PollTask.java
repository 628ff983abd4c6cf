/*
 * Calls syncText and reposts itself 100 ms later, repeating until PenTouchListener or the
 * visibility callback removes it from the handler.
 */
package com.application.PenReaderInApp;

import android.os.SystemClock;

final class PollTask implements Runnable {

	private PenReaderView view;
	
	PollTask(PenReaderView view_)
	{
		view = view_; 
	}
	
	@Override
	public final void run() {
		view.syncText();
		synchronized (view.lock) {
			view.handler.postAtTime(this, SystemClock.uptimeMillis() + 100); //repeat every 100 ms
		}
		
	}

}

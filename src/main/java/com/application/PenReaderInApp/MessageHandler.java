/*
 * Turns the message codes defined in PenReaderView into actions on the handler's thread: a
 * translate-direction notification, or hiding or showing the EditText cursor. The cursor cases do
 * nothing when no EditText is attached. Every message, known or not, is then passed to the base
 * Handler.
 */
package com.application.PenReaderInApp;

import android.os.Handler;
import android.os.Message;

final class MessageHandler extends Handler {
	
	private PenReaderView view;
	
	MessageHandler(PenReaderView view_) {
		view = view_;
	}
	/*
	 * 	NOTIFY_TRANSLATE_DIRECTION_CHANGED = 1111; 
	 * 	HIDE_TEXT_CURSOR 2222
	 * SHOW_TEXT_CURSOR 2223
	 */
	public final void handleMessage(Message msg){
		
		switch((int)msg.what)
		{
			case PenReaderView.NOTIFY_TRANSLATE_DIRECTION_CHANGED: {
				view.notifyTranslateDirectionChanged();
				break;
			}
			case PenReaderView.HIDE_TEXT_CURSOR: {
				if(view.editText != null) view.editText.setCursorVisible(false);
				break;
			}
			case PenReaderView.SHOW_TEXT_CURSOR: {
				if(view.editText != null) view.editText.setCursorVisible(true);
				break;
			}
		}
		
		super.handleMessage(msg);
	}

}

/*
 * Bound service that exposes the API through a Messenger wrapping an ApiMessageHandler, and builds
 * every reply Message the handler sends back. On creation it opens a dictionary product and loads
 * font settings. dictionaryOpened is shared with the handler, which retries the open when it is
 * false. Each send method fills a response bundle with a result key and a value, sends it to the
 * request's replyTo and records a tracking event. Through sendReply, each send also lets the
 * handler start its next queued request.
 */
package com.evrivo.core.remote;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.ScreenTypeface;
import com.evrivo.core.SearchResult;
import com.evrivo.core.SearchSettings;

import java.io.ByteArrayOutputStream;

/**
 * Service for OpenDictionaryAPI
 */

public class OpenDictionaryAPIService extends IntentService {
	private Messenger messenger;
	ApiMessageHandler handler;
	boolean dictionaryOpened;
	
	public OpenDictionaryAPIService() {
		super("Open Dictionary API Service");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new ApiMessageHandler(this);
		messenger = new Messenger(handler);
		initialize();
	}

	/**
	 * Intents are not used; all work arrives as Messages through the binder returned by onBind.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	}

	private void initialize() {
		final Context context = getApplicationContext();

		// ApiMessageHandler.ensureDictionaryOpen reads this flag later and retries the open when
		// it is false.
		dictionaryOpened = DictionaryHelper.openDictionary(false);
		SearchSettings.loadFontSettings(context);
		ScreenTypeface.init(context);
	}

    /**
     * The finally block advances the handler's queue even when the reply cannot be delivered, so
     * one failed client does not stall later requests.
     */
    private void sendReply(Message request, Message response) {
		try {
			request.replyTo.send(response);
		} catch (Exception e) {
			Log.e("Open Dictionary API", "[" + getPackageName() + "] Send response error", e);
		} finally {
			handler.processNextMessage();
		}
	}

    /**
     * Error replies carry value as a two-element array: the general error text, then the specific
     * tip.
     */
    private void sendError(Message request, String error, String tip) {
		final Message response = Message.obtain();

		response.getData().putString("result", "error");
		response.getData().putStringArray("value", new String[] { error, tip });
        sendReply(request, response);
		LaunchApplication.getInstance().getEngine().trackEvent("ODAPI", "error");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

    void sendVersionError(Message request, int clientVersion, int libVersion) {
        sendError(request, "Incorrect parameters", "Open Dictionary API of client with version \""
				+ clientVersion
				+ "\" are not supported. Min supported version: \"" + libVersion
				+ "\". Please, checkout latest version of the Open Dictionary API library.");
	}

    void sendMorphology(Message request, SearchResult result ) {
		final Message response = Message.obtain();

		response.getData().putString("result", "morphology");

		// No forms yields an empty one-dimensional array. Otherwise value is a String[][] with one
		// row per form, the form first and its details after it; for example, form a with details
		// b and c gives the row [a, b, c].
		if (result == null || result.forms == null || result.forms.length == 0) {
			response.getData().putStringArray("value", new String[]{});
		} else {
			String[][] wordForms = new String[result.forms.length][];
			for (int i = 0; i < result.forms.length; i++) {
				final String[] variants = result.forms[i].details;
				wordForms[i] = new String[variants.length + 1];
				wordForms[i][0] = result.forms[i].form;
				for (int j = 0; j < variants.length; j++)
					wordForms[i][j+1] = variants[j];
			}
			response.getData().putSerializable("value", wordForms);
		}
        sendReply(request, response);
		LaunchApplication.getInstance().getEngine().trackEvent("ODAPI", "morphology");
	}

    void sendDatabaseUnavailable(Message request, String tip) {
        sendError(request, "A database of words is not available", tip);
	}

    void sendImage(final Message request, final String tip, final Bitmap image) {
		final Message response = Message.obtain();

		response.getData().putString("mode", tip);
		response.getData().putString("result", "translate");
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect on the bytes.
		image.compress(Bitmap.CompressFormat.PNG, 90, os);
		response.getData().putByteArray("value", os.toByteArray());

        sendReply(request, response);		
		LaunchApplication.getInstance().getEngine().trackEvent("ODAPI", "asImage");
	}

    /**
     * The mode key carries the tip argument, and value holds the text and its MIME type.
     */
    void sendText(Message request, String tip, String text, String mimeType) {
		final Message response = Message.obtain();

		response.getData().putString("mode", tip);
		response.getData().putString("result", "translate");
		response.getData().putStringArray("value", new String[]{text, mimeType});

        sendReply(request, response);
		LaunchApplication.getInstance().getEngine().trackEvent("ODAPI", "asText");
	}

    void sendInternalError(Message request, String tip, Throwable e) {
		Log.e("Open Dictionary API", "[" + getPackageName() + "] " + tip, e);
        sendError(request, "An internal error", tip);
	}

    void sendErrorState(Message request, String tip) {
        sendError(request, "Error state of the application", tip);
	}

    /**
     * Logs the tip with the throwable, which may be null, before replying.
     */
    void sendIncorrectParameters(Message request, String tip, Throwable e) {
		Log.e("Open Dictionary API", "[" + getPackageName() + "] " + tip, e);
        sendError(request, "Incorrect parameters", tip);
	}
}

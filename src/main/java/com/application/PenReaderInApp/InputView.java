/*
 * Collects pen strokes in two forms: as paths for drawing, and as a flat list of integer
 * coordinates for the recognizer. Each touch down or move adds an x,y pair. Lifting the pen adds a
 * -1,-1 pair and schedules recognition after settings.recognition_delay; the next touch down
 * cancels it. Recognition sends all pairs to NativeFunctionsHolder.crRecognize, clears points and
 * strokes, and passes any non-empty text to the owner's handleRecognizedText. The current text is
 * mirrored into a preview TextView that is created on first use.
 */
package com.application.PenReaderInApp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.input.PenNative.NativeFunctionsHolder;
import com.input.PenNative.PrefixListManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pane that takes the pen strokes, draws them and hands them to the recognizer once the pen has
 * rested for the recognition delay.
 */
class InputView extends View {

	int maxWordLength = 1000;

	private final PenReaderView owner;
	private final Paint paint = new Paint();
	private final List<Path> strokes = new ArrayList<Path>();
	/**
	 * Flat x,y pairs in touch order; a -1,-1 pair marks the end of each stroke.
	 */
	private final List<Integer> points = new ArrayList<Integer>();
	private BasePenReaderSettings settings = new BasePenReaderSettings();
	private final StringBuilder currentText = new StringBuilder();
	/**
	 * Holds the recognized text only while handleRecognizedText runs, so the owner can read it
	 * back through getPendingResult.
	 */
	private String pendingResult;
	private boolean usePreview;
	private TextView previewView;

	private final Runnable recognizeTask = new Runnable() {
		@Override
		public void run() {
			recognize();
		}
	};

	InputView(Context context, PenReaderView owner, PrefixListManager prefixListManager) {
		super(context);
		this.owner = owner;
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
	}

	/**
	 * Cuts a NUL-terminated buffer at its first zero char; e.g. {'a','b',0,'c'} gives "ab", and a
	 * buffer with no zero is taken whole.
	 */
	private static String trim(char[] buffer) {
		int len = 0;
		while (len < buffer.length && buffer[len] != 0) {
			len++;
		}
		return new String(buffer, 0, len);
	}

	private void recognize() {
		if (points.isEmpty()) {
			return;
		}
		int[] data = new int[points.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = points.get(i);
		}
		String text = NativeFunctionsHolder.crRecognize(data);
		// The batch is dropped whatever the result, so a null or empty result simply discards the
		// strokes.
		points.clear();
		clearStrokes();
		if (text != null && text.length() > 0) {
			pendingResult = text;
			owner.handleRecognizedText(text);
			pendingResult = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new stroke cancels the pending recognition, so strokes written within the
				// delay are recognized together.
				removeCallbacks(recognizeTask);
				paint.setColor(settings.strokes_color);
				Path path = new Path();
				path.moveTo(x, y);
				strokes.add(path);
				owner.hideCursor();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!strokes.isEmpty()) {
					strokes.get(strokes.size() - 1).lineTo(x, y);
				}
				break;
			case MotionEvent.ACTION_UP:
				points.add(-1);
				points.add(-1);
				postDelayed(recognizeTask, settings.recognition_delay);
				owner.showCursor();
				invalidate();
				return true;
			default:
				return true;
		}
		// Reached only for down and move; up and other actions have returned above.
		points.add((int) x);
		points.add((int) y);
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Path path : strokes) {
			canvas.drawPath(path, paint);
		}
	}

	/** The recognizer stand-in takes no context. */
	void setPrecedingText(char[] text, short reset, short flags) {
	}

	void setCurrentText(char[] text) {
		currentText.setLength(0);
		currentText.append(trim(text));
		if (previewView != null) {
			previewView.setText(currentText);
		}
	}

	void appendChar(char c) {
		currentText.append(c);
		if (previewView != null) {
			previewView.setText(currentText);
		}
	}

	String getPendingResult() {
		return pendingResult;
	}

	/**
	 * Drops strokes not yet recognized; true when a recognition was pending.
	 */
	boolean resetRecognition() {
		boolean pending = !points.isEmpty();
		stopRecognition();
		points.clear();
		clearStrokes();
		return pending;
	}

	void setUseDictionary(boolean useDictionary) {
	}

	void applySettings(BasePenReaderSettings settings) {
		this.settings = settings;
		paint.setColor(settings.strokes_color);
		paint.setStrokeWidth(settings.pen_width);
		invalidate();
	}

	void stopRecognition() {
		removeCallbacks(recognizeTask);
	}

	void clearStrokes() {
		strokes.clear();
		invalidate();
	}

	void clearPane() {
		currentText.setLength(0);
		if (previewView != null) {
			previewView.setText("");
		}
	}

	void fixatePaneDump() {
		// Recolors every stroke on screen, since onDraw uses the one paint; the next touch down
		// switches back to strokes_color.
		paint.setColor(settings.strokes_old_color);
		invalidate();
	}

	View getPreviewView() {
		// Created with the stored preview flag, so a setUsePreview call made before creation still
		// applies.
		if (previewView == null) {
			previewView = new TextView(getContext());
			previewView.setVisibility(usePreview ? View.VISIBLE : View.GONE);
		}
		return previewView;
	}

	void setPreviewLineWidth(int width) {
		getPreviewView().setMinimumWidth(width);
	}

	void setPreviewUseXShift(boolean useXShift) {
		// Written into the settings object that applySettings handed over, not into a copy.
		settings.use_x_shift = (short) (useXShift ? 1 : 0);
	}

	void setUsePreview(boolean usePreview) {
		this.usePreview = usePreview;
		getPreviewView().setVisibility(usePreview ? View.VISIBLE : View.GONE);
	}
}

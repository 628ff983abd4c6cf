/*
 * Hosts the handwriting pane (InputView) beside a small button toolbar and writes the recognized
 * text into an external EditText. The constructor initializes the native pen core, builds the
 * layout, wires the button listeners and loads settings from the default shared preferences, which
 * it keeps listening to. Text flows from InputView into handleRecognizedText or insertText, which
 * rewrite the EditText and record precedingText and pendingSuffix as the context around the caret;
 * refreshContext rebuilds that context from the current selection and feeds it back to InputView.
 * handleRecognizedText, refreshContext, insertText and syncText use editText without a null check,
 * so setExternalEditText has to be called first. The handler, pollTask and lock are shared with
 * PenTouchListener, PollTask and MessageHandler to repeat deletion while the revert button is
 * held.
 */
package com.application.PenReaderInApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.input.PenNative.HardcodedConstants;
import com.input.PenNative.IPenreaderInput;
import com.input.PenNative.NativeFunctionsHolder;
import com.input.PenNative.PenReaderDictData;
import com.input.PenNative.PenReaderSupportedLangsClass;
import com.input.PenNative.PrefixListManager;

import java.io.IOException;

/**
 * This is the main class of Pen Reader view
 */
public class PenReaderView extends RelativeLayout {
	
	/** Content view */
	InputView inputView;
	
	/** Reference to external text view in activity */
	EditText editText;
	
	/** Current recognition language */
	private char languageCode = 0;
	
	/** Suppress flag to prevent cycling when UI is updated by InputView itself */
	boolean textChangeSuppressed = false;

	/** List of keyboard buttons */
	private ImageButton keyboardButton, revertButton, closeButton, settingsButton, cursorLeftButton, nextButton;
	
	private Context context;

	/** Text before the cursor last passed to the recognizer */
	private String precedingText;
	
	/** Word separators passed to the recognizer */
	private char[] wordSeparators = null;
	
	/** path to assets in case of reading them from additional package */
	private String packagePath = null;
	
	/**
	 * Chooses whether initPenCore reads pprsm.dt from the assets at packagePath or uses
	 * fonts_path.
	 */
	private boolean useAssetPenCore = false;
	
	/** Last text following cursor */
	private String pendingSuffix = null; 
	
	/**
	 * Input service; forwardTouchEvent and updateLanguage return early when it is null.
	 */
	IPenreaderInput penInput;

	PenReaderView selfView = this;
	
	/** Prefix list manager */
	private PrefixListManager prefixListManager = new PrefixListManager();
	
	/**
	 * Inits PenCore in Penreader.
	 * @param context
	 * @param fonts_path
	 * @param useAssets if the pprsm.dt file is read from "assets" of the package
	 * @param packagePath Path to package whose assets contain pprsm.dt
	 */
	public static void initPenCore(Context context, String fonts_path, boolean useAssets, String packagePath){
		//init PenReader Engine
		String [] messages = new String[1];
		// One-element output arrays handed to crInit; their contents are not read here.
		int [] wanted = new int[1];
		// Without assets the core gets fonts_path with an offset and length of -1.
		if(!useAssets) {
        	NativeFunctionsHolder.crInit(
        			fonts_path,
	            	context.getFilesDir().getAbsolutePath(),
	            	-1, -1, messages, wanted, (short) 0);
        }
        else {
        	try {
        		// With assets, pprsm.dt is opened as a file descriptor whose start offset and
        		// length locate it inside the package, and packagePath is passed in place of
        		// fonts_path.
        		AssetFileDescriptor afd = context.getAssets().openFd("pprsm.dt");
	    		long offset = afd.getStartOffset();
	    		long length = afd.getLength();
				NativeFunctionsHolder.crInit(
						packagePath,
		            	context.getFilesDir().getAbsolutePath(),
		            	offset, length, messages, wanted, (short) 0);
			} catch (IOException e) {
				// A missing asset is only logged; no exception leaves this method, so construction
				// carries on.
				e.printStackTrace();
				Log.i("PenReader", "no pprsm.dt in assets");
			}
        	
        }
	}
	
	/**
	 *	Creates PenReaderView instance.
	 *	@param _context
	 *	@param penInput_ input service implementation
	 *	@param fonts_path
	 *	@param _useAssetPenCore if the pen core data is read from "assets"
	 *	@param _packagePath path to package to take data from 'assets' folder
	 *	@param dualDirection defines if the toolbar is laid out horizontally
	 *  @param keyboardIcon Drawable resource id for keyboard button
	 *  @param closeIcon Drawable resource id for close button
	 */
	public PenReaderView(Context _context, IPenreaderInput penInput_, String fonts_path, boolean _useAssetPenCore, 
			String _packagePath, boolean dualDirection, int keyboardIcon, int closeIcon) {
		super(_context);
		context = _context;
		penInput = penInput_;
		prefixListManager.setListener(penInput);
		packagePath = _packagePath;
		useAssetPenCore = _useAssetPenCore;
		// A null fonts_path falls back to the app's files directory.
		if(fonts_path == null) fonts_path = context.getFilesDir().getAbsolutePath();
		// The core is initialized before InputView is created.
		initPenCore(context, fonts_path, useAssetPenCore, packagePath);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
        inputView = new InputView(context, this, prefixListManager);
        // The id, 11 and shared by all instances through a static field, is the anchor for the
        // toolbar and close button layout rules below.
        inputView.setId(inputViewId);
        addView(inputView, lp);
 
        
        RelativeLayout.LayoutParams linelp = null;
        // A horizontal toolbar spans the full width and aligns to the pane's bottom; otherwise a
        // vertical column spans the full height and aligns to the pane's right edge.
        if(dualDirection){
        	linelp = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        	linelp.addRule(RelativeLayout.ALIGN_BOTTOM, inputViewId);
        } else {
        	linelp = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        	linelp.addRule(RelativeLayout.ALIGN_RIGHT, inputViewId);
        }
                
        // Add layout with buttons
        Drawable nextD = context.getResources().getDrawable(android.R.drawable.btn_default); 
        // Each button gets its own default button background, each later set to alpha 180 out of
        // 255, about 70 percent opacity.
        Drawable cursorLeftD = context.getResources().getDrawable(android.R.drawable.btn_default);

        Drawable backspaceD = context.getResources().getDrawable(android.R.drawable.btn_default);
        Drawable keyboardD = context.getResources().getDrawable(android.R.drawable.btn_default);
        Drawable closeD = context.getResources().getDrawable(android.R.drawable.btn_default);
        Drawable settingsD = context.getResources().getDrawable(android.R.drawable.btn_default);
		
		nextButton = new ImageButton(context);
		cursorLeftButton = new ImageButton(context);
		revertButton = new ImageButton(context);
		keyboardButton = new ImageButton(context);
		closeButton = new ImageButton(context);
		settingsButton = new ImageButton(context);

		int alpha = 180;	
		nextD.setAlpha(alpha);
		cursorLeftD.setAlpha(alpha);
		backspaceD.setAlpha(alpha);
		keyboardD.setAlpha(alpha);
		closeD.setAlpha(alpha);
		settingsD.setAlpha(alpha);
		
		nextButton.setBackgroundDrawable(nextD);
		cursorLeftButton.setBackgroundDrawable(cursorLeftD);
		revertButton.setBackgroundDrawable(backspaceD);
		keyboardButton.setBackgroundDrawable(keyboardD);
		closeButton.setBackgroundDrawable(closeD);
		settingsButton.setBackgroundDrawable(settingsD);
		
		if(keyboardIcon!=0) {
			keyboardButton.setImageResource(keyboardIcon);
		}
		revertButton.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_revert));
		
		if(closeIcon!=0) {
			closeButton.setImageResource(closeIcon);
		}
		closeButton.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
		settingsButton.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_preferences));
		
		closeButton.setOnClickListener(new CloseClickListener(this));	
		// The revert button uses a touch listener rather than a click listener so that holding it
		// can start and stop the repeating PollTask.
		revertButton.setOnTouchListener(new PenTouchListener(this));
		cursorLeftButton.setOnClickListener((new CursorLeftClickListener(this)));
		keyboardButton.setOnClickListener(new KeyboardClickListener(this));
		nextButton.setOnClickListener(new NextClickListener(this));
		settingsButton.setOnClickListener(new SettingsClickListener(this));
		
		LinearLayout line = new LinearLayout(context);
		line.setOrientation(dualDirection? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams lielp = dualDirection? 
			new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT)
			:
			new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		// Weight 1 on every button gives them equal shares of the row or column.
		lielp.weight = 1;
		
		// In a vertical column the close button sits first; in a horizontal row it is instead
		// placed alone at the pane's top-right corner below.
		if(!dualDirection)
		line.addView(closeButton, lielp);
		
		line.addView(keyboardButton, lielp);
		line.addView(revertButton, lielp);
		
		addView(line, linelp);
		
		if(dualDirection)
		{
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
	                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_RIGHT, inputViewId);
			rlp.addRule(RelativeLayout.ALIGN_TOP, inputViewId);
			addView(closeButton, rlp);
		}
		
		// The listener is registered with the default shared preferences, and
		// checkPenReaderSettings(null) then loads the current values from them.
		preferenceChangeListener = new PreferenceChangeListener(this);		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		sp.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
		checkPenReaderSettings(null);
		
	}
	
	/**
	 * Passes the text before the cursor to the recognizer
	 * @param text_
	 */
	private void feedPrecedingText(String text_) {
		// The buffer holds 256 chars, so only the last 256 characters of text_ are passed; unused
		// slots stay zero.
		char preceding_text[] = new char[256];
		// Example: a 300-character text gives len 256 and offset 44, so characters 44 to 299 are
		// copied; a 10-character text fills slots 0 to 9.
		int len = Math.min(text_.length(), preceding_text.length);
		int offset = text_.length() - len;
    	for (int i = 0; i < len; ++i) {
    		preceding_text[i] = text_.charAt(offset + i);
    	}

    	inputView.setPrecedingText(preceding_text,
					(short)1,
		     		(short)0);
	}
	
	/**
	 * Sets text in PenReader without raising callback 
	 */
	private void feedText(String text_) {
    	char buffer[] = new char[256];
    	
    	// Characters are copied from slot 0 and the remaining slots stay zero.
    	int len = text_.length();
    	
    	for (int i = 0; i < len; ++i) {
    		buffer[i] = text_.charAt(i);
    	}
    	

    	inputView.setCurrentText(buffer);
	}
	
	private void deleteBeforeCursor()
	{
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
    	String text = editText.getText().toString();
    	
    	
		// Selection ends may come in either order, so they are swapped to make start the lower
		// index.
		int swap = 0;
		if (end < start)
		{
			swap = end;
			end = start;
			start = swap;
		}
		
		String text1 = text.substring(0, start);

		// textBefore keeps the text before start as it was before the deletion, and it is what
		// gets fed as context.
		String textBefore = text.substring(0, start);
		// With a caret and text before it one character is removed; with a selection the selected
		// range is removed instead. Example: "abcd" with the caret at 3 becomes "abd" with the
		// caret at 2, while selection 1..3 gives "ad" with the caret at 1.
		if(text1.length() > 0 && end == start && start > 0) {
						
			text1 = text1.substring(0, start - 1);
		}
		else {
			text1 = text1.substring(0, start);
		}
		int index = text1.length();
		String text3 = text1 + text.substring(end, text.length());
		// setText fires TextChangeWatcher, which stores the result of resetRecognition in
		// textChangeSuppressed.
		editText.setText(text3);

		editText.setSelection(index);
    	
    	feedPrecedingText(textBefore);
		precedingText = textBefore;
	}
	
	/**
	 * Sends notification to inputService
	 */
	final void notifyTranslateDirectionChanged()
	{
		penInput.informPenReaderTranslateDirectionChanged();
	}	
	
	/**
	 * Stays 0 until updateLanguage maps a supported language.
	 */
	final char getLanguageCode()
	{ 
		return languageCode;
	}
	
	/**
	 * Forwards TouchEvent from PenReader to keyboard
	 * @param event 
	 */
	public final void forwardTouchEvent(MotionEvent event)
	{
		if (penInput == null) 
		{
			return ;
		}		
		// Strokes and recognition are dropped before the event goes to the keyboard; with no input
		// service nothing at all happens.
		clearView();
		
		penInput.dispatchTouchEvent(event);
	}

	/**
	 * Main output method of this class
	 * Text recognized by pen core
	 * passed to configured editing window in current context
	 * @param str
	 */
	public final void handleRecognizedText(String str)
	{
		// TextChangeWatcher sets this flag from resetRecognition after the EditText changes; while
		// set, the next result is discarded once and both the flag and precedingText are cleared.
		if (textChangeSuppressed) 
		{
			textChangeSuppressed = false;
			precedingText = null;
			return;
		}

		if(str.contains("" + (char)(0x1D))) /*ASCII 29 group separator: direction change command */
		{
			// A result carrying the direction command changes no text and only resets the context.
			notifyTranslateDirectionChanged();

			// Restart context
			precedingText = null;
		}
		else
		{
			// The recognized text replaces everything before the caret, the saved suffix follows
			// it, and the caret sits between. Example: str "hello " and pendingSuffix "world" give
			// "hello world" with the caret at 6.
			precedingText = "" + str;
			editText.setText(str + pendingSuffix);
			editText.setSelection(str.length());
			
			if (inputView.getPendingResult() != null)
			{
			}
		}
	} 
	
	/**
	 * Sets recognition context from text before caret
	 */
	public final void refreshContext() {
		
    	// After the swap begin is the higher selection index and end the lower; for selection
    	// 2..5, end is 2 and begin is 5.
    	int begin = editText.getSelectionStart();
    	int swap = 0; 
    	int end = editText.getSelectionEnd();
		
    	if (begin < end) {
    		swap = end;
    		end = begin;
    		begin = swap;
    	}

		String preceding = "";
		String text = editText.getText().toString();
		if (text != null && text.length() > 0) {
			// The context is the text before the lower edge of the selection.
			preceding = text.substring(0, end);
		}
		
		// It is fed to InputView only when it differs from what was last sent.
		if (precedingText == null || !preceding.equals(precedingText)) {
			precedingText = null;	
			feedPrecedingText(preceding);
			precedingText = preceding;
		}
		// The suffix and current word are reset before the new ones are computed, so a caret at
		// the end of the text leaves both empty.
		pendingSuffix = "";
		feedText("");
		if (text != null && text.length() > begin )
		{
			// The suffix starts at the higher selection edge, leaving selected text out;
			// handleRecognizedText later appends it after the recognized text.
			pendingSuffix = text.substring(begin);	
			// length of the word part directly after the cursor
			int symbIndex = 0;
			// The scan stops at the first space, period, comma or apostrophe. Example: suffix
			// "ing, more" gives 3 and feeds "ing"; suffix " more" gives 0 and feeds nothing more.
			for (int i = 0; i < pendingSuffix.length(); i++) {
				if (!" .,'".contains("" + pendingSuffix.charAt(i))) {
					symbIndex++;
				} else {
					break;
				}
			}
			if(symbIndex > 0) {
				feedText(pendingSuffix.substring(0, symbIndex));
			}
		}
	}
	
	/**
	 * Inserts passed text into window  
	 * @param text
	 */
	public final void insertText(String text){

		// Same ordering as refreshContext: part1 is the text before the selection and part2 the
		// text after it, so any selected text is replaced.
		int begin = editText.getSelectionStart();
    	int swap = 0; 
    	int end = editText.getSelectionEnd();
    	
    	if (begin < end) {
    		swap = end;
    		end = begin;
    		begin = swap;
    	}
    	
    	String arch = editText.getText().toString();
    	String part1 = arch.substring(0, end); 
    	String part2 = arch.substring(begin, arch.length());
        
		for (int i = 0; i < text.length(); ++i)
		{
			char t = text.charAt(i);
			// Code 8 removes the last character of part1. With a caret it does so whenever part1
			// is non-empty; with a selection it only trims once part1 has grown past end + 1, that
			// is after at least two characters were added in this call.
			if (t == 8)
			{
				if(part1.length() > 0 && begin == end)
				{
					part1 = part1.substring(0, part1.length() - 1);
				}
				else if(part1.length() > end + 1)
				{
					part1 = part1.substring(0, part1.length() - 1);
				}
				
			}
			else if(t == 9) 
			{
				// Code 9 is kept as a tab character.
				part1 += "\t";
			}
			else if(t == (char)0x1D) /*ASCII 29 group separator: direction change command*/
			{
				// The direction command only notifies and inserts nothing.
				notifyTranslateDirectionChanged();
			}			
			else
			{
				// Characters reach InputView through appendChar only when nothing follows the
				// selection; every such character also goes into part1.
				if(part2.length() == 0) inputView.appendChar(t);
				part1 += t;
			}
		}
		// index marks the caret right after the inserted text, before part2 is reattached.
		// Example: "hello world" with the caret at 5 and text "!" gives part1 "hello!", index 6,
		// and "hello! world".
		int index = part1.length();
		if (part2.length() > 0)
		{
			part1 += part2;
			// When text follows, the whole joined string, suffix included, is fed as preceding
			// context, and precedingText below holds the same joined string.
			feedPrecedingText(part1);
		}
		precedingText = "" + part1;
		
		editText.setText(part1);
		editText.setSelection(index);

	}
	

	/**
	 * Set languageCode attr as current
	 */
	public final void updateLanguage() {
		
		if (penInput == null)
		{
			return;
		}
		String lang_iso_code = penInput.getLanguageIsoCode();
		
		if (lang_iso_code == "" ) {
			return ;
		}
		
		Integer ulang  = PenReaderSupportedLangsClass.getPenReaderCode(lang_iso_code);
		
		// Returns early when the code has no PenReader mapping or maps to the language already
		// active, so repeat calls for the same language change nothing.
		if ((ulang == null) || ((int) ulang == languageCode)) {
			return ;
		}
		languageCode = (char) ((int)ulang);
		// Recognition is reset before the new language's char set is loaded.
		inputView.resetRecognition();
		char[] languages = new char[1];
		languages[0] = languageCode;

		PenReaderDictData dictData =penInput.getPenReaderDictData();
		try{
			if(dictData != null) {
				// The dictionary is used only when a file name is set.
				inputView.setUseDictionary(dictData != null && dictData.filename.length() > 0);
			}
			
			// Words may be up to InputView's maxWordLength, or 1000 if there is no InputView.
			int max_word_len = 1000;
			if(inputView != null) max_word_len = inputView.maxWordLength;
			final char[] word_separators = {'-',' ','\'' ,(char)0x1D, };
			final char[] space_characters  = {' '};
			
						
			wordSeparators = word_separators;
			// Chinese and Korean get no word separators; other languages split at hyphen, space,
			// apostrophe and the direction command character.
			if (languageCode == HardcodedConstants.crmLanguage.crmLanguageChinese.getCode() 
					|| languageCode == HardcodedConstants.crmLanguage.crmLanguageKorean.getCode()) wordSeparators = null;
			
			if(dictData!= null) {
				// An asset dictionary is located by its offset and length inside the package at
				// packagePath; otherwise the file in the app's files directory is passed with -1
				// for both. With no dictData, crSetActiveCharSets is not called and only
				// languageCode and the reset take effect.
				if(dictData.in_assets) {
				
					
					AssetFileDescriptor afd;
					try {
						afd = context.getAssets().openFd(dictData.filename);
						long offset = afd.getStartOffset();
			    		long length = afd.getLength();
			    		Log.i("PenReader","package path for dict = "+packagePath+" offset = "+offset+" length = "+length);
			    		NativeFunctionsHolder.crSetActiveCharSets(languages, packagePath.toCharArray(),  offset, length , wordSeparators, space_characters, max_word_len);
					} catch (IOException e) {
						// A missing dictionary asset is only logged.
						e.printStackTrace();
				    	Log.i("PenReader","no penreader dict file "+dictData.filename);
					}
				}
				else {
					
					NativeFunctionsHolder.crSetActiveCharSets(languages, (context.getFilesDir()+"/"+dictData.filename).toCharArray(), -1L, -1L, wordSeparators, space_characters, max_word_len);
				}
			}
		
		} catch (UnsatisfiedLinkError err){
			
		}

	}
	
	
	/**
	 * Receiver for PenReader configuration update event
	 * @param settings
	 */
	public void checkPenReaderSettings(BasePenReaderSettings settings)
	{
		// A null argument means load from the default shared preferences; a non-null settings
		// object is applied as given.
		if(settings == null)
		{
			settings = new BasePenReaderSettings();
		
		 	settings.use_dict_function = true;
			
			//load settings
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
			
			settings.use_word_accumulator = sp.getBoolean("use_word_accumulator_when_recognize", true);
			// These preferences are stored as strings and parsed, so a non-numeric value throws
			// NumberFormatException.
			settings.pane_content = (short) Integer.parseInt(sp.getString("pane_content_preference", "2"));
			settings.use_x_shift = (short) Integer.parseInt(sp.getString("use_x_shift_when_recognize_int", "2"));
			// The slider value is offset by one, so 0 gives width 1 and the default 11 gives 12.
			settings.pen_width =  1 + sp.getInt("seek_bar_pen_width", 11);
			settings.strokes_color = sp.getInt("pen_color_picker", Color.BLUE);
			// Example: opaque blue 0xFF0000FF becomes 0xAA0000FF.
			settings.strokes_old_color = settings.strokes_color - 0x55000000; //alpha lowered by 0x55
			// The timeout slider is scaled by 30; the default 10 gives 300.
			settings.recognition_delay = sp.getInt("seek_bar_timeout", 10)*30;
		
		}
	
		if(inputView != null) inputView.applySettings(settings);
	}
	
	public void clearView()
	{
		
		// Recognition is stopped before the strokes and pane are cleared.
		inputView.stopRecognition();
		inputView.clearStrokes();
		inputView.clearPane();
	}
	
	/**
	 * Deletes the character before the cursor, or resets the preceding text when the text is empty
	 */
	public final void syncText()
	{		
		editText.getSelectionStart();
		editText.getSelectionEnd();
		// Runs every 100 ms from PollTask while revert is held: an empty EditText only resets the
		// context to empty; otherwise one character before the caret, or the selection, is
		// deleted.
		if(editText.getText().toString().equals(""))
		{
			feedPrecedingText("");
		}
		else
		{
			deleteBeforeCursor();
		}
	}
	
	/**
	 * Measures the width of the text in the external text view
	 * @return
	 */
	public final float measureTextWidth() {
	
		float result = 0;
		if(editText == null) return result;
		
		// The Paint copies the EditText's typeface, size and horizontal scale so the width matches
		// its rendering; padding is logged but not added, and with no EditText the result is 0.
		Paint paint = new Paint();
		paint.setTypeface(editText.getTypeface());
		paint.setTextSize(editText.getTextSize());
		paint.setTextScaleX(editText.getTextScaleX());
		
		Float num = paint.measureText(editText.getText().toString());
		result = num;
		Log.i("PenReader","text width = "+result+" left padding = "+(float) editText.getPaddingLeft());
		
		return result;
	}

	/** Handler constants, related to InputView type Messages */
	public static final int NOTIFY_TRANSLATE_DIRECTION_CHANGED = 1111;
	
	public static final int HIDE_TEXT_CURSOR = 2222;
	
	public static final int SHOW_TEXT_CURSOR = 2223;
	
	public final void hideCursor() {
		// The cursor change is posted to handler rather than applied here, so it runs on the
		// handler's looper; nothing is sent without an EditText.
		if(editText != null) {
			Message msg = new Message();
			msg.what = HIDE_TEXT_CURSOR;
			handler.sendMessage(msg);
		}
	}
	
	public void fixate_pane_dump() {
		inputView.fixatePaneDump();
	}
	
	public final void showCursor() {
		if(editText != null) {
			Message msg = new Message();
			msg.what = SHOW_TEXT_CURSOR;
			handler.sendMessage(msg);
		}
	}
	
	private PreferenceChangeListener preferenceChangeListener;
	
	/**
	 * A single PollTask instance, so removeCallbacks with it cancels any pending repeat.
	 */
	Runnable pollTask = new PollTask(this);		
	
	/**
	 * Created while the view is constructed, so it is bound to that thread's Looper.
	 */
	public Handler handler = new MessageHandler(this);	
	
	private static int inputViewId = 11;
	
	public View getPreviewView() {
		
		return inputView.getPreviewView();
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		// Any visibility change stops the polling, so deletion does not keep repeating once the
		// window is hidden or shown again.
		synchronized (lock) {
			handler.removeCallbacks(pollTask);	
		}
	}
	
	/**
	 * Guards posting and removing pollTask across PenTouchListener, PollTask and this view.
	 */
	Object lock = new Object();
	
	public void setExternalEditText(EditText editText) {
		this.editText = editText;
		
		// The watcher keeps textChangeSuppressed in step with edits, and the recognizer context
		// starts empty.
		this.editText.addTextChangedListener( new TextChangeWatcher(this));
		feedPrecedingText("");
		feedText("");
	}

	public void setPreviewLineWidth(int v) {
		inputView.setPreviewLineWidth(v);
	}

	public void setPreviewUseXShift(boolean v) {
		inputView.setPreviewUseXShift(v);
	}

	public void setUsePreview(boolean v) {
		inputView.setUsePreview(v);
	}

}

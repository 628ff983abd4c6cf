/*
 * Answers a pen recognizer's dictionary queries for a host view. It checks whether recognized text
 * can continue into a dictionary word, supplies the language and data file to use, and passes
 * direction changes and touches on to the host. Recognized strings are collected until the
 * recognizer signals the end of a list, and the next query then starts a fresh collection.
 */
package com.evrivo.core;

import android.content.Context;
import android.view.MotionEvent;

import com.input.PenNative.IPenreaderInput;
import com.input.PenNative.PenReaderDictData;
import com.torvibex.container.catalog.Component;
import com.torvibex.dictionary.LaunchApplication;

import java.util.LinkedList;
import java.util.List;

public class PenReaderInput implements IPenreaderInput {
  private Dictionary dictionary;
  private DictionaryHost dictionaryView;
  
  private Context context;
  
  /**
   * Volatile because informListBegsEnd sets it apart from the synchronized query, and the next
   * checkContinuation clears the list.
   */
  private volatile boolean listBegsEnd = false;
  
  public PenReaderInput(Context context, DictionaryHost dictionaryView) {
    this.dictionaryView = dictionaryView;
    this.dictionary = dictionaryView.getDictionary();
    this.context = context;
  }

  public void callPenReaderSettings() {

  }
  
  public enum ContinuationState {
    NO_CONTINUATION,
    CONTINUATION_AND_SO_ON,
    CONTINUATION_BUT_LAST,
    UNKNOWN_YET;
    
    /**
     * UNKNOWN_YET has no case and maps to 0xff.
     */
    public int getCode() {
      switch (this) {
        case NO_CONTINUATION:
          return 0;
        case CONTINUATION_AND_SO_ON:
          return 1;
        case CONTINUATION_BUT_LAST:
          return 2;
      }
      return 0xff;
    }
  }

  private List<String> recognizedStrings = new LinkedList<String>();
  
  /**
   * The string is added before the end flag is checked, so a flagged call clears it as well. Only
   * two states come back: CONTINUATION_AND_SO_ON when the nearest dictionary word starts with the
   * string, and NO_CONTINUATION otherwise, including on any exception.
   */
  public synchronized ContinuationState checkContinuation(String string, boolean lastWord) {
    recognizedStrings.add(string);
    if (listBegsEnd) {
      listBegsEnd = false;
      recognizedStrings.clear();
    }
    ContinuationState result;
    try {
      final int entry = dictionary.getNearestWordIndex(string);
      result = dictionary.startsWith(dictionary.getWord(entry), string) ? ContinuationState.CONTINUATION_AND_SO_ON : ContinuationState.NO_CONTINUATION;
    } catch (Exception e) {
      e.printStackTrace();
      result = ContinuationState.NO_CONTINUATION;
    }
  	return result;
  }

  public int hasWord(String string) {
    return 0;
  }

  /**
   * Returns 1 or 0 through getCode.
   */
  public int hasWordsStartingWith(String string, boolean lastWord) {
    return checkContinuation(string, lastWord).getCode();
  }
  
  public void informPenReaderTranslateDirectionChanged() {
    dictionaryView.onDirectionChanged();
  }
  
  public String getLanguageIsoCode() {
    return dictionaryView.getDictionary().getDirection().getFirst().code;
  }
  
  /**
   * Returns null when the current product has no recognizer download for the first language of the
   * direction.
   */
  public PenReaderDictData getPenReaderDictData() {
    final Component component = com.evrivo.input.handler.PenReaderInput.findPenReaderDownload(
        LaunchApplication.getCurrentProduct(), dictionary.getDirection().getFirst().code);
    if (component == null) return null;
    return new PenReaderDictData(component.getLocalFileName(), component.getAssetDir() != null);
  }
  
  public void dispatchTouchEvent(MotionEvent motionEvent) {
    // Only ACTION_UP is handled. A DOWN at the same point is built with times 1500 ms before the
    // down time and 1000 ms before the event time, and it is dispatched first so the host gets a
    // full press.
    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
      MotionEvent fakeEvent1 = MotionEvent.obtain(motionEvent.getDownTime() - 1500, motionEvent.getEventTime() - 1000,
          MotionEvent.ACTION_DOWN, motionEvent.getX(), motionEvent.getY(), motionEvent.getPressure(),
          motionEvent.getSize(), motionEvent.getMetaState(), motionEvent.getXPrecision(), motionEvent.getYPrecision(),
          motionEvent.getDeviceId(), motionEvent.getEdgeFlags());
      dictionaryView.dispatchPenTouch(fakeEvent1);
      dictionaryView.dispatchPenTouch(motionEvent);
    }
  }

  public void informListBegsEnd() {
    listBegsEnd = true;
  }
}

/*
 * Declares a target for text output. Text, characters and numbers are appended, and ranges and
 * dictionary entries are added. findSegment reports through MatchResult whether the begin or end
 * marker was missing.
 */
package com.evrivo.translation;

import java.util.Map;

public interface TextSink {
    public enum MatchResult {
        BEGIN_NOT_FOUND, END_NOT_FOUND, OK
    }

    public void setPosition(int pos);

    public void appendText(String text);

    public void appendChar(char data);

    public void appendInt(int data);

    public void appendFloat(float data);

    public CharSequence getText();

    public void appendRange(CharSequence text, int begin, int end);

    MatchResult findSegment(String begin, String end, String stopAt);

    public void appendEntry(String dict, String article);

    public void appendMap(Map<String, String> dict, String article);

}

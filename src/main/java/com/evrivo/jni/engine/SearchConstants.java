/*
 * Holds two mode ranges, each 0 to 2. inRange accepts min through max inclusive, and
 * FlagModes.isBoundary accepts only 1 and 2.
 */
package com.evrivo.jni.engine;

public class SearchConstants {

	public static class SearchModes {
	    /**
	     * These fields are not final, so reassigning one changes later inRange results.
	     */
	    public static int minValue = 0;
	    public static int midValue = 1;
	    public static int maxValue = 2;

	    public static boolean inRange(int mode) {
	        return (mode >= minValue && mode <= maxValue);
	    }
	}

	public static class FlagModes {
	    public static int minValue = 0;
	    public static int midValue = 1;
	    public static int maxValue = 2;

	    public static boolean inRange(int mode) {
	        return (mode >= minValue && mode <= maxValue);
	    }
	    
	    public static boolean isBoundary(int mode) {
	        return (midValue == mode || maxValue == mode);
	    }
	}

}

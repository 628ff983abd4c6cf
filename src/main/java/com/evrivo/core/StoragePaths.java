/*
 * Static holder of storage path lists. The external storage root is read once when the class
 * loads, and the public word-base, index and dictionary path lists and the selected index are
 * shared across the process.
 */
package com.evrivo.core;

import android.os.Environment;

import java.util.ArrayList;

public class StoragePaths {

    private static final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
    private static ArrayList<String> primaryPaths = new ArrayList<String>();
    private static ArrayList<String> secondaryPaths = new ArrayList<String>();
    public static ArrayList<String> wordBasePaths = new ArrayList<String>(1);
    public static ArrayList<String> indexPaths = new ArrayList<String>(1);
    public static ArrayList<String> dictionaryPaths = new ArrayList<String>(2);
    public static int selectedIndex = 0;

}

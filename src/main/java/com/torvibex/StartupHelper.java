/*
 * Provides an initialize entry point taking a context, whose body is empty, so calling it has no
 * effect.
 */
package com.torvibex;

import android.content.Context;

public class StartupHelper {
  public static void initialize(final Context context){
  }
}

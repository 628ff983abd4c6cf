/*
 * Follows the app's start from the launcher intent, building and resuming each activity. While a
 * screen finishes at once, the test follows the activity it started to the next screen. The last
 * screen's window is drawn into a bitmap and saved as target/screen.png. The texts of its visible
 * views are then printed, one per line. Each screen, the PNG and each text are printed with the
 * prefix SCREEN, PNG or TEXT.
 */
package com.torvibex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** The host's part of starting the app (README: ./start): the launcher intent, resumed screens, a PNG and the texts shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = null;
		// The loop stops when a screen stays open, or when a finishing screen started nothing.
		// activity stays non-null because the launcher intent is expected to name a component.
		while (intent != null && intent.getComponent() != null) {
			activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
			System.out.println("SCREEN " + activity.getClass().getName());
			intent = activity.isFinishing() ? Shadows.shadowOf(activity).getNextStartedActivity() : null;
		}
		View root = activity.getWindow().getDecorView();
		// The size comes from the layout that setup did under the 360x640 dp qualifier. A zero
		// width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("PNG target/screen.png");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped with all its children, so hidden texts are never
		// printed.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("TEXT " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}

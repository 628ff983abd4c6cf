package com.torvibex.dictionary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.MediaMountWatcher;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;
import com.evrivo.input.InputRequest;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.widget.SwitcherLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The word list and article jobs, from the app's start: LaunchRouter → catalogue → Demo → word list → article. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class WordsTest {

	/** The watcher is a process-wide singleton: its receiver goes with this test's application. */
	@After
	public void stopWatching() {
		MediaMountWatcher.getInstance().stopWatching();
	}

	private static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return build(intent);
	}

	private static Activity build(Intent intent) throws Exception {
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** The word list of the first sample product, opened with the catalogue's Demo button. */
	private static WordsActivity words() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Activity router = build(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		Activity catalog = next(router);
		catalog.findViewById(R.id.demo).performClick();
		ShadowLooper.idleMainLooper();
		return (WordsActivity) next(catalog);
	}

	private static void type(Activity activity, String text) {
		((EditText) activity.findViewById(R.id.input)).setText(text);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static List<String> listed(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			WordItem item = (WordItem) list.getAdapter().getItem(i);
			words.add(item == null ? null : item.getHeadword());
		}
		return words;
	}

	private static Activity pick(Activity activity, String word) throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.list);
		int position = listed(activity).indexOf(word);
		list.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
		return next(activity);
	}

	/** The article shown: the body of the HTML last loaded into a WebView of the screen, once the engine thread has built it. */
	private static String article(Activity activity, String after) throws Exception {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			WebView web = shown(activity.getWindow().getDecorView());
			String html = web == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
			if (html != null && !html.equals(after)) return html.substring(html.indexOf("<BODY"));
			Thread.sleep(10);
		}
		return null;
	}

	private static WebView shown(View view) {
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView web = shown(((ViewGroup) view).getChildAt(i));
			if (web != null) return web;
		}
		return null;
	}

	/** A click on a link of the article: the WebView hands its URL to the page's client. */
	private static String follow(Activity activity, String url) throws Exception {
		WebView web = shown(activity.getWindow().getDecorView());
		String before = shadowOf(web).getLastLoadDataWithBaseURL().data;
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		return article(activity, before);
	}

	@Test
	public void typingMovesTheListToMatchingWordsAndShowsNotFound() throws Exception {
		WordsActivity words = words();
		type(words, "tag");
		assertEquals(java.util.Arrays.asList("Guten Tag"), listed(words));
		type(words, "Xyz");
		assertEquals(View.GONE, words.findViewById(R.id.list).getVisibility());
		assertEquals(View.VISIBLE, words.findViewById(R.id.empty).getVisibility());
		type(words, "");
		assertEquals(View.VISIBLE, words.findViewById(R.id.list).getVisibility());
		assertEquals(java.util.Arrays.asList("Begrüßung"), listed(words));
	}

	@Test
	public void sharedTextLandsOnTheWord() throws Exception {
		words();
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Danke");
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
		assertEquals(ShareActivity.class.getName(), target.activityInfo.name);
		Activity share = build(send.setClassName(target.activityInfo.packageName, target.activityInfo.name));
		assertTrue(article(share, null).contains(">Thank<"));
	}

	@Test
	public void deepLinkSearchLandsOnTheWord() throws Exception {
		words();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com.langenscheidt.german.phrasebooks://search?query=Danke"));
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		Activity handler = build(view.setClassName(target.activityInfo.packageName, target.activityInfo.name));
		assertTrue(handler.isFinishing());
		assertTrue(article(next(handler), null).contains(">Thank<"));
	}

	@Test
	public void startTranslateShowsTheWordHandedOver() throws Exception {
		words();
		Intent intent = new Intent("com.langenscheidt.german.phrasebooks.StartTranslateActivity").putExtra("value", "danke");
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Activity article = build(intent.setClassName(target.activityInfo.packageName, target.activityInfo.name));
		assertTrue(article(article, null).contains(">Thank<"));
	}

}

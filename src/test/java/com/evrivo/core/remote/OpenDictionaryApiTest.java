package com.evrivo.core.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.DismissibleSnackbar;
import com.torvibex.container.MediaMountWatcher;
import com.torvibex.container.games.GameScreens;
import com.torvibex.container.launch.LaunchRouter;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.SearchSettings;
import com.torvibex.security.LicenseVerifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * The dictionary service for other apps, bound and asked through a Messenger as a client app does. Under this build's brand
 * every product is a phrasebook and DictionaryHelper offers other apps only dictionaries, so each lookup is answered with
 * "no database" and the user is offered the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenDictionaryApiTest {

	/**
	 * Version code 4 is the lowest the service accepts (see the test of old clients).
	 */
	private static final String TEXT = "odapi://translate?queryId=translate_as_text&mode=full";
	private static final String CLIENT = "odapi://client?open_dictionary_api_version_code=4";
	/**
	 * The reply's "value" for "no database" holds two entries: the message first, the detail
	 * second.
	 */
	private static final String[] NO_DATABASE = {"A database of words is not available", "Can't open database"};

	private final Application app = RuntimeEnvironment.getApplication();
	private Messenger service;
	private Bundle reply;

	/** The service turns the app to ODAPI mode for good; the flags are static and would carry over to this class's next test. */
	@After
	public void tearDown() throws Exception {
		// Stops the media watcher so it doesn't carry over into the next test.
		MediaMountWatcher.getInstance().stopWatching();
		// Each of the two classes holds its own static odApiMode flag, so both are reset by
		// reflection.
		for (Class<?> c : new Class<?>[] {LaunchApplication.class, SearchSettings.class}) {
			Field mode = c.getDeclaredField("odApiMode");
			mode.setAccessible(true);
			mode.setBoolean(null, false);
		}
	}

	/** Binds to the exported service by its class name, as a client app does. */
	@Before
	public void bind() {
		Intent intent = new Intent().setClassName(app.getPackageName(), OpenDictionaryAPIService.class.getName());
		// Other apps can bind only to an exported service, so the resolved manifest entry is
		// checked before binding.
		assertTrue(app.getPackageManager().resolveService(intent, 0).serviceInfo.exported);
		// Robolectric doesn't create a service on bindService. The service is built here, and its
		// binder is registered for the component so that bindService hands it over.
		IBinder binder = Robolectric.buildService(OpenDictionaryAPIService.class, intent).create().get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
		app.bindService(intent, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder b) { service = new Messenger(b); }
			public void onServiceDisconnected(ComponentName name) { }
		}, Context.BIND_AUTO_CREATE);
		// onServiceConnected is posted to the main looper; idling runs it so "service" is set
		// before any test uses it.
		ShadowLooper.idleMainLooper();
	}

	/** Sends a request with the given keys and values, as a client's library does, and returns the reply's "value". */
	private String[] ask(String... params) throws Exception {
		Message m = Message.obtain();
		// The arguments alternate key and value, so an odd count throws. A null value is stored as
		// null, which the service reads as an illegal value.
		for (int i = 0; i < params.length; i += 2) m.getData().putString(params[i], params[i + 1]);
		// The reply arrives through this Messenger on the main looper, so its handler runs only
		// when the looper idles below.
		m.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) { reply = msg.getData(); }
		});
		// Cleared so that a reply from an earlier call can't pass for this one. Without a new
		// reply, the check below throws.
		reply = null;
		service.send(m);
		ShadowLooper.idleMainLooper();
		// Every request in these tests ends in an error, so the helper checks the result once for
		// all of them.
		assertEquals("error", reply.getString("result"));
		return reply.getStringArray("value");
	}

	private String[] ask(String query, String value) throws Exception {
		return ask("query", query, "client", CLIENT, "value", value);
	}

	private static String[] incorrect(String tip) {
		return new String[] {"Incorrect parameters", tip};
	}

	@Test
	public void baseForms() throws Exception {
		assertArrayEquals(NO_DATABASE, ask("odapi://morphology?queryId=morpho_base_forms", "Tage"));
	}

	@Test
	public void missingParamsAreNamedInOrder() throws Exception {
		// Only the first absent param is named, checked in the order query, client, value.
		assertArrayEquals(incorrect("\"query\" param is missed"), ask());
		assertArrayEquals(incorrect("\"client\" param is missed"), ask("query", TEXT, "value", "Hallo"));
		assertArrayEquals(incorrect("\"value\" param is missed"), ask("query", TEXT, "client", CLIENT));
	}

	@Test
	public void illegalParamsAndOldClientsAreRefused() throws Exception {
		// An unknown parameter in the query URI makes the whole query illegal.
		assertArrayEquals(incorrect("\"query\" param is illegal"), ask(TEXT + "&width=wide", "Hallo"));
		// A client URI without a version code is illegal. One with version 3 is well formed but
		// below the minimum of 4.
		assertArrayEquals(incorrect("\"client\" param is illegal"), ask("query", TEXT, "client", "odapi://client", "value", "Hallo"));
		// A null value counts as present but illegal, unlike an absent one.
		assertArrayEquals(incorrect("\"value\" param is illegal"), ask(TEXT, null));
		String[] old = ask("query", TEXT, "client", "odapi://client?open_dictionary_api_version_code=3", "value", "Hallo");
		assertTrue(old[1], old[0].equals("Incorrect parameters") && old[1].contains("version \"3\" are not supported. Min supported version: \"4\""));
	}

	/** A query type that this app doesn't know, as a newer client may send, is refused like an illegal query. */
	@Test
	public void unknownQueryTypeIsRefused() throws Exception {
		assertArrayEquals(incorrect("\"query\" param is illegal"), ask("odapi://synonyms?queryId=translate_as_text&mode=full", "Hallo"));
	}

	/** A translation is answered with "no database", which puts a snackbar over the screen; its action starts the app as its launcher does. */
	@Test
	public void noDatabaseOffersToStartTheApp() throws Exception {
		assertArrayEquals(NO_DATABASE, ask(TEXT, "Hallo"));
		// Besides the reply, "no database" starts the snackbar screen; its intent is taken here to
		// build that activity.
		Intent intent = shadowOf(app).getNextStartedActivity();
		Activity snackbar = Robolectric.buildActivity(DismissibleSnackbar.class, intent).setup().get();
		// Runs the tasks the snackbar posts within its first second.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(app.getString(R.string.odapi_no_dictionaries), ((TextView) snackbar.findViewById(R.id.snackbar_text)).getText().toString());
		TextView action = (TextView) snackbar.findViewById(R.id.snackbar_action);
		assertEquals("DOWNLOAD", action.getText().toString());
		action.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(LaunchRouter.class.getName(), start.getComponent().getClassName());
		// The extra marks the start as coming from the service's offer rather than from the
		// launcher.
		assertTrue(start.getBooleanExtra(LaunchRouter.fromOdapiExtra, false));
	}

	/** An app whose signature doesn't match the catalogue's is refused by the licence check, and then so is every client. */
	@Test
	public void unlicensedAppAnswersLvlError() throws Exception {
		// The package's own info is changed in place, so the licence check reads a foreign
		// signature. The original array is kept so it can be restored.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		Signature[] own = info.signatures;
		info.signatures = new Signature[] {new Signature("0badc0de")};
		try {
			checkLicense(false);
			// A refused licence makes every request answer "no database" with "LVL ERROR" as the
			// detail. The licence message is shown through a started activity.
			assertArrayEquals(new String[] {NO_DATABASE[0], "LVL ERROR"}, ask(TEXT, "Hallo"));
			assertEquals(app.getString(R.string.lvl_message_body), shadowOf(app).getNextStartedActivity().getStringExtra("EXTRA_STRING"));
		} finally {
			// the verifier's "not licensed" flag is static: a passing check clears it for the tests that follow
			info.signatures = own;
			checkLicense(true);
		}
	}

	/** Runs the app's licence check and waits (the code delays a refusal by 3 s) until it has stored the expected result. */
	private static void checkLicense(boolean allowed) throws Exception {
		LicenseVerifier.checkLicense(RuntimeEnvironment.getApplication(), true);
		// Waits on the stored result rather than for a fixed time, since a refusal is stored only
		// after its delay.
		GameScreens.idleUntil(() -> LicenseVerifier.isAllowed() == allowed);
	}
}

/*
 * Drives account login through the drawer's login dialog against a local HTTPS sign-in server, and
 * checks how the account client maps answers to result codes. setUp creates the server with the
 * pass hash that Credentials derives from the plain password, points the client at it by system
 * property, and swaps the default SSLContext for one trusting the server. tearDown undoes both
 * before stopping the server. submit is shared with other tests: it opens the dialog, fills both
 * fields, clicks OK and idles.
 */
package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.games.GameScreens;
import com.torvibex.container.ivs.IvsSettings;
import com.torvibex.container.ivs.SignInServerStub;
import com.torvibex.container.ivs.login.IvsLoginDialog;

import java.util.Arrays;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import shdd.android.components.activation.SerialService;
import shdd.android.components.activation.http.ResultCode;
import shdd.android.components.activation.model.Credentials;

/**
 * Account login from the drawer of the sample catalogue, which has accounts, against the sign-in stand-in (HTTPS, a key made at
 * test time; the test installs its certificate as the device's trusted one, the code's own trust path is used).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Created anew for each test; its requests list records each call as method and path in
	 * arrival order, which the assertions compare.
	 */
	private SignInServerStub server;
	/**
	 * The default SSLContext saved before the swap, so tearDown can restore it and the last test
	 * can reinstate it to make the server untrusted.
	 */
	private SSLContext deviceTrust;

	@Before
	public void setUp() throws Exception {
		// The server expects exactly the hash Credentials computes for anna/secret, so the
		// client's hashing and the server's check agree by construction.
		server = new SignInServerStub("anna", Credentials.fromPlainPassword(new IvsSettings(org.robolectric.RuntimeEnvironment.getApplication()), "anna", "secret").getPassHash());
		System.setProperty("backyard.server.url", server.url());
		deviceTrust = SSLContext.getDefault();
		SSLContext.setDefault(server.trustingContext());
	}

	@After
	public void tearDown() throws Exception {
		MediaMountWatcher.getInstance().stopWatching();
		System.clearProperty("backyard.server.url");
		SSLContext.setDefault(deviceTrust);
		server.stop();
	}

	/**
	 * Returns the dialog even after OK was clicked, so callers can still read its message and
	 * error fields; the latest dialog is taken right after the drawer click.
	 */
	static IvsLoginDialog submit(Activity catalog, String login, String password) {
		StartTest.drawer(catalog, DrawerMenuItem.IVS_LOGIN);
		IvsLoginDialog dialog = (IvsLoginDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.login)).setText(login);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.findViewById(R.id.ok).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	@Test
	public void loginThroughTheSignInServerFindsNoPurchases() throws Exception {
		Activity catalog = StartTest.start();
		// The phone-state prompt has to be answered before the account is stored, so it is
		// answered here after the dialog's message is read.
		assertEquals("Log in with your My Account account.", GameScreens.text(submit(catalog, "anna", "secret"), R.id.message));
		SerialActivationTest.answerPhoneStatePrompt(catalog, 65521, true);
		// the account is kept once the server has answered
		GameScreens.idleUntil(() -> "anna".equals(Credentials.load(new IvsSettings(catalog)).getLogin()));
		assertEquals("GET /application/serial", server.requests.get(0));
		// the catalogue is opened again, with nothing bought
		assertTrue(GameScreens.next(catalog) instanceof CatalogoActivity);
		assertFalse(ProductCatalog.hasOwnedProduct());
	}

	@Test
	public void wrongPasswordIsRefusedAndEmptyFieldsAreNotSent() throws Exception {
		Activity catalog = StartTest.start();
		IvsLoginDialog dialog = submit(catalog, "", "secret");
		assertEquals("Enter your user name.|", StartTest.texts(dialog.findViewById(R.id.login_error)));
		dialog = submit(catalog, "anna", "");
		assertEquals("Enter your password.|", StartTest.texts(dialog.findViewById(R.id.password_error)));
		// Both empty-field cases are caught in the dialog, so nothing reaches the server and its
		// request list stays empty.
		assertTrue(((EditText) dialog.findViewById(R.id.password)).getTransformationMethod() instanceof PasswordTransformationMethod);
		assertTrue(server.requests.isEmpty());

		submit(catalog, "anna", "wrong");
		SerialActivationTest.answerPhoneStatePrompt(catalog, 65521, true);
		// the server's refusal is shown in a dialog
		GameScreens.idleUntil(() -> PurchaseTest.dialogText().contains("password"));
		// After the refusal the stored credentials are incomplete, so the wrong password is not
		// kept as a login.
		assertTrue(Credentials.load(new IvsSettings(catalog)).isIncomplete());
	}

	// The rules of the account client: what each server answer becomes.

	@Test
	public void serverAnswersBecomeResultCodes() throws Exception {
		// Calls the client directly, without any screen; each call below makes at most one
		// request.
		IvsSettings settings = new IvsSettings(org.robolectric.RuntimeEnvironment.getApplication());
		SerialService service = new SerialService(settings);
		assertEquals(ResultCode.OK, service.fetchSerials(Credentials.fromPlainPassword(settings, "anna", "secret")).getStatus());
		assertEquals(ResultCode.HTTP_CODE_401_UNAUTHORIZED_LOGIN, service.fetchSerials(Credentials.fromPlainPassword(settings, "bob", "secret")).getStatus());
		assertEquals(ResultCode.HTTP_CODE_401_UNAUTHORIZED_PASSWORD, service.fetchSerials(Credentials.fromPlainPassword(settings, "anna", "x")).getStatus());
		assertEquals(ResultCode.OK, service.checkCredentials(Credentials.fromPlainPassword(settings, "anna", "secret")));
		// The three fetchSerials calls each send a GET, and checkCredentials sends the DELETE of
		// the device entry, giving four requests in this order.
		assertEquals(Arrays.asList("GET /application/serial", "GET /application/serial", "GET /application/serial", "DELETE /application/serial/device"), server.requests);
		// incomplete credentials are not sent
		assertEquals(ResultCode.PRE_SEND_INVALID_USER_DATA, service.fetchSerials(null).getStatus());
		assertEquals(ResultCode.PRE_SEND_INVALID_USER_DATA, service.checkCredentials(Credentials.fromPlainPassword(settings, "", "secret")));
		assertEquals(4, server.requests.size());
		// a server of another certificate is not trusted
		SSLContext.setDefault(deviceTrust);
		assertEquals(ResultCode.HTTP_DATA_ERROR, service.fetchSerials(Credentials.fromPlainPassword(settings, "anna", "secret")).getStatus());
	}
}

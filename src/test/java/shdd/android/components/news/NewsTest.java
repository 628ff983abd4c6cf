/*
 * Robolectric tests of the news feature. Each test starts a local news server stub, points the app
 * at it through the news.server.url system property, then runs by hand the AdsIntentService that
 * the application start only queued. The tests then check the notification it posts, the news page
 * it opens, the unread count kept by NewsCacheProvider, the drawer badge and the settings switch.
 * tearDown relies on fetchOnStart having set server, and each test here calls it.
 */
package shdd.android.components.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.NewsActivity;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.games.GameScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import shdd.android.components.news.cache.NewsCacheProvider;

/** News: fetched from the news server (its stand-in) as the app's start asks, notified, shown and read. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	private static final String NEWS = "[{\"id\":\"n1\",\"title\":\"Neu: Italienisch\",\"text\":\"Der Sprachführer Italienisch ist da.\"}]";
	private NewsServerStub server;

	@After
	public void tearDown() {
		// server is assigned only in fetchOnStart, so this needs that call to have run.
		server.stop();
		System.clearProperty("news.server.url");
		GameScreens.stopWatching();
	}

	/** Runs the fetch that the app's start asked for (LaunchApplication.onCreate: NewsManager.init). */
	private void fetchOnStart() throws Exception {
		server = new NewsServerStub(NEWS);
		// The property must be set before the service runs, so that the fetch goes to the stub's
		// port.
		System.setProperty("news.server.url", server.url());
		// Robolectric records started services without running them; this takes the first intent
		// queued since the application was created.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AdsIntentService.class.getName(), started.getComponent().getClassName());
		fetch(started);
	}

	private static void fetch(Intent intent) {
		// onHandleIntent is called directly on the test thread, so the fetch and its notification
		// are done before the next assertion.
		IntentServiceController<AdsIntentService> service = Robolectric.buildIntentService(AdsIntentService.class, intent).create();
		service.get().onHandleIntent(intent);
		service.destroy();
	}

	private static String page(Activity activity) {
		// Assumes the first child of content_frame is the WebView that shows the news.
		WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0);
		// Gives the HTML last passed to loadDataWithBaseURL.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private static String badge(View view) {
		// Depth-first search for the first visible, non-empty drawer count view; null when there
		// is none.
		if (view.getId() == R.id.drawer_group_item_count && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) return ((TextView) view).getText().toString();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String found = badge(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void newsFetchedOnStartAreNotifiedAndTheNotificationOpensThem() throws Exception {
		fetchOnStart();
		// The failure message is the query itself, so a mismatch shows what was sent.
		assertTrue(server.queries.get(0), server.queries.get(0).contains("catalog_or_product_id=phrasebooks_de"));
		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("Neu: Italienisch", shadowOf(notification).getContentText());
		// Opens the screen with the intent wrapped in the notification's PendingIntent, as a tap
		// would.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		Activity news = Robolectric.buildActivity(NewsActivity.class, open).setup().get();
		assertTrue(page(news).contains("<h3>Neu: Italienisch</h3><p>Der Sprachführer Italienisch ist da.</p>"));
		// Showing the news screen marks the news read.
		assertEquals(0, new NewsCacheProvider(news).getUnreadCount());
	}

	// The rules the news rest on: the unread count in the drawer, and the settings' news switch.

	@Test
	public void drawerCountsUnreadNewsUntilTheNewsScreenIsOpened() throws Exception {
		fetchOnStart();
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(1, new NewsCacheProvider(app).getUnreadCount());
		Activity words = GameScreens.openWordList();
		ExpandableListView drawer = (ExpandableListView) words.findViewById(R.id.left_drawer);
		// Expands the last drawer group, and populateItems builds its child views so that badge
		// can find the count.
		drawer.expandGroup(drawer.getExpandableListAdapter().getGroupCount() - 1);
		shadowOf(drawer).populateItems();
		assertEquals("1", badge(drawer));
		drawer.collapseGroup(drawer.getExpandableListAdapter().getGroupCount() - 1);
		Activity news = GameScreens.navigate(words, DrawerMenuItem.INFO_NEWS);
		assertTrue(page(news).contains("Neu: Italienisch"));
		assertEquals(0, new NewsCacheProvider(app).getUnreadCount());
		// A second fetch gets the same NEWS from the stub; the notification count staying at 1
		// shows that known news is not posted again.
		fetch(new Intent());
		assertEquals("the same news again are no news", 1, shadowOf(notifications()).getAllNotifications().size());
	}

	@Test
	public void newsSwitchedOffInSettingsPostsNoNotification() throws Exception {
		Activity words = GameScreens.openWordList();
		Activity settings = GameScreens.navigate(words, DrawerMenuItem.SETTINGS);
		CompoundButton newsSwitch = (CompoundButton) settings.findViewById(R.id.news);
		assertTrue(newsSwitch.isChecked());
		// The click goes to the view with id newsc, not to the switch itself.
		settings.findViewById(R.id.newsc).performClick();
		fetchOnStart();
		// Switched-off news are still stored and counted unread; only the notification is left
		// out.
		assertEquals(1, new NewsCacheProvider(settings).getUnreadCount());
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
	}
}

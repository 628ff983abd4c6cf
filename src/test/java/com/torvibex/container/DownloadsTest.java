/*
 * Drives downloads of product 5001's dictionary through the catalogue screen. DownloadServerStub
 * serves the demo base's bytes under the versioned name pb_de_en_1.sdc. Each test starts with no
 * local base, registered free space and a recorded purchase, and tearDown undoes each of these and
 * stops the server. The tests cover a paced download, a server that is down, a short file that a
 * later request resumes by range, and no free space. They also cover deletion through the manage
 * dialog, status rules for names and sizes, rescanning on unmount, and removing a base the user no
 * longer owns.
 */
package com.torvibex.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.games.GameScreens;
import com.torvibex.container.launch.LastLaunchStore;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.vending.BillingClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Downloads of a product's dictionary from the catalogue (server stand-in), and the storage it lands in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	/**
	 * Its URL reaches the app through the download.server.url system property. Its gate and range
	 * fields let a test pause a transfer and read the Range header sent.
	 */
	private DownloadServerStub server;
	/**
	 * The demo base's bytes, served as the full dictionary and compared with what lands on disk.
	 */
	private byte[] data;
	private Product2 product;
	private Component dict;
	private File file;

	@Before
	public void setUp() throws Exception {
		data = Files.readAllBytes(new File("src/main/assets/demo/pb_de_en_demo.sdc").toPath());
		server = new DownloadServerStub();
		server.put("pb_de_en_1.sdc", data);
		System.setProperty("download.server.url", server.url());
		// the device's storage: 2 MB free
		ShadowStatFs.registerStats(StorageVolumes.internalVolume.path, 1000, 500, 500);
		product = ProductCatalog.getInstance().getProduct("5001");
		dict = product.getDictionary(false);
		// The file a download writes to on internal storage. It is deleted so each test starts
		// without a base.
		file = BaseDownloadManager.baseFile(dict, StorageVolumes.internalVolume);
		file.delete();
		// the test's own purchase; the store stand-in answers unpaid
		PurchaseType.refresh();
		PurchaseType.recordPurchase(product, new BillingClient.PurchaseInfo("o1", "p", product.code, "0", "0", "", "t"));
	}

	@After
	public void tearDown() {
		// Clearing the purchase and refreshing puts purchase state back, so later tests don't see
		// this product as owned.
		PurchaseType.clearPurchase(product);
		PurchaseType.refresh();
		file.delete();
		System.clearProperty("download.server.url");
		server.stop();
		MediaMountWatcher.getInstance().stopWatching();
	}

	/**
	 * Polls until the screen text, as StartTest.screen joins it, contains the given text.
	 */
	static void waitForText(final Activity activity, final String text) throws Exception {
		GameScreens.idleUntil(() -> StartTest.screen(activity).contains(text));
	}

	/**
	 * Depth-first search for the first TextView whose text equals the string exactly. It returns
	 * null when none matches.
	 */
	static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void purchasedDictionaryDownloadsWithProgressAndOpensInTheWordList() throws Exception {
		// A gate with one count holds the server mid-transfer, so the progress can be checked
		// before the download ends.
		server.gate = new CountDownLatch(1);
		final Activity catalog = StartTest.start();
		catalog.findViewById(R.id.download).performClick();
		// While the transfer is held, the status reads 1 KiB of the 3 KiB file, shown as 49%.
		waitForText(catalog, "1 KiB of 3 KiB|49%|");
		// the status texts and the progress bar show with Pause
		View button = catalog.findViewById(R.id.dictionary);
		for (int id : new int[] {R.id.status_left, R.id.status_right, R.id.progress_bar}) assertTrue(button.findViewById(id).getWidth() > 0 && button.findViewById(id).getHeight() > 0);
		server.gate.countDown();
		// The download counts as complete when the catalogue starts its next activity, the word
		// list.
		GameScreens.idleUntil(() -> shadowOf(catalog).peekNextStartedActivity() != null);
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		Activity words = GameScreens.next(catalog);
		assertTrue(words instanceof WordsActivity);
		// The finished file becomes the app's current base.
		assertEquals(file.getAbsolutePath(), LaunchApplication.getCurrentBase());
		// the full phrasebook opens on its list of themes
		assertEquals(1, ((ListView) words.findViewById(R.id.list)).getCount());
		assertTrue(StartTest.screen(words).contains("Begrüßung|"));
	}

	@Test
	public void downloadFromAServerThatIsDownEndsWithTheNetworkError() throws Exception {
		// Stopping the server before the click makes the request fail.
		server.stop();
		Activity catalog = StartTest.start();
		catalog.findViewById(R.id.download).performClick();
		GameScreens.idleUntil(() -> PurchaseTest.dialogText().contains("The download failed. Check the network connection."));
		assertFalse(file.exists());
		// The button returns to its offer to download, so the user can retry.
		assertTrue(StartTest.screen(catalog).contains("|Download dictionary (3 KiB)|"));
	}

	@Test
	public void deletingADownloadedBaseInTheManageDialogRemovesItsFile() throws Exception {
		// The base is written straight to its versioned file, so the catalogue sees it as
		// downloaded without a transfer.
		Files.write(file.toPath(), data);
		// Saves MANAGE as the last screen for this product, so the app's start returns there.
		LastLaunchStore.saveLastLaunch(LastLaunchStore.Screen.MANAGE, product.code);
		Activity catalog = StartTest.start();
		catalog.findViewById(R.id.action_edit).performClick();
		Dialog manage = ShadowDialog.getLatestDialog();
		assertTrue(PurchaseTest.dialogText(), PurchaseTest.dialogText().contains("Dictionary downloaded (3 KiB)|"));
		manage.findViewById(R.id.delete).performClick();
		// Idling the main looper lets the confirmation dialog show before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PurchaseTest.dialogText().contains("Delete this dictionary?"));
		// Confirms by finding the button whose text is the app's "yes" string in the latest
		// dialog.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), catalog.getString(R.string.yes)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
	}

	// The rules the downloads rest on: file names and sizes, resuming, free space, storage changes, unused bases.

	@Test
	public void aBaseCountsOnlyUnderItsVersionedNameAndAtItsCatalogueSize() throws Exception {
		BaseDownloadManager manager = BaseDownloadManager.getInstance();
		assertEquals("pb_de_en_1.sdc", file.getName());
		// The demo base has a local name of its own, so it can't be taken for the full base.
		assertEquals("pb_de_en_demo_1_demo.sdc", product.getDictionary(true).getLocalFileName());
		// A file one byte short of the catalogue size counts as MISSED.
		Files.write(file.toPath(), Arrays.copyOf(data, data.length - 1));
		assertEquals(BaseDownloadManager.DownloadState.MISSED, manager.getStatus(product, dict));
		Files.write(file.toPath(), data);
		// The status is kept per URL, so removing it makes getStatus check the file again.
		manager.removeStatus(dict.getUrl());
		assertEquals(BaseDownloadManager.DownloadState.DOWNLOADED, manager.getStatus(product, dict));
		assertEquals(file.getAbsolutePath(), manager.getLocation(dict).path);
		// a sound stored under its catalogue name is renamed to its versioned name
		Component sound = product.getItemsOfType(Component.ComponentType.SOUND).get(0);
		Files.write(new File(StorageVolumes.internalVolume.path, "snden.sdc").toPath(), data);
		assertEquals(BaseDownloadManager.DownloadState.DOWNLOADED, manager.getStatus(product, sound));
		// delete returning true shows the sound now sits under its versioned name. The delete also
		// removes it for later tests.
		assertTrue(BaseDownloadManager.baseFile(sound, StorageVolumes.internalVolume).delete());
	}

	@Test
	public void downloadOfTheWrongSizeFailsAndTheNextOneResumesIt() throws Exception {
		// The server sends only the first 3000 bytes, so the size check fails but the partial file
		// is kept.
		server.put("pb_de_en_1.sdc", Arrays.copyOf(data, 3000));
		final Activity catalog = StartTest.start();
		catalog.findViewById(R.id.download).performClick();
		GameScreens.idleUntil(() -> PurchaseTest.dialogText().contains("The download failed. Check the network connection."));
		assertEquals(3000, file.length());
		assertTrue(StartTest.screen(catalog).contains("|Download dictionary (3 KiB)|"));
		server.put("pb_de_en_1.sdc", data);
		catalog.findViewById(R.id.download).performClick();
		GameScreens.idleUntil(() -> shadowOf(catalog).peekNextStartedActivity() != null);
		// The second request asks only for the bytes from 3000 on, completing the partial file.
		assertEquals("bytes=3000-", server.range);
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloadWithoutFreeSpaceEndsWithTheStorageError() throws Exception {
		// With zero free blocks there is no room, so the download ends with the storage error and
		// no file is made.
		ShadowStatFs.registerStats(StorageVolumes.internalVolume.path, 1000, 0, 0);
		Activity catalog = StartTest.start();
		catalog.findViewById(R.id.download).performClick();
		GameScreens.idleUntil(() -> PurchaseTest.dialogText().contains("The download failed: not enough space on the storage card."));
		assertFalse(file.exists());
	}

	@Test
	public void storageIsScannedAgainWhenMediaChange() throws Exception {
		BaseDownloadManager manager = BaseDownloadManager.getInstance();
		Files.write(file.toPath(), data);
		assertEquals(BaseDownloadManager.DownloadState.DOWNLOADED, manager.getStatus(product, dict));
		file.delete();
		// Deleting the file alone doesn't change the DOWNLOADED status already known.
		assertEquals(BaseDownloadManager.DownloadState.DOWNLOADED, manager.getStatus(product, dict));
		// An unmount broadcast for the file's folder makes the status be read again, and it turns
		// MISSED.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(file.getParentFile())));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BaseDownloadManager.DownloadState.MISSED, manager.getStatus(product, dict));
	}

	@Test
	public void unusedBaseOfAProductNoLongerOwnedIsDeletedFromTheManagedCatalogue() throws Exception {
		// Without a purchase, the written base belongs to no owned product and is listed as
		// unused.
		PurchaseType.clearPurchase(product);
		PurchaseType.refresh();
		Files.write(file.toPath(), data);
		LastLaunchStore.saveLastLaunch(LastLaunchStore.Screen.MANAGE, product.code);
		Activity catalog = StartTest.start();
		assertTrue(StartTest.screen(catalog).contains("Unused dictionaries take 3 KiB.|"));
		find(catalog.getWindow().getDecorView(), "Delete").performClick();
		// The test polls until the file is gone rather than checking once after the click.
		GameScreens.idleUntil(() -> !file.exists());
	}
}

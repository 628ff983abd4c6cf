/*
 * Tests the notes screen's import and export. file writes a notes file, gzip-compressed or not,
 * under the app's files directory and returns a file-provider Uri for it. importFile hands that
 * Uri to the screen as the result of its import picker and waits until the progress dialog closes.
 * One test imports a note, checks the row and the export item, then exports, clears and re-imports
 * its own output; the other checks that an uncompressed file is refused with a message.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.widget.ListView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.games.GameScreens;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Notes: the drawer's NOTES entry opens them; they come in from a file by import and go out by export. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	@Before
	@After
	public void tearDown() throws Exception {
		FavoritesActivityTest.freshStores();
	}

	private static NotesActivity openNotes() throws Exception {
		// Reaches the notes screen through the drawer of the dictionary's word list.
		return (NotesActivity) GameScreens.navigate(FavoritesActivityTest.openWords(), DrawerMenuItem.NOTES);
	}

	/** A file as the export writes it, shared through the app's file provider. */
	private static Uri file(Activity activity, byte[] data, boolean zipped) throws Exception {
		// getUriForFile maps only files under a root configured for the authority, so the file is
		// placed in the export subdirectory.
		File file = new File(activity.getFilesDir(), "export/import.bin");
		file.getParentFile().mkdirs();
		OutputStream out = zipped ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file);
		out.write(data);
		out.close();
		return FileProvider.getUriForFile(activity, activity.getPackageName() + ".export", file);
	}

	private static void importFile(NotesActivity notes, Uri file) throws Exception {
		shadowOf(notes).clickMenuItem(R.id.import_group);
		// The import item starts a picker; answering that started intent with RESULT_OK and the
		// file's Uri as data stands for the user choosing the file.
		shadowOf(notes).receiveResult(shadowOf(notes).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(file));
		// Sleeps in 10 ms steps, up to about two seconds, until a dialog appears, idling the
		// looper each time so work posted from other threads can run.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// The progress dialog closes when the import is done.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void importedNotesAreListedAndExported() throws Exception {
		NotesActivity notes = openNotes();
		ListView list = (ListView) notes.findViewById(R.id.list);
		assertEquals(0, list.getCount());
		// Builds the import format: the current product's code maps to a list of notes, each with
		// its ids and its text Base64-encoded from UTF-8; globalId 1 is listed below as Bitte.
		String json = "{\"" + LaunchApplication.getCurrentProduct().code + "\":[{\"globalId\":1,\"dictionaryId\":0,\"text\":\""
				+ Base64.encodeToString("Höflich".getBytes("UTF-8"), Base64.NO_WRAP) + "\"}]}";
		importFile(notes, file(notes, json.getBytes("UTF-8"), true));
		assertTrue(FavoritesActivityTest.visible(notes, R.id.export));
		assertEquals(1, list.getCount());
		assertEquals("Bitte", ((com.evrivo.core.WordItem) list.getItemAtPosition(0)).getHeadword());
		// Uses the row's text dump as the failure message, so a failure shows what the row
		// actually showed.
		assertTrue(FavoritesActivityTest.texts(list.getAdapter().getView(0, null, list)), FavoritesActivityTest.texts(list.getAdapter().getView(0, null, list)).contains("Note: Höflich"));

		shadowOf(notes).clickMenuItem(R.id.export);
		Intent chooser = shadowOf(notes).getNextStartedActivity();
		// The export starts a chooser whose wrapped send intent carries the exported file in
		// EXTRA_STREAM; the test keeps it to import it again.
		Uri exported = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		shadowOf(notes).clickMenuItem(R.id.clear);
		// Clearing removes the notes, and once there are none the export item is hidden.
		assertFalse(FavoritesActivityTest.visible(notes, R.id.export));
		importFile(notes, exported);
		assertTrue(FavoritesActivityTest.visible(notes, R.id.export));
		assertEquals(1, list.getCount());
	}

	@Test
	public void aFileThatIsNotGzipIsRefused() throws Exception {
		NotesActivity notes = openNotes();
		// Plain JSON that is not gzip-compressed must be refused with a message dialog and leave
		// nothing to export.
		importFile(notes, file(notes, "{}".getBytes("UTF-8"), false));
		assertNotNull(FavoritesActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "This file is not a notes file."));
		assertFalse(FavoritesActivityTest.visible(notes, R.id.export));
	}
}

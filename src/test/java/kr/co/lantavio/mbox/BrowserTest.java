/*
 * Drives the media browser end to end against the disk that AppDriver lays out. browse writes
 * FILES, launches, picks a media menu item, presses Refresh and waits for the scan. The tests then
 * check the rows and their icons, and that movies stream by URL while documents are downloaded
 * before opening. They also check that rename and delete are refused while another WebDAV client
 * holds a lock and succeed once it is released, and that a file downloads into a phone folder
 * chosen in the picker.
 */
package kr.co.lantavio.mbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	/**
	 * Four of these names are videos, yet the movie list expects two: the ones under .hidden and
	 * $RECYCLE are left out, and notes.xyz shows in none of the media lists.
	 */
	static final String[] FILES = { "Movies/a.mp4", "Movies/Old Films/b c.avi", "Music/song.mp3",
			"Docs/report.pdf", "Docs/plan.doc", ".hidden/x.mp4", "$RECYCLE/y.mp4", "notes.xyz" };

	BaseActivity activity;
	ListView list;

	/** Launches, picks a media item, presses Refresh and waits for the scan to end. */
	BrowserFragment browse(int item, int expected) throws Exception {
		AppDriver.disk(FILES);
		activity = AppDriver.launch();
		AppDriver.pick(activity, item);
		shadowOf(activity).clickMenuItem(BrowserFragment.MENU_ITEM_REFRESH);
		BrowserFragment browser = (BrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The flag is set as soon as Refresh is clicked, before any waiting.
		assertTrue(browser.mIsRefreshing);
		list = AppDriver.contentList(activity);
		// Both must hold: the scan has ended and the list holds the expected number of rows, e.g.
		// 2 for movies.
		AppDriver.waitUntil(() -> !browser.mIsRefreshing && list.getCount() == expected);
		return browser;
	}

	@Test
	public void refreshScansTheDeviceAndListsItsMovies() throws Exception {
		BrowserFragment browser = browse(0, 2);
		assertEquals("a.mp4,b c.avi", AppDriver.titles(list));
		assertEquals(R.drawable.video, icon(AppDriver.row(list, 0)));
		// When the scan ends the refresh item loses its action view.
		assertNull(browser.refreshItem.getActionView());
	}

	@Test
	public void aMovieRowStreamsFromTheDevice() throws Exception {
		browse(0, 2);
		list.performItemClick(AppDriver.row(list, 1), 1, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The stream URL carries the user admin, and the spaces of "Old Films/b c.avi" come out as
		// %20.
		assertEquals("http://admin@127.0.0.1:8081/webdav/disk1/Movies/Old%20Films/b%20c.avi", intent.getDataString());
		assertEquals("video/*", intent.getType());
	}

	static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.row_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aDocumentRowIsDownloadedAndOpened() throws Exception {
		browse(3, 2);
		// Rows are sorted by file name, so plan.doc (Word icon) comes before report.pdf.
		assertEquals(R.drawable.ms_word, icon(AppDriver.row(list, 0)));
		assertEquals(R.drawable.pdf, icon(AppDriver.row(list, 1)));
		File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "webdisk/report.pdf");
		// The old download folder is cleared so the content check below reads this test's
		// download.
		AppDriver.deleteTree(downloaded.getParentFile());
		list.performItemClick(AppDriver.row(list, 1), 1, 0);
		// A document is opened only after its download ends, so the test waits for the started
		// activity.
		AppDriver.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/pdf", intent.getType());
		assertEquals(downloaded.getPath(), intent.getData().getPath());
		assertEquals("content of Docs/report.pdf", new String(Files.readAllBytes(downloaded.toPath())));
	}

	@Test
	public void renameAndDeleteChangeTheDeviceAndTheList() throws Exception {
		browse(3, 2);
		// a tap while a row's buttons show only hides them
		assertTrue(AppDriver.longPress(list, 0));
		assertEquals(View.VISIBLE, AppDriver.row(list, 0).findViewById(R.id.cover).getVisibility());
		list.performItemClick(AppDriver.row(list, 0), 0, 0);
		assertEquals(View.GONE, AppDriver.row(list, 0).findViewById(R.id.cover).getVisibility());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// each task runs as soon as it is started, so its handler must already be set
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// files locked by another client are refused: the list keeps them as they are
		Sardine other = SardineFactory.begin();
		String docs = "http://127.0.0.1:8081/webdav/disk1/Docs/";
		// Both files are locked by a second client before the rename and delete are tried.
		String planLock = other.lock(docs + "plan.doc"), reportLock = other.lock(docs + "report.pdf");
		rename(0, "my plan.doc");
		delete(1);
		AppDriver.idle();
		assertEquals("plan.doc,report.pdf", AppDriver.titles(list));
		// Once the locks are released, the same rename goes through.
		other.unlock(docs + "plan.doc", planLock);
		other.unlock(docs + "report.pdf", reportLock);

		rename(0, "my plan.doc");
		AppDriver.waitUntil(() -> AppDriver.titles(list).equals("my plan.doc,report.pdf"));
		assertTrue(new File(AppDriver.DISK, "Docs/my plan.doc").exists());
		assertFalse(new File(AppDriver.DISK, "Docs/plan.doc").exists());

		// a scan that adds a row while the delete question shows: OK still deletes the row asked about
		Files.write(new File(AppDriver.DISK, "Docs/a.pdf").toPath(), "a".getBytes());
		// Row 1 is report.pdf, because "my plan.doc" sorts first.
		AppDriver.longPress(list, 1);
		AppDriver.row(list, 1).findViewById(R.id.delete).performClick();
		// The rescan picks up a.pdf, which becomes row 0 and moves report.pdf down. OK must still
		// remove report.pdf, which leaves "a.pdf,my plan.doc".
		DiskScanner.restartScan();
		AppDriver.waitUntil(() -> list.getCount() == 3);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitUntil(() -> AppDriver.titles(list).equals("a.pdf,my plan.doc"));
		assertFalse(new File(AppDriver.DISK, "Docs/report.pdf").exists());
	}

	/**
	 * Long-presses the row, taps Rename, types the new name into the dialog's edit field and
	 * confirms.
	 */
	void rename(int position, String name) {
		AppDriver.longPress(list, position);
		AppDriver.row(list, position).findViewById(R.id.rename).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Long-presses the row, taps Delete and confirms the dialog.
	 */
	void delete(int position) {
		AppDriver.longPress(list, position);
		AppDriver.row(list, position).findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void theConnectionButtonDownloadsIntoAChosenPhoneFolder() throws Exception {
		// Music holds only song.mp3, so one row is expected.
		browse(2, 1);
		File folder = new File(Environment.getExternalStorageDirectory(), "Songs");
		folder.mkdirs();
		AppDriver.longPress(list, 0);
		AppDriver.row(list, 0).findViewById(R.id.connection).performClick();
		AppDriver.idle();
		FolderDialogFragment picker = (FolderDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView folders = (ListView) picker.getView().findViewById(R.id.listv);
		// The picker's order is not fixed here, so the Songs row is found by its path; -1 stays
		// only if it is absent.
		int songs = -1;
		for (int i = 0; i < folders.getCount(); i++) {
			if (((MediaInfo) folders.getItemAtPosition(i)).path.endsWith("/Songs")) songs = i;
		}
		folders.performItemClick(AppDriver.row(folders, songs), songs, 0);
		picker.getView().findViewById(R.id.ok_btn).performClick();
		File downloaded = new File(folder, "song.mp3");
		// First the file must land in the folder, then the opened result must be started.
		AppDriver.waitUntil(downloaded::exists);
		AppDriver.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("content of Music/song.mp3", new String(Files.readAllBytes(downloaded.toPath())));
	}
}

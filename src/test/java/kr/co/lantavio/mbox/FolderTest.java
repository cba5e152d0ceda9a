/*
 * Covers the folder browser for the device disk (menu item 4) and for the phone's storage (menu
 * item 6). The tests enter folders, go up through ".." and the back key, and open files: device
 * files stream or download first, phone files open by path. They also rename, delete, download
 * into a picked phone folder and upload into a picked device folder. Every helper ends by running
 * the main looper idle, so the next assertion sees the updated list.
 */
package kr.co.lantavio.mbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FolderTest {
	BaseActivity activity;
	ListView list;

	/**
	 * Launches with a cleared state, picks the menu item and keeps the content list for the
	 * helpers.
	 */
	void open(int item) {
		activity = AppDriver.launch();
		AppDriver.pick(activity, item);
		list = AppDriver.contentList(activity);
	}

	void tap(ListView list, int position) {
		list.performItemClick(AppDriver.row(list, position), position, 0);
		AppDriver.idle();
	}

	/**
	 * A null text leaves the dialog's field alone; the delete confirmations pass null and only
	 * press OK.
	 */
	void answer(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (text != null) ((EditText) dialog.findViewById(R.id.edit)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}

	/** Long-presses a row, taps Rename, then Cancel. */
	void renameCancelled(int position) {
		AppDriver.longPress(list, position);
		AppDriver.row(list, position).findViewById(R.id.rename).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
	}

	/** Picks a folder in the open picker by its label, then OK. */
	void pickFolder(String... labels) {
		// The picker is found by its "dialog" tag.
		FolderDialogFragment picker = (FolderDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView folders = (ListView) picker.getView().findViewById(R.id.listv);
		for (String label : labels) {
			// Each label is turned into its row index in the picker's titles, in the given order,
			// and that row is tapped.
			tap(folders, java.util.Arrays.asList(AppDriver.titles(folders).split(",")).indexOf(label));
		}
		picker.getView().findViewById(R.id.ok_btn).performClick();
		AppDriver.idle();
	}

	@Test
	public void deviceFoldersEnterGoUpAndOpen() throws Exception {
		// .hidden is written but never listed; folders come before files, so the root reads
		// Music,Photos,a.pdf,b.txt.
		AppDriver.disk("b.txt", "a.pdf", "Photos/p 1.jpg", "Music/song.mp3", "Music/Live Sets/set 1.mp3", ".hidden/x.mp3");
		open(4);
		assertEquals("Music,Photos,a.pdf,b.txt", AppDriver.titles(list));
		tap(list, 0);
		// folders (".." among them, in the collator's order) before files
		assertTrue(AppDriver.titles(list).matches("(\\.\\.,Live Sets|Live Sets,\\.\\.),song.mp3"));
		// ".." may sort before or after "Live Sets", so the index of Live Sets is chosen from the
		// first title.
		tap(list, AppDriver.titles(list).startsWith("..") ? 1 : 0);
		assertEquals("..,set 1.mp3", AppDriver.titles(list));
		tap(list, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// A device file streams by URL, with each space percent-encoded.
		assertEquals("http://admin@127.0.0.1:8081/webdav/disk1/Music/Live%20Sets/set%201.mp3", intent.getDataString());
		assertEquals("audio/*", intent.getType());
		// Row 0 is "..", which goes back up to Music.
		tap(list, 0);
		assertTrue(AppDriver.titles(list).endsWith(",song.mp3"));
		// The back key climbs one level to the root instead of closing the activity.
		AppDriver.back(activity);
		assertEquals("Music,Photos,a.pdf,b.txt", AppDriver.titles(list));
		assertFalse(activity.isFinishing());

		// The first tap enters Photos, where row 0 is ".."; the second tap opens p 1.jpg, which is
		// downloaded into Downloads/webdisk.
		tap(list, 1);
		tap(list, 1);
		File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "webdisk/p 1.jpg");
		AppDriver.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("image/*", shadowOf(activity).getNextStartedActivity().getType());
		assertEquals("content of Photos/p 1.jpg", new String(Files.readAllBytes(downloaded.toPath())));

		// The first back returns to the root; the second, at the root, finishes the activity.
		AppDriver.back(activity);
		AppDriver.back(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deviceFilesAreRenamedDeletedAndDownloaded() throws Exception {
		AppDriver.disk("b.txt", "a.pdf", "Music/song.mp3");
		open(4);
		// Row 2 is b.txt.
		AppDriver.longPress(list, 2);
		// a tap while a row's buttons show only clears the selection
		tap(list, 0);
		assertEquals("Music,a.pdf,b.txt", AppDriver.titles(list));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		AppDriver.longPress(list, 2);
		AppDriver.row(list, 2).findViewById(R.id.rename).performClick();
		answer("c d.txt");
		// A rename on the device shows only once the list catches up, so the titles are polled.
		AppDriver.waitUntil(() -> AppDriver.titles(list).equals("Music,a.pdf,c d.txt"));
		assertTrue(new File(AppDriver.DISK, "c d.txt").exists());

		// a cancelled rename leaves the row as it was, so the delete takes only that file
		renameCancelled(1);
		// Row 1 is still a.pdf after the cancelled rename.
		AppDriver.longPress(list, 1);
		AppDriver.row(list, 1).findViewById(R.id.delete).performClick();
		answer(null);
		AppDriver.waitUntil(() -> AppDriver.titles(list).equals("Music,c d.txt"));
		assertFalse(new File(AppDriver.DISK, "a.pdf").exists());

		File folder = new File(Environment.getExternalStorageDirectory(), "Saved Files");
		folder.mkdirs();
		// Row 1 is now "c d.txt".
		AppDriver.longPress(list, 1);
		AppDriver.row(list, 1).findViewById(R.id.connection).performClick();
		AppDriver.idle();
		pickFolder("Saved Files");
		File downloaded = new File(folder, "c d.txt");
		AppDriver.waitUntil(downloaded::exists);
		AppDriver.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// The content still reads b.txt, because "c d.txt" was renamed from b.txt.
		assertEquals("content of b.txt", new String(Files.readAllBytes(downloaded.toPath())));
	}

	/**
	 * Writes a phone file whose content is "local " plus its name, creating its folders.
	 */
	static File local(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("local " + name).getBytes());
		return file;
	}

	@Test
	public void phoneFoldersEnterGoUpOpenRenameAndDelete() throws Exception {
		local("Music/track.mp3");
		local("Notes/a.txt");
		local("z.txt");
		open(6);
		assertEquals("Music,Notes,z.txt", AppDriver.titles(list));
		tap(list, 0);
		assertEquals("..,track.mp3", AppDriver.titles(list));
		tap(list, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// A phone file opens straight from its path, with no download.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Music/track.mp3").getPath(), intent.getData().getPath());
		assertEquals("audio/*", intent.getType());
		tap(list, 0);
		assertEquals("Music,Notes,z.txt", AppDriver.titles(list));
		// Entering Notes and then pressing back returns to the root listing.
		tap(list, 1);
		AppDriver.back(activity);
		assertEquals("Music,Notes,z.txt", AppDriver.titles(list));

		AppDriver.longPress(list, 2);
		AppDriver.row(list, 2).findViewById(R.id.rename).performClick();
		answer("y z.txt");
		// A phone rename shows at once; no polling is needed.
		assertEquals("Music,Notes,y z.txt", AppDriver.titles(list));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "y z.txt").exists());
		// After the cancelled rename, a tap still opens "y z.txt" unchanged.
		renameCancelled(2);
		tap(list, 2);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(new File(Environment.getExternalStorageDirectory(), "y z.txt").getPath(), intent.getData().getPath());
		AppDriver.longPress(list, 2);
		AppDriver.row(list, 2).findViewById(R.id.delete).performClick();
		answer(null);
		assertEquals("Music,Notes", AppDriver.titles(list));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "y z.txt").exists());
	}

	@Test
	public void aPhoneFileIsUploadedIntoAChosenDeviceFolder() throws Exception {
		AppDriver.disk("Sub Dir/old.txt", "Other/x.txt");
		local("My Notes/a b.txt");
		open(6);
		// Enters My Notes, where row 1 is "a b.txt".
		tap(list, 0);
		AppDriver.longPress(list, 1);
		AppDriver.row(list, 1).findViewById(R.id.upload).performClick();
		AppDriver.idle();
		pickFolder("Sub Dir");
		File uploaded = new File(AppDriver.DISK, "Sub Dir/a b.txt");
		AppDriver.waitUntil(uploaded::exists);
		assertEquals("local My Notes/a b.txt", new String(Files.readAllBytes(uploaded.toPath())));
		// The upload's dialog must close before the index row is read.
		AppDriver.waitUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
		android.database.Cursor row = ((WebDiskApp) activity.getApplication()).getDatabaseHandle().rawQuery(
				"SELECT path, mimetype FROM view_files WHERE file = ?", new String[] { "a b.txt" });
		assertTrue(row.moveToFirst());
		// The uploaded file is indexed under the device folder's WebDAV path, with its mimetype
		// taken from .txt.
		assertEquals("/webdav/disk1/Sub Dir", row.getString(0));
		assertEquals("text/plain", row.getString(1));
		row.close();

		// a device folder removed after the picker listed it: the upload fails, and says so
		AppDriver.longPress(list, 1);
		AppDriver.row(list, 1).findViewById(R.id.upload).performClick();
		AppDriver.idle();
		// Other is deleted after the picker has listed it but before it is chosen.
		AppDriver.deleteTree(new File(AppDriver.DISK, "Other"));
		pickFolder("Other");
		AppDriver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.msg_upload_fail), ShadowToast.getTextOfLatestToast());

		// the uploaded row still names the phone file
		AppDriver.longPress(list, 1);
		AppDriver.row(list, 1).findViewById(R.id.delete).performClick();
		answer(null);
		// Only ".." is left in My Notes.
		assertEquals("..", AppDriver.titles(list));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "My Notes/a b.txt").exists());
	}
}

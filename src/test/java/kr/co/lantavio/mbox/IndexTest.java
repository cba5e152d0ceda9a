/*
 * Writes a mix of files to the device disk, launches, runs a scan and waits for it to end in the
 * success state. It then reads the index twice: through the content provider, the way the
 * browser's loader asks, and straight from the database. Files under .hidden or $RECYCLE,
 * notes.xyz and the extensionless Docs/noext are absent from both results, and the upper-case .AVI
 * still maps to video/x-msvideo.
 */
package kr.co.lantavio.mbox;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {

	/**
	 * Each row becomes "path/file mimetype", followed by whether its _id is positive; the cursor
	 * is closed once it is drained.
	 */
	static List<String> rows(Cursor cursor) {
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(cursor.getColumnIndexOrThrow("path")) + "/" + cursor.getString(cursor.getColumnIndexOrThrow("file"))
					+ " " + cursor.getString(cursor.getColumnIndexOrThrow("mimetype")) + " " + (cursor.getLong(cursor.getColumnIndexOrThrow("_id")) > 0));
		}
		cursor.close();
		return rows;
	}

	@Test
	public void theScanIndexesFilesOfKnownKindsUnderTheirMimetype() throws Exception {
		AppDriver.disk("Movies/a.mp4", "Movies/Old Films/b c.AVI", "Movies/Old Films/c.mkv", "Music/song.mp3", "Docs/report.pdf",
				"Docs/plan.doc", "Docs/readme.txt", "Pictures/p.jpg", "Pictures/logo.svg", "Music/mix.m3u", ".hidden/x.mp4", "$RECYCLE/y.mp4", "notes.xyz", "Docs/noext");
		AppDriver.launch();
		DiskScanner.restartScan();
		AppDriver.waitUntil(() -> !DiskScanner.isScanning());
		assertEquals(DiskScanner.SCAN_SUCCESSED, DiskScanner.getState());

		// the provider, as the browser's loader asks it
		Cursor movies = RuntimeEnvironment.getApplication().getContentResolver().query(BrowserFragment.CONTENT_URI,
				new String[] { "_id", "path", "path_date", "file", "file_date", "mimetype" }, "mimetype like ?",
				new String[] { "video/%" }, "file ASC");
		// Only video/ rows match the LIKE filter, sorted by file ascending: a.mp4, "b c.AVI",
		// c.mkv.
		assertEquals("[/webdav/disk1/Movies/a.mp4 video/mp4 true, /webdav/disk1/Movies/Old Films/b c.AVI video/x-msvideo true,"
				+ " /webdav/disk1/Movies/Old Films/c.mkv video/x-matroska true]", rows(movies).toString());

		SQLiteDatabase db = ((WebDiskApp) RuntimeEnvironment.getApplication()).getDatabaseHandle();
		// The raw query aliases _ID to _id, as the provider does, and sorts by file, so logo.svg
		// falls between c.mkv and mix.m3u.
		Cursor all = db.rawQuery("SELECT _ID AS _id, path, file, mimetype FROM view_files WHERE path LIKE '/webdav/disk1%' ORDER BY file", null);
		assertEquals("[/webdav/disk1/Movies/a.mp4 video/mp4 true, /webdav/disk1/Movies/Old Films/b c.AVI video/x-msvideo true,"
				+ " /webdav/disk1/Movies/Old Films/c.mkv video/x-matroska true, /webdav/disk1/Pictures/logo.svg image/svg+xml true,"
				+ " /webdav/disk1/Music/mix.m3u audio/x-mpegurl true, /webdav/disk1/Pictures/p.jpg image/jpeg true,"
				+ " /webdav/disk1/Docs/plan.doc application/msword true, /webdav/disk1/Docs/readme.txt text/plain true,"
				+ " /webdav/disk1/Docs/report.pdf application/pdf true, /webdav/disk1/Music/song.mp3 audio/mpeg true]",
				rows(all).toString());
	}
}

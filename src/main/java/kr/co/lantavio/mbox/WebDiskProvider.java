package kr.co.lantavio.mbox;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves content://kr.co.lantavio.mbox/view_files: a query over the view_files view of
 * WebDiskApp's database handle. The index is written by DiskScanner and WebDavManager directly.
 */
public class WebDiskProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		WebDiskApp app = (WebDiskApp) getContext().getApplicationContext();
		// The view names its key _ID; a CursorAdapter looks it up as _id.
		String[] columns = projection == null ? null : projection.clone();
		for (int i = 0; columns != null && i < columns.length; i++) {
			if (columns[i].equals("_id")) columns[i] = "_ID AS _id";
		}
		return app.getDatabaseHandle().query(AirDiskSQLiteHelper.Views.FILES, columns, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

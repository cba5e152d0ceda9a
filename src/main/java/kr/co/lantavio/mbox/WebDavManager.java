/*
 * Deletes and moves files on the device's WebDAV server from background tasks, then applies each
 * change to the local SQLite index and notifies the caller through a Handler. getInstance builds a
 * single shared instance on first use and takes the WebDAV client and database from the
 * application object. delete and move store the caller's handler, encode spaces as %20 and start a
 * task. The task splits each path at its last slash into a directory and a name. After a
 * successful request it updates the files table, using the path with spaces restored, and posts
 * message 1. A failed request leaves the index untouched and sends no message.
 */
package kr.co.lantavio.mbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;

import com.github.sardine.Sardine;

import java.io.IOException;

public class WebDavManager
{
	/**
	 * Static state is shared by every caller, so it is set up only on the first getInstance call.
	 */
	static	WebDavManager	instance=null;
	static	Sardine			sardine;
	/**
	 * Request paths are server paths beginning with "/", and they are appended directly to this
	 * base.
	 */
	static	String			root="http://" + WebDiskApp.DEVICE + ":8081";
	static	SQLiteDatabase	mDatabase;
	Handler			mHandler;
	private WebDavManager(WebDiskApp app)
	{
		sardine = app.getSardine();
	}
	
	/**
	 * Only the first context matters. Later calls return the same object, and the client keeps the
	 * account that was read when it was built.
	 */
	public static WebDavManager getInstance(Context c)
	{
		if (instance==null)
		{
			WebDiskApp app = (WebDiskApp)c.getApplicationContext();
			instance = new WebDavManager(app);
			mDatabase = app.getDatabaseHandle();			
		}
		return instance;
	}
	
	public void delete(String url, Handler h)
	{
		mHandler = h;
		// Precondition: url must contain a slash, or substring(0, p-1) in the task throws. Only
		// spaces are encoded, so "/webdav/disk1/a b.txt" becomes "/webdav/disk1/a%20b.txt".
		new WebDavDeleteTask().execute(url.replaceAll(" ", "%20"));
	}
	
	public void move(String source_url, String destination_url, Handler h)
	{
		mHandler = h;
		new WebDavRenameTask().execute(source_url.replaceAll(" ", "%20"), destination_url.replaceAll(" ", "%20"));
	}
	class WebDavDeleteTask extends AsyncTask<String, String, Void>
	{
		// The handler of the call that started this task, even if another call follows.
		Handler mHandler = WebDavManager.this.mHandler;
		@Override
		protected Void doInBackground(String ...params)
		{
			try
			{
				// For "/webdav/disk1/a%20b.txt", the last slash is at 13, so p=14, the name is
				// "a%20b.txt" and the path is "/webdav/disk1". The request URL is root +
				// "/webdav/disk1/a%20b.txt".
				int p = params[0].lastIndexOf('/') + 1;
				String dest_fn = params[0].substring(p);
				String path = params[0].substring(0, p-1);
				sardine.delete(root + path + "/" + dest_fn);
			}
			catch (IOException e)
			{
					e.printStackTrace();
					return null;
				}

				// Remove the file entry from the local index once the remote delete succeeded
				int p = params[0].lastIndexOf('/') + 1;
				String fn = params[0].substring(p);
				String path = params[0].substring(0, p-1);
				// The row is matched by file name and by the directory row whose path equals the
				// decoded directory.
				mDatabase.delete("files", "file = ? AND path_id = (SELECT _id FROM directories WHERE path = ?)", new String[]{ fn.replaceAll("%20", " "), path.replaceAll("%20", " ") });
					// Message 1 reaches the handler 100 ms after the local index is updated.
					mHandler.sendEmptyMessageDelayed(1, 100);
			return null;
		}
	}
	class WebDavRenameTask extends AsyncTask<String, String, Void>
	{
		Handler mHandler = WebDavManager.this.mHandler;
		@Override
		protected Void doInBackground(String ...params)
		{
			try
			{
				int src_p = params[0].lastIndexOf('/') + 1;
				int dest_p = params[1].lastIndexOf('/') + 1;
				String dest_fn = params[1].substring(dest_p);
				String dest_path = params[1].substring(0, dest_p-1);
				String src_fn = params[0].substring(src_p);
				String src_path = params[0].substring(0, src_p-1);
				// Both URLs are rebuilt from the split parts in the same way as in delete.
				sardine.move(root + src_path + "/" + src_fn, root + dest_path + "/" + dest_fn);
			} catch (IOException e)
			{
					e.printStackTrace();
					return null;
				} 
			
			// Rename the file entry in the local index once the remote move succeeded
			int p = params[0].lastIndexOf('/') + 1;
			String src_fn = params[0].substring(p);
			String dest_fn = params[1].substring(params[1].lastIndexOf('/') + 1);
			String path = params[0].substring(0, p-1);
			ContentValues value = new ContentValues();
			// The row takes the new name, and the destination directory's path_id when that
			// directory is in the index.
			value.put("file", dest_fn.replaceAll("%20", " "));
			// The destination directory is everything before the last slash of the new path. If no
			// directory row matches it, path_id is not put, so the row keeps its old directory and
			// only takes the new name.
			Cursor cur = mDatabase.query("directories", new String[]{"_id"}, "path=?", new String[]{ params[1].substring(0, params[1].lastIndexOf('/')).replaceAll("%20", " ") }, null, null, null);
			if (cur.moveToFirst())
				value.put("path_id", cur.getLong(0));
			cur.close();
			// The row is found by its old name and its source directory, before the new values are
			// written.
			mDatabase.update("files", value, "file = ? AND path_id = (SELECT _id FROM directories WHERE path = ?)", new String[]{ src_fn.replaceAll("%20", " "), path.replaceAll("%20", " ") } );
			// As with delete, message 1 is posted only after the index has been updated.
			mHandler.sendEmptyMessageDelayed(1, 100);
			return null;
		}
	}
}

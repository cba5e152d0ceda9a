package kr.co.lantavio.mbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;

import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;

import java.io.IOException;

/**
 * Singleton that runs WebDAV delete and move on background tasks, then mirrors each change into
 * the local "files" table.
 */
public class WebDavManager
{
	static	WebDavManager	instance=null;
	static	Sardine			sardine;
	static	String			root="http://" + WebDiskApp.DEVICE + ":8081";
	static	SQLiteDatabase	mDatabase;
	Handler			mHandler;
	private WebDavManager()
	{
		sardine = SardineFactory.begin("admin", "YOUR_WEBDAV_PASSWORD");
	}
	
	/**
	 * Only the first call uses c, and its application context must be a WebDiskApp; later calls
	 * return the same instance and database handle.
	 */
	public static WebDavManager getInstance(Context c)
	{
		if (instance==null)
		{
			instance = new WebDavManager();
			WebDiskApp app = (WebDiskApp)c.getApplicationContext();
			mDatabase = app.getDatabaseHandle();			
		}
		return instance;
	}
	
	public void delete(String url, Handler h)
	{
		// Spaces are sent as %20; the task turns %20 back into spaces before matching rows in the
		// local index.
		mHandler = h;
		new WebDavDeleteTask().execute(url.replaceAll(" ", "%20"));
	}
	
	public void move(String source_url, String destination_url, Handler h)
	{
		mHandler = h;
		new WebDavRenameTask().execute(source_url.replaceAll(" ", "%20"), destination_url.replaceAll(" ", "%20"));
	}
	class WebDavDeleteTask extends AsyncTask<String, String, Void>
	{
		@Override
		protected Void doInBackground(String ...params)
		{
			try
			{
				// Splits at the last slash, e.g. "/webdav/disk1/a%20b.txt" gives name "a%20b.txt"
				// and path "/webdav/disk1". The url must contain a slash, or substring(0, -1)
				// throws.
				int p = params[0].lastIndexOf('/') + 1;
				String dest_fn = params[0].substring(p);
				String path = params[0].substring(0, p-1);
				sardine.delete(root + path + "/" + dest_fn);
			}
			catch (IOException e)
			{
					e.printStackTrace();
				}

				// Remove the file entry from the local index, even if the remote delete failed
				int p = params[0].lastIndexOf('/') + 1;
				String fn = params[0].substring(p);
				String path = params[0].substring(0, p-1);
				mDatabase.delete("files", "file = ? AND path_id = (SELECT _id FROM directories WHERE path = ?)", new String[]{ fn.replaceAll("%20", " "), path.replaceAll("%20", " ") });
					// Message 1 reaches the handler 100 ms after the local index is updated,
					// whether or not the server call succeeded.
					mHandler.sendEmptyMessageDelayed(1, 100);
			return null;
		}
	}
	class WebDavRenameTask extends AsyncTask<String, String, Void>
	{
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
				sardine.move(root + src_path + "/" + src_fn, root + dest_path + "/" + dest_fn);
			} catch (IOException e)
			{
					e.printStackTrace();
				} 
			
			// Rename the file entry in the local index
			int p = params[0].lastIndexOf('/') + 1;
			String src_fn = params[0].substring(p);
			String dest_fn = params[1].substring(params[1].lastIndexOf('/') + 1);
			String path = params[0].substring(0, p-1);
			ContentValues value = new ContentValues();
			// Only the name column changes; the row keeps the source directory's path_id, even
			// when the destination path differs.
			value.put("file", dest_fn.replaceAll("%20", " "));
			mDatabase.update("files", value, "file = ? AND path_id = (SELECT _id FROM directories WHERE path = ?)", new String[]{ src_fn.replaceAll("%20", " "), path.replaceAll("%20", " ") } );
			mHandler.sendEmptyMessageDelayed(1, 100);
			return null;
		}
	}
}

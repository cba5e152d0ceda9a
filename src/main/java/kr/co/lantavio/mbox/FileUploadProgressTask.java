/*
 * Sends a local file to a WebDAV directory with one Sardine PUT while a spinner dialog shows, then
 * adds a row for it to the "files" table. The row's path_id and mimetype_id come from lookups in
 * "directories" and "mimetypes". A missing local file or a failed transfer sets mFailed and skips
 * the row, and onPostExecute then shows a toast. doInBackground returns null on every path, so no
 * viewer is opened.
 */
package kr.co.lantavio.mbox;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.github.sardine.Sardine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileUploadProgressTask extends AsyncTask<String, String, File> {
	private static final String TAG = "FileUploadProgressTask";
	private ProgressDialog mDlg;
	private Context mContext;
	private String mMimetype;
	private SQLiteDatabase mDatabase;
	private byte[] mBuffer = new byte[READ_SIZE];
	private Uri contentUri;
	private boolean mFailed;
	private static final int READ_SIZE = 10*1024;
	
	public FileUploadProgressTask(Context context) {
		mContext = context;
		WebDiskApp app = (WebDiskApp) mContext.getApplicationContext();
		mDatabase = app.getDatabaseHandle();
	}
	
	@Override
	protected void onPreExecute () {
		mDlg = new ProgressDialog(mContext);
		mDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDlg.setMessage(mContext.getString(R.string.msg_upload));
		mDlg.show();
		super.onPreExecute();
	}

	@Override
	protected File doInBackground(String... params) {
		File file;
		try {
			// params[0] is the local file path and params[1] is the remote directory URL, with
			// spaces escaped as %20 or not. params[1] must contain "/webdav/disk1", otherwise
			// substring(-1) throws.
			file = new File(params[0].replaceAll("%20", " "));
			InputStream is = new FileInputStream(file);
			// For example, params[0] "/sdcard/Docs/a.pdf" gives fn "a.pdf". With params[1] ending
			// in "/webdav/disk1/My Docs", dir is "/webdav/disk1/My Docs" and the upload URL ends
			// in "/webdav/disk1/My%20Docs/a.pdf".
			String fn = params[0].substring(params[0].lastIndexOf('/')+1);
			String dir = params[1].substring(params[1].indexOf("/webdav/disk1"));
			long dir_id = 0, mimetype_id = 0;
			
			if(params.length>2)
				mMimetype = params[2];
			else
				mMimetype = "application/octet-stream";
			// The directory row is matched by its server path from "/webdav/disk1" onward, as the
			// index stores it (spaces unescaped). If no row matches, dir_id stays 0.
			Cursor cur = mDatabase.query("directories", new String[]{"_id"}, "path=?", new String[]{dir.replaceAll("%20", " ")}, null, null, null);
			
			try {
				if (cur.moveToFirst())
					dir_id = cur.getLong(0);
			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				cur.close();
			}
			
			// mimetype_id likewise stays 0 when no row matches.
			cur = mDatabase.query("mimetypes", new String[]{"_id"}, "mimetype=?", new String[]{mMimetype}, null, null, null);							
			try {
				if (cur.moveToFirst())
					mimetype_id = cur.getLong(0);
			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				cur.close();
			}
			String url = params[1].replaceAll(" ", "%20")+"/"+fn;
			Sardine sardine = ((WebDiskApp) mContext.getApplicationContext()).getSardine();
			// The exists result only feeds the log; the PUT is sent either way, with the local
			// file length as its content length.
			Log.d(TAG, "exists("+sardine.exists(url)+")");
			sardine.put(url, is, "binary/octet-stream", false, file.length());
			
			// This row is reached only after the PUT returns, so an upload that threw leaves no
			// row; the date is the upload time, not the file's own.
			ContentValues values = new ContentValues();
			values.put("file",fn.replaceAll("%20", " "));
			values.put("date", System.currentTimeMillis());
			values.put("path_id", dir_id);
			// mMimetype is null here only when params[2] was passed as null, and the id was
			// already looked up with that value.
			if(mMimetype==null)
				mMimetype = "binary/octet-stream";
			values.put("mimetype_id", mimetype_id);
			mDatabase.insert("files", null, values);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			mFailed = true;
		} catch (IOException e) {
			e.printStackTrace();
			mFailed = true;
		}
		
		return null;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		if(progress[0].equals("progress")) {
			mDlg.setProgress(Integer.parseInt(progress[1]));
		} else if(progress[0].equals("max")) {
			mDlg.setMax(Integer.parseInt(progress[1]));
		}
	}
	
	@Override
	protected void onPostExecute(File result) {
		mDlg.dismiss();
		// mFailed is written in doInBackground and read here after it finishes.
		if(mFailed)
			Toast.makeText(mContext, R.string.msg_upload_fail, Toast.LENGTH_LONG).show();
		
		if(result != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(result), mMimetype);
				
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(intent);
				
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Copies a remote file into a local directory in 10 KB reads while a spinner dialog shows, then
 * opens the saved copy with ACTION_VIEW. params[0] is the server path, read through
 * DiskScanner.getInputStream; params[1] is the local directory; the optional params[2] is the
 * mimetype for the viewer. A failed open, read or write returns null, which only dismisses the
 * dialog.
 */
package kr.co.lantavio.mbox;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileDownloadProgressTask extends AsyncTask<String, String, File> {
	private static final String TAG = "FileDownloadProgressTask";
	private ProgressDialog mDlg;
	private Context mContext;
	private String mMimetype;
	private byte[] mBuffer = new byte[READ_SIZE];
	private Uri contentUri;
	private static final int READ_SIZE = 10*1024;
	
	public FileDownloadProgressTask(Context context) {
		mContext = context;
	}
	
	@Override
	protected void onPreExecute () {
		mDlg = new ProgressDialog(mContext);
		mDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDlg.setMessage(mContext.getString(R.string.msg_download));
		mDlg.show();
		super.onPreExecute();
	}

	@Override
	protected File doInBackground(String... params) {
		// 파일 데이터를 받아옴, 데이터가 없을 때는 null 반환
		InputStream is = DiskScanner.getInputStream(params[0]);
		if(is == null) {
			return null;
		} else {
			int offset;
			int total=0;
			FileOutputStream fos = null;
			
			File file = null;
			// The local name is the last path segment with %20 turned back into spaces, e.g.
			// "/webdav/disk1/My%20Song.mp3" saves as "My Song.mp3".
			String fn = params[0].substring(params[0].lastIndexOf('/')+1);
			
			if(params.length>2)
				mMimetype = params[2];
			else
				mMimetype = "application/octet-stream";
			//note: directory names (especially spaces) are escaped as %20 in the url
			try {
				file = new File(params[1].replaceAll("%20", " "), fn.replaceAll("%20", " "));
				if(file.exists()) {
					file.delete();
					file.createNewFile();
				}
				// Parent directories are created before the stream opens, because FileOutputStream
				// fails on a missing directory.
				file.getParentFile().mkdirs();
				Log.d(TAG,"download temp file: "+file.toString());
				try {
					fos = new FileOutputStream(file);
					// Each read fills at most READ_SIZE bytes; the running total reaches the
					// dialog through publishProgress as the pair ("progress", total).
					while( (offset=is.read(mBuffer)) != -1) {
						total += offset;
						// A failed write ends the download, so no partial file is opened.
						fos.write(mBuffer, 0, offset);
						//update the progress bar
						publishProgress("progress", String.valueOf(total));
					}
					
					fos.close();
					is.close();
					return file;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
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
		
		// mMimetype was set on the background thread before this runs; if no app handles that
		// type, the error is only printed.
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

/*
 * Shows a cancelable spinner dialog while a background step runs, then reports the outcome to an
 * optional Handler. The caller passes a title and a message as the first two execute parameters;
 * these travel through publishProgress to the dialog. After a ten-second sleep the task sends the
 * configured message code, or MESSAGE_CANCEL if the sleep is interrupted, and dismisses the dialog
 * either way. setHandlerMessage must be called before execute for any message to be sent.
 */
package kr.co.lantavio.mbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

public class ProgressTask extends AsyncTask<String, String, Void> {

	private static final String TAG="ProgressTask";
	private Context mContext;
	private ProgressDialog mDlg;
	private Handler mHandler;
	private int mWhat;
	
	/**
	 * Sent instead of the configured code when the background sleep is interrupted.
	 */
	public static final int MESSAGE_CANCEL=2000;
	
	public ProgressTask(Context context) {
		mContext=context;
	}
	
	public void setHandlerMessage(Handler handler, int what) {
		mHandler=handler;
		mWhat=what;
	}

	@Override
	protected void onPreExecute() {
		mDlg=new ProgressDialog(mContext);
		mDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDlg.setCancelable(true);
		mDlg.setCanceledOnTouchOutside(true);
		mDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d("test", "cancel");
				
			}
		});
		
		mDlg.show();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		// The title and message are view changes, made on the dialog's own thread.
		publishProgress("title", params[0]);
		publishProgress("message", params[1]);
		
		try {
			Thread.sleep(10000);
			if(mHandler!=null) {
				mHandler.sendEmptyMessage(mWhat);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			if(mHandler!=null) {
				mHandler.sendEmptyMessage(MESSAGE_CANCEL);
			}
		} finally {
			// In finally, so the dialog closes whether the sleep completes or is interrupted.
			mDlg.dismiss();
		}
		
		return null;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		// "progress" and "max" carry decimal strings that parseInt turns into numbers; only
		// "title" and "message" are published in this class.
		if(progress[0].equals("progress")) {
			mDlg.setProgress(Integer.parseInt(progress[1]));
		} else if(progress[0].equals("max")) {
			mDlg.setMax(Integer.parseInt(progress[1]));
		} else if(progress[0].equals("title")) {
			mDlg.setTitle(progress[1]);
		} else if(progress[0].equals("message")) {
			mDlg.setMessage(progress[1]);
		}
	}
}

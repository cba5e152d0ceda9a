/*
 * Walks a WebDAV share through Sardine on a background thread and records its folders and
 * recognised files in the SQLite tables "directories" and "files". It can report progress to an
 * optional Handler. setDatabase must be called and the static sardine field set before a scan,
 * because scanDirectory uses them without checks. startScan, pauseScan, stopScan and restartScan
 * drive one ScanThread held in a static field. scanDirectory checks that field before each listed
 * resource, which is where pausing and stopping take effect, and the outcome lands in the shared
 * static state read by getState.
 */
package kr.co.lantavio.mbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DiskScanner {
	private static String TAG = "DiskScanner";
	public static String root = "http://" + WebDiskApp.DEVICE + ":8081";
	private static Context mContext;
	private static Handler handler;
	
	public static final int NEVER_SCANNED = 0;
	public static final int SCAN_FAIL = 1;
	public static final int SCAN_SUCCESSED = 2;
	
	public static final int MEDIA_SCANNED = 100;
	public static final int MEDIA_SCAN_ENDED = 200;
	
	
	public static void setHandler(Context context, Handler h) {
		mContext = context;
		handler = h;
	}
	
	/**
	 * Sends three requests, reading a response after each one that succeeds, then reads the
	 * buffer. When bytes 0 and 2 are both 1 and bytes 4 to 7 are not all zero, bytes 4 to 7 give
	 * the dotted address, and bytes 72 (low) and 73 (high) give the port, returned as "ip:port";
	 * otherwise the result is null. Java bytes are signed, so each negative byte is raised by 256.
	 * For example, port bytes -112 and 31 become 144 and 31<<8 = 7936, and 7936 | 144 = 8080.
	 */
	private static String getRemoteAddr() {
		network nwi = new network();
		
		Log.d("test", nwi.iaddr.toString());
		
		//try 3 times
		for(int i=0;i<3;i++){
			if(nwi.request())
				nwi.get_response();
		}
		
		byte[] buf = nwi.get_bufr();
		String remote_addr = null;
		
		if(buf[0] == 1 && buf[2] == 1){
			
			short ip1 =(short)buf[4];
			short ip2 =(short)buf[5];
			short ip3 =(short)buf[6];
			short ip4 =(short)buf[7];
			if(ip1<0) ip1+=256;
			if(ip2<0) ip2+=256;
			if(ip3<0) ip3+=256;
			if(ip4<0) ip4+=256;
			
			
			if(ip1==0 && ip2==0 && ip3==0 && ip4==0){
				//no remote device found
			}
			else{//get remote device addr:port
				int port1 = buf[72];
				int port2 = buf[73];
				if(port1<0) port1+=256;
				if(port2<0) port2+=256;
				port2<<=8;
				int web_port = port1 | port2; 
								
				String name = new String(buf, 8, 16).trim();
				String c_ip = ip1+"."+ip2+"."+ip3+"."+ip4;
				String c_port = String.valueOf(web_port);
				remote_addr = c_ip +":"+ c_port;
			
			}
		}
		return remote_addr;
	}
	
	private static SQLiteDatabase mDatabase;
	private static Map<String, String> mMimetypesTbl;
	static Sardine sardine;
	private static int state = NEVER_SCANNED; 
	
	public static int getState() {
		return state;
	}
	
	public static void putFile(String path, InputStream is) {
		try {
			sardine.put(path, is);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static InputStream getInputStream(String path) {
		InputStream cis = null;
		try {
			cis = sardine.get(root+path);
		} catch (IOException e1) {
			e1.printStackTrace();
		}		
		return cis;
	}
	
	/**
	 * Lists path at depth 1, so the result holds the directory itself plus its direct children.
	 * Returns false only when the scan was stopped or restarted, here or in a subdirectory, and
	 * true otherwise, even when the listing fails with an IOException.
	 */
	private static boolean scanDirectory(String path) {
		List<DavResource> resources;
		long dir_id = -1;
		
		try {
			resources = sardine.list(path, 1);
			String item_path = path.substring(root.length());
			for(DavResource res : resources) {
				// Blocks here while the scan is paused. A null or stopped thread ends the scan, and so
				// does a restart, which gives the scan a new thread.
				if(thread==null || thread.th != Thread.currentThread() || thread.checkState()) {
					Log.d(TAG, "Directory scan has stop!");
					return false;
				}
				if(res.getName().startsWith(".") || res.getName().startsWith("$")) continue;
				// Names ending in a dot plus 3 to 5 letters or digits 1-9 count as files, e.g.
				// "song.mp3"; anything else, such as "notes.md" or "v1.0", takes the directory
				// branch.
				if (!res.getName().matches(".+[.][A-Za-z1-9]{3,5}$")) {
					String res_path = res.getPath();					
					
					if (item_path.endsWith("/"))
						item_path = item_path.substring(0, item_path.length()-1);
					if (res_path.endsWith("/"))
						res_path = res_path.substring(0, res_path.length()-1);
					// The listed directory's own entry is found by comparing paths with trailing
					// slashes dropped and the resource's spaces escaped as %20.
					if(item_path.equals(res_path.replaceAll(" ", "%20"))) {//entry of the directory being listed
						ContentValues values = new ContentValues();
						values.put("path", res_path.replaceAll("%20", " "));
						if( res.getCreation()!= null)
							values.put("date", res.getCreation().getTime());
						else
							values.put("date", 0);
						
						try {
							// dir_id becomes the path_id of the files in this listing; files
							// reached before this entry keep -1.
							dir_id = mDatabase.insertOrThrow("directories", null, values);
						} catch (SQLiteException e) {
							// already stored: look up the existing id
							if (dir_id < 0) {
								Cursor cur = mDatabase.query("directories", new String[]{"_id", "path"}, "path=?", new String[]{res_path.replaceAll("%20", " ")}, null, null, null);
								cur.moveToFirst();
								dir_id = cur.getLong(0);
								cur.close();
							}
						}
					} else {//scan sub directory
						try {
							if(!scanDirectory(root+res.getPath().replaceAll(" ", "%20"))) {
								Log.d(TAG, ">> Directory Scanning failed");
								return false;
							}
						}
						catch (IllegalArgumentException e){
							Log.d(TAG, "Uri encoding Error");
						}
					}
				} else {
					/* may be file */
					ContentValues values = new ContentValues();
					String name = res.getName();
					
					String mimetype;
					Date date = res.getModified();
					int ext_idx = name.lastIndexOf('.');
					String extention = name.substring(ext_idx+1);
					// The same map turns an extension into a mimetype and a mimetype into its id,
					// hence two lookups; files whose extension is not in the map are not stored.
					mimetype = mMimetypesTbl.get(extention.toLowerCase());
					values.put("file",name.replaceAll("%20", " "));
					values.put("date", date != null ? date.getTime() : 0);
					values.put("path_id", dir_id);
					
					if (mimetype != null) {
						values.put("mimetype_id", mMimetypesTbl.get(mimetype.toLowerCase()));
						mDatabase.insert("files", null, values);
					}
				}
			}
			if(handler != null) {
				Message msg = new Message();
				msg.what = MEDIA_SCANNED;
				msg.obj = item_path;
				handler.sendMessage(msg);
			}
		} catch (IOException e) {
			Log.d(TAG, "Sardine IO Error");
			return true;
		}
		return true;
	}
	
	public static void setDatabase(SQLiteDatabase db, Map<String, String> mimetypeTbl) {
		mDatabase = db;
		mMimetypesTbl = mimetypeTbl;
	}
	
	/**
	 * True only while the thread is RUNNABLE; a paused scan waiting in checkState reports false.
	 */
	public static boolean isScanning() {
		if(thread != null && thread.th.getState() == Thread.State.RUNNABLE)
			return true;
		return false;
	}
	
	private static ScanThread thread = null;
	/**
	 * The old thread is told to stop but is not joined. It exits at its next check because thread
	 * now names the new ScanThread, and on exit it still writes SCAN_FAIL to the shared state.
	 */
	public static void restartScan() {
		if(thread != null) {
			thread.stop();
		}
		thread = new ScanThread("scan disk");
		thread.start();
	}
	
	/**
	 * Resumes an existing thread instead of starting a new one. joinScan clears thread only once
	 * it is stopped, so after a scan completes only restartScan runs another.
	 */
	public static void startScan() {
		if(thread == null) {
			thread = new ScanThread("scan disk");
			thread.start();
		} else {
			thread.resume();
		}
	}
	public static void pauseScan() {
		if(thread != null) {
			thread.suspend();
		}
	}
	public static void stopScan() {
		if(thread != null) {
			thread.stop();
		}
	}
	
	public static void joinScan() {
		// Clears the thread only once it is stopped. If the scan is paused, this call blocks until
		// it is resumed or stopped. Without a scan there is nothing to join.
		if(thread != null && thread.checkState()) {
			thread.join();
			thread = null;
		}
	}
	private static class ScanThread implements Runnable {
		private int state = RUNNING;
		private Thread th;
		static final int RUNNING = 0;
		static final int SUSPENDED = 1;
		static final int STOPPED = 2;
		
		ScanThread(String name) {
			th = new Thread(this, name);
		}
		
		/**
		 * RUNNING wakes a thread waiting in checkState; SUSPENDED and STOPPED interrupt it, which
		 * for STOPPED ends the wait loop.
		 */
		public synchronized void setState(int state) {
			this.state = state;
			if(state == RUNNING)
				notify(); //wake up the thread
			else
				th.interrupt();
		}
		/**
		 * An interrupt from setState only wakes the wait; the loop rechecks state, so the thread
		 * stays blocked until the state is no longer SUSPENDED.
		 */
		public synchronized boolean checkState() {
			while(state == SUSPENDED) {
				try {
					wait(); //suspend the thread
				} catch (Exception e) {}
			}
			return state == STOPPED;
		}
		
		/**
		 * Scans from root + "/webdav"; MEDIA_SCAN_ENDED is sent only on success.
		 */
		public void run() {
			if(scanDirectory(root + "/webdav")) {
				DiskScanner.state = SCAN_SUCCESSED;
				Log.i(TAG, "Disk Scan successed");
				if(handler!=null) {
					Message msg = new Message();
					msg.what = MEDIA_SCAN_ENDED;
					handler.sendMessage(msg);
				}
			} else {
				DiskScanner.state = SCAN_FAIL;
				Log.i(TAG, "Disk Scan failed");
			}
		}
		
		public void suspend() {
			setState(SUSPENDED);
		}
		public void resume() {
			setState(RUNNING);
		}
		public void stop() {
			setState(STOPPED);
		}
		public void start() {
			th.start();
		}
		
		public void join() {
			try {
				th.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}

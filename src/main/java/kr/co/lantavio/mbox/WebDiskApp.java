/*
 * Application object that builds the app's shared state when the process starts. It registers a
 * Wi-Fi broadcast receiver and opens the database through AirDiskSQLiteHelper. It fills one lookup
 * map from the mimetypes table and from a built-in extension table, then hands the database and
 * the map to DiskScanner. Other classes reach the database, the map, the preferences and new
 * WebDAV clients through its getters. onTerminate stops and joins the scan before it closes the
 * database and the helper. It also holds a device SSID and a menu item for other screens to read.
 */
package kr.co.lantavio.mbox;

import android.app.Application;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.wifi.WifiManager;

import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;

import java.util.HashMap;
import java.util.Map;

public class WebDiskApp extends Application {
	/**
	 * The device's address: the system property mbox.device, 192.168.99.1 when it is not set.
	 */
	public static final String DEVICE = System.getProperty("mbox.device", "192.168.99.1");
	
	/**
	 * The private "setup" preferences. They are set to null in onTerminate, so getSardine cannot
	 * be used after that.
	 */
	SharedPreferences prefs;
	private	WifiManager	wifi;
	private	WifiBroadcastReceiver wifi_receiver;
	private AirDiskSQLiteHelper mDBHelper;
	private SQLiteDatabase mDatabase;
	/**
	 * One map holds two kinds of keys: mimetype strings mapped to their row _id, and extensions
	 * mapped to mimetype strings. A file type is found in two steps, for example "mp4" to
	 * "video/mp4", then "video/mp4" to that row's _id.
	 */
	private Map<String, String> mMimetypeTbl = new HashMap<String, String>();
	/**
	 * Keys are lowercase, and several extensions can share one mimetype, as avi, mpeg and mpg do.
	 */
	private ExtentionType mExtMimetypeTbl[] =
	{
		new ExtentionType("avi", "video/x-msvideo"),
		new ExtentionType("asf", "video/x-ms-asf"),
		new ExtentionType("asx", "video/x-ms-asx"),
		new ExtentionType("wmv", "video/x-ms-wmv"),
		new ExtentionType("mov", "video/quicktime"),
		new ExtentionType("qt", "video/quicktime"),
		new ExtentionType("flv", "video/x-flv"),
		new ExtentionType("mpe", "video/mpeg"),
		new ExtentionType("mpeg", "video/mpeg"),
		new ExtentionType("mpg", "video/mpeg"),
		new ExtentionType("mp4", "video/mp4"),
		new ExtentionType("m4v", "video/mp4"),
		new ExtentionType("mkv", "video/x-matroska"),
		
	    new ExtentionType("xml", "text/xsl"),
	    new ExtentionType("sgml", "text/sgml"),
	    new ExtentionType("sgm", "text/sgml"),
	    new ExtentionType("rtf", "text/rtf"),
	    new ExtentionType("rtx", "text/richtext"),
	    new ExtentionType("txt", "text/plain"),
	    new ExtentionType("asc", "text/plain"),
	    new ExtentionType("css", "text/css"),
	    
	    new ExtentionType("bmp", "image/bmp"),
	    new ExtentionType("gif", "image/gif"),
	    new ExtentionType("jpeg", "image/jpeg"),
	    new ExtentionType("jpgcmyk", "image/jpeg-cmyk"),
	    new ExtentionType("jpg", "image/jpeg"),
	    new ExtentionType("jpgm", "image/jpgm"),
	    new ExtentionType("png", "image/png"),
	    new ExtentionType("svg", "image/svg+xml"),
	    new ExtentionType("tga", "image/tga"),
	    new ExtentionType("tif", "image/tiff"),
	    new ExtentionType("tiff", "image/tiff"),
	    new ExtentionType("tifcmyk", "image/tiff-cmyk"),
	    new ExtentionType("wmf", "image/bmp"),
	    
	    new ExtentionType("au", "audio/basic"),
	    new ExtentionType("snd", "audio/basic"),
	    new ExtentionType("kar", "audio/midi"),
	    new ExtentionType("mid", "audio/midi"),
	    new ExtentionType("midi", "audio/midi"),
	    new ExtentionType("mp2", "audio/mpeg"),
	    new ExtentionType("mp3", "audio/mpeg"),
	    new ExtentionType("mpga", "audio/mpeg"),
	    new ExtentionType("m3u", "audio/x-mpegurl"),
	    new ExtentionType("wma", "audio/x-ms-wma"),
	    new ExtentionType("ram", "audio/x-pn-realaudio"),
	    new ExtentionType("rm", "audio/x-pn-realaudio"),
	    new ExtentionType("ra", "audio/x-realaudio"),
	    new ExtentionType("wav", "audio/x-wav"),
	    
	    new ExtentionType("doc", "application/msword"),
	    new ExtentionType("docx", "application/msword"),
	    new ExtentionType("xls", "application/vnd.ms-excel"),
	    new ExtentionType("xlsx", "application/vnd.ms-excel"),
	    new ExtentionType("ppt", "application/vnd.ms-powerpoint"),
	    new ExtentionType("pptx", "application/vnd.ms-powerpoint"),
	    new ExtentionType("pdf", "application/pdf"),
	};
	private String mDeviceSsid;
	/**
	 * Static, unlike the SSID, so the value lives in the class rather than in this instance.
	 */
	private static MenuListFragment.MenuListItem	mMenuItem;
	
    @Override
    public void	onCreate()
    {
    	super.onCreate();
    	prefs = getSharedPreferences("setup", MODE_PRIVATE);
    	wifi = (WifiManager)getSystemService(WIFI_SERVICE);
		wifi_receiver = new WifiBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// Registered before the database is opened. The receiver may call DiskScanner.restartScan,
		// which runs before setDatabase only if a broadcast arrives that early.
		registerReceiver(wifi_receiver, filter);
		mDBHelper = new AirDiskSQLiteHelper(this);
		try
		{
			// If a writable database cannot be opened, a read-only one is used, and later inserts
			// and updates by other classes go through that handle.
			mDatabase = mDBHelper.getWritableDatabase();
		} catch (SQLiteException e)
		{
			mDatabase = mDBHelper.getReadableDatabase();
		}
		// Cleared first, so the map holds only what is loaded below.
		mMimetypeTbl.clear();
		Cursor cur = mDatabase.query("mimetypes", new String[] { "_id", "mimetype"}, null, null, null, null, null);
		while (cur.moveToNext())
		{
			// The key is the mimetype string and the value is its _id, read as a string.
			mMimetypeTbl.put(cur.getString(1), cur.getString(0));
		}
		// Added after the database rows, so an extension key replaces an equal key loaded from the
		// table.
		for (ExtentionType	extType : mExtMimetypeTbl)
			mMimetypeTbl.put(extType.extention, extType.mimetype);
		cur.close();
    	// Must run after the map is complete, because DiskScanner receives this same map object.
    	DiskScanner.setDatabase(mDatabase, mMimetypeTbl);
    	// DiskScanner gets its own client, built with the account stored at this moment.
    	DiskScanner.sardine = getSardine();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
      super.onConfigurationChanged(newConfig);
    }

    
    @Override
    public void onTerminate() {
    	if (wifi_receiver!=null)
    		unregisterReceiver(wifi_receiver);
    	prefs = null;
    	// Stop, then join, so that the scan thread has ended before the database below is closed.
    	DiskScanner.stopScan();
    	DiskScanner.joinScan();
		if (mDatabase!=null)
		{
			mDatabase.close();
			mDatabase = null;
		}
		if (mDBHelper!=null)
		{
			mDBHelper.close();
			mDBHelper = null;
		}
	    super.onTerminate();
    }
    
    public Map<String, String> getMimetypeTable()
    {
    	// This is the live map that DiskScanner and WebdavNavigateFolder also use, not a copy.
    	return mMimetypeTbl;
    }
    
    public SQLiteDatabase getDatabaseHandle()
    {
    	return mDatabase;
    }
    
    public SharedPreferences getPrefs()
    {
    	return prefs;
    }
    
    /**
     * A WebDAV client that logs in with the account of the Account settings.
     */
    public Sardine getSardine()
    {
    	// Each call builds a new client from the current preferences and falls back to the string
    	// resources when a key is unset. Clients created earlier keep their old account.
    	return SardineFactory.begin(prefs.getString("user_id", getString(R.string.pref_user_id)),
    			prefs.getString("user_pw", getString(R.string.pref_user_pw)));
    }
    
    public void setDeviceSsid(String ssid)
    {
    	mDeviceSsid = ssid;
    }
    
    public String	getDeviceSsid()
    {
    	return mDeviceSsid;
    }
    
    public void	setMenuTag(MenuListFragment.MenuListItem item)
    {
    	mMenuItem = item;
    }
    
    public	MenuListFragment.MenuListItem getMenuTag()
    {
    	return mMenuItem;
    }
    /**
     * Holds one extension and its mimetype, used only to fill the lookup map.
     */
    private class	ExtentionType
    {
    	String extention;
    	String mimetype;
    	public ExtentionType(String ext, String mt)
    	{
    		extention = ext;
    		mimetype = mt;
    	}
    }
}

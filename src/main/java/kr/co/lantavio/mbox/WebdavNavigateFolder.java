/*
 * Every navigation method clears the list, sets currentPath (a full URL that starts with root),
 * runs getFileListTask and waits for it with get(), then sorts the list. scanDirectory fills the
 * list with a ".." entry, subdirectories and files. Entries with an empty name are directories.
 * While listing, it inserts the listed directory into the directories table and each file into the
 * files table, linked by that directory's id. Callers read the result through getFileList and
 * getCurrentPath after a navigation call returns.
 */
package kr.co.lantavio.mbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Lists one WebDAV directory under root + "/webdav/disk1", records its directories and files in
 * the local database, and blocks each navigation call until the background listing ends.
 */
public class WebdavNavigateFolder implements INavigateFolder
{
	private static final String TAG = "WebdavNavigateFolder";
	private String currentPath;
	private Context mContext;
	private List<MediaInfo> listFile;
	private String root;
	private boolean mFolderOnly;
	private Sardine  sardine;
	/**
	 * These two fields are static, so each init call replaces them for every instance.
	 */
	private static Map<String, String> mMimetypesTbl;
	private static SQLiteDatabase mDatabase;
	
	public WebdavNavigateFolder()
	{
		listFile = new ArrayList<MediaInfo>();
		mFolderOnly = false;
	}
	
	public void init(Context c)
	{
		init(c, false);
	}

	/**
	 * c must be the WebDiskApp itself, because it is cast directly. An activity context throws
	 * ClassCastException here.
	 */
	public void init(Context c, boolean folderonly)
	{
		mContext = c;
		WebDiskApp app = (WebDiskApp)mContext;
		mDatabase = app.getDatabaseHandle();
		mMimetypesTbl = app.getMimetypeTable();
		mFolderOnly = folderonly;
		sardine = app.getSardine();
		root = "http://" + WebDiskApp.DEVICE + ":8081";
		moveToRoot();
	}
	
	/**
	 * dir is a full URL with spaces encoded. With depth 1, the listing returns the directory
	 * itself as well as its children. The method returns true whether or not the request fails.
	 */
	private boolean scanDirectory(String dir)
	{
		try
		{
			List<DavResource> resources = sardine.list(dir, 1);
			// For root + "/webdav/disk1/a", path is "/webdav/disk1/a".
			String path = dir.substring(root.length());
			long dir_id = -1;
			// Only directories below the base get a ".." entry, so the base itself cannot be left.
			if (!(root+"/webdav/disk1").equals(dir))
			{
				int p = path.lastIndexOf('/');
				if (p>0)
				{
					MediaInfo item = new MediaInfo();
					item.path = "..";
					item.name = "";
					listFile.add(item);
				}
			}
			for (final DavResource res : resources)
			{
				if (res.getName().startsWith(".") || res.getName().startsWith("$")) continue;
				// Entries without a file extension are treated as directories
				if (!res.getName().matches(".+[.][A-Za-z1-9]{1,5}$"))
				{
					String res_path = res.getPath();
					if (path.endsWith("/"))
						path = path.substring(0, path.length()-1);
					if (res_path.endsWith("/"))
						res_path = res_path.substring(0, res_path.length()-1);
					// The resource whose path equals the listed path is the directory itself. It
					// is recorded, and its id becomes the path_id of every file row that follows.
					if (path.equals(res_path.replaceAll(" ", "%20")))
					{
						ContentValues values = new ContentValues();
						values.put("path", res_path.replaceAll("%20", " "));
						if (res.getCreation() != null)
							values.put("date", res.getCreation().getTime());
						else
							values.put("date", 0);
						try
						{
							// If the insert throws, for example because the path is already
							// stored, the existing row's _id is looked up instead.
							dir_id = mDatabase.insertOrThrow("directories", null, values);
						} catch (SQLiteException e)
						{
							if (dir_id < 0)
							{
								Cursor cur = mDatabase.query("directories", new String[]{"_id", "path" }, "path=?", new String[] { res_path.replaceAll("%20", " ") }, null, null, null);
								cur.moveToFirst();
								dir_id = cur.getLong(0);
								cur.close();
							}
						}
					} else
					{
						// Any other directory becomes a list entry with an empty name and its
						// server path.
						MediaInfo item = new MediaInfo();
						item.creation = res.getCreation();
						item.modification = res.getModified();
						item.path = res_path;
						item.name = "";
						listFile.add(item);
					}
					continue;
				}
				// In folder-only mode, files are neither stored nor listed.
				if (!mFolderOnly)
				{
					ContentValues values = new ContentValues();
					String name = res.getName();
					Date date = res.getModified();
					int ext_idx = name.lastIndexOf('.');
					String extention = name.substring(ext_idx + 1);
					// The extension is looked up in lowercase, so "Clip.MP4" gives "video/mp4",
					// and that mimetype then gives its row _id. Unknown extensions fall back to
					// application/octet-stream.
					String mimetype = mMimetypesTbl.get(extention.toLowerCase());
					
					values.put("file", name);
					values.put("date", date != null ? date.getTime() : 0);
					// Stays -1 if the listing did not include the directory itself.
					values.put("path_id", dir_id);
					if (mimetype == null)
						mimetype = "application/octet-stream";
					values.put("mimetype_id", mMimetypesTbl.get(mimetype.toLowerCase()));
					mDatabase.insert("files", null, values);
					
					MediaInfo item = new MediaInfo();
					item.creation = res.getCreation();
					item.modification = res.getModified();
					item.path = res.getPath();
					item.name = res.getName();
					listFile.add(item);
				}
			}
		} catch (IOException e)
		{
			// Entries added before the error stay in the list.
			Log.d(TAG, "Sardine IO Error");
		}
		return true;
	}
	@Override
	public boolean moveToParent()
	{
		boolean moved = false;
		// The comparison ignores case, so the base URL stops upward moves whatever its case.
		if (!currentPath.equalsIgnoreCase((root+"/webdav/disk1")))
		{
			listFile.clear();
			// Drops the last path segment, for example root + "/webdav/disk1/a" becomes root +
			// "/webdav/disk1".
			currentPath = currentPath.substring(0, currentPath.lastIndexOf('/'));
			// Blocks the calling thread until the task has listed the directory.
			try
			{
				new getFileListTask().execute().get();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			Collections.sort(listFile, myComparator);
			moved = true;
		}
		return moved;
	}

	@Override
	public void moveToRoot()
	{
		// Reset to the base directory, which is the same place init starts from.
		currentPath = root + "/webdav/disk1";
		listFile.clear();
		try
		{
			new getFileListTask().execute().get();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		Collections.sort(listFile, myComparator);
	}

	@Override
	public void moveTo(int position)
	{
		// Directory entries carry the "" literal that scanDirectory assigns, and only those
		// entries can be entered.
		if (listFile.get(position).name == "")
		{
			if (listFile.get(position).path==null) 
			{
				return;
			}
			if (listFile.get(position).path.equals(".."))
			{
				int p = currentPath.lastIndexOf('/');
				currentPath = currentPath.substring(0, p);
			} else
			{
				// Entry paths are server paths, so root is prepended to make the URL.
				currentPath =	(root + listFile.get(position).path);
			}
			listFile.clear();
			try
			{
				new getFileListTask().execute().get();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			Collections.sort(listFile, myComparator);
		}
	}

	@Override
	public String getCurrentPath()
	{
		return currentPath;
	}

	@Override
	public List<MediaInfo> getFileList()
	{
		return listFile;
	}

	@Override
	public StorageType getType()
	{
		return INavigateFolder.StorageType.REMOTE;
	}
	
	private class getFileListTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			// currentPath may hold spaces that came from server paths, so they are encoded only
			// for the request.
			scanDirectory(currentPath.replaceAll(" ", "%20"));
			return null;
		}
		
	}
	// Directories (empty name) first, then by name
	private static final Comparator<MediaInfo> myComparator = new Comparator<MediaInfo>() {  
        private final Collator collator = Collator.getInstance();  
        public int compare(MediaInfo object1, MediaInfo object2)  
        {  
        	// Sorted order: directory entries first, ordered among themselves by path, then files
        	// ordered by name. Both use the default locale's Collator.
        	if (object1.name == "")
        		if (object2.name == "")
        			return collator.compare(object1.path, object2.path);  
        		else
        			return -1;
        	else
        		if (object2.name == "")
        			return 1;
        		else
         			return collator.compare(object1.name, object2.name);  
        }  
	};  
	@Override
	public void refresh()
	{
		// Lists currentPath again. The database inserts run again as well.
		listFile.clear();
		try
		{
			new getFileListTask().execute().get();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		Collections.sort(listFile, myComparator);
	}

}

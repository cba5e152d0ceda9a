/*
 * Browses the external storage directory tree, keeping the current path and a sorted list of the
 * entries in it. init takes the root from external storage only when it is mounted, then scans it.
 * Every navigation method refills the same listFile object and sorts it, so a caller holding
 * getFileList sees the change. Folders have an empty name and sort first, a ".." entry is added
 * below the root, and folderOnly leaves files out.
 */
package kr.co.lantavio.mbox;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LocalNavigateFolder implements INavigateFolder {
	private static final String TAG = "LocalNavigateFolder";
	private String root;
	private String currentPath;
	private Context mContext; 
	private boolean mFolderOnly = false;
	private static Map<String, String> mMimetypesTbl;
	
	public void init(Context context) {
		init(context, false);
	}
	
	/**
	 * The context is cast to WebDiskApp, so it must be the application object.
	 */
	public void init(Context context, boolean folderOnly) {
		mContext = context;
		
		WebDiskApp app = (WebDiskApp)mContext;
		mMimetypesTbl = app.getMimetypeTable();
		
		mFolderOnly = folderOnly;
		String state = Environment.getExternalStorageState();
				
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			root = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		
		moveToRoot();
	}
	
	/**
	 * Clears and refills listFile in place. If listFiles returns null, the loop throws, the
	 * exception is caught and logged, and only the ".." entry remains. It returns true in every
	 * case.
	 */
	private boolean scanDirectory(File f) {

		try {
			File[] files = f.listFiles();
			listFile.clear();
			// ".." is added everywhere except at the root.
			if (!f.getAbsolutePath().equals(root)) {
				MediaInfo item = new MediaInfo();
				item.path = "..";
				item.name = "";
				listFile.add(item);
			}

			for (File file : files) {
				MediaInfo item = new MediaInfo();
				item.creation = new Date((file.lastModified()));
				item.modification = new Date(file.lastModified());
				item.path = file.getPath();
				// An empty name marks a directory.
				item.name = (file.isFile() ? file.getName() : "");
				if (file.isFile() && mFolderOnly) continue;
				listFile.add(item);
			}
		} catch (Exception e) { 
			Log.d(TAG, "Local file IO Error");
		}

		return true;
	}

	/**
	 * Folders come before files. Folders sort by path and files by name, using the default
	 * locale's collation.
	 */
	private static final Comparator<MediaInfo> myComparator = new Comparator<MediaInfo>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(MediaInfo object1, MediaInfo object2) {

			if (object1.name == "") {
				if (object2.name == "")
					return collator.compare(object1.path, object2.path);
				return -1;
			} else {
				if (object2.name == "")
					return 1;
				return collator.compare(object1.name, object2.name);
			}
		}
	};

	/**
	 * This list object is never replaced, because the adapter keeps a reference to it.
	 */
	private List<MediaInfo> listFile = new ArrayList<MediaInfo>();
	
	@Override
	public boolean moveToParent() {
		// For example, "/sdcard/Music" moves up to "/sdcard". Nothing moves at the root, which is
		// compared ignoring case, or when there is no root.
		if (root != null && !currentPath.equalsIgnoreCase(root)) {
			currentPath = currentPath.substring(0,
					currentPath.lastIndexOf('/'));
			scanDirectory(new File(currentPath));
			Collections.sort(listFile, myComparator);
			return true;
		}
		return false;
	}

	@Override
	public void moveToRoot() {
		currentPath = root;
		// Without mounted storage there is no root, and the list stays empty.
		if (root == null) return;
		scanDirectory(new File(currentPath));
		Collections.sort(listFile, myComparator);
	}

	
	@Override
	public void moveTo(int position) {
		// For a folder the name is empty, so the path alone is tested. A ".." entry cuts the
		// current path at its last slash.
		if ((new File(listFile.get(position).path + listFile.get(position).name))
				.isDirectory()) {
			if (listFile.get(position).path.equals("..")) {
				int p = currentPath.lastIndexOf('/');
				currentPath = currentPath.substring(0, p);
			} else {
				currentPath = listFile.get(position).path;
			}
			scanDirectory(new File(currentPath));
			Collections.sort(listFile, myComparator);
		} 
	}

	@Override
	public void refresh() {
		scanDirectory( new File(currentPath));
		Collections.sort(listFile, myComparator);
	}

	@Override
	public String getCurrentPath() {
		return currentPath;
	}

	@Override
	public StorageType getType() {
		return StorageType.LOCAL;
	}

	@Override
	public List<MediaInfo> getFileList() {
		return listFile;
	}
}

package kr.co.lantavio.mbox;

import java.util.List;

public interface INavigateFolder {

	/**
	 * FolderFragment branches on this: LOCAL items are uploaded, while REMOTE items are
	 * downloaded, renamed and deleted through WebDavManager.
	 */
	public enum StorageType {
	    LOCAL,
	    REMOTE,
	}

	// Change Current Directory to Parent of Current Directory
	public boolean moveToParent();

	// Change Current Directory to Root
	public void moveToRoot();

	// Change Current Directory to selected position in current list
	public void moveTo(int position);

	// Return Current Full Path of Storage
	public String getCurrentPath();

	// Return current file list
	public List<MediaInfo> getFileList();

	// Rescan or Redisplay ( Then current file list is new )
	public void refresh();

	// Return type of Storage(LOCAL or REMOTE)
	public StorageType getType();
}

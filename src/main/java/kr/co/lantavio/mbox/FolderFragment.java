/*
 * Shows the entries of one storage folder, local or remote, in a list, and lets the user open,
 * delete, rename and copy them. The folder state lives in a static INavigateFolder whose
 * getFileList list backs the adapter directly, so each navigation or refresh on it is followed by
 * notifyDataSetChanged. A long press stores mSelectedPosition, which shows that row's cover with
 * its action buttons, and the delete, rename and copy actions read that position. Copying opens a
 * FolderDialogFragment over the other storage type, and the chosen destination comes back through
 * onActivityResult, which starts the upload or download task. Throughout, an entry with an empty
 * name is treated as a folder.
 */
package kr.co.lantavio.mbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.List;
import java.util.Map;

public class FolderFragment extends SherlockFragment implements 
AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	final static String TAG = "FolderFragment";
	/**
	 * Static, so it is shared by every instance of this class. It is set by the one-argument
	 * constructor or by setNaviInterface, and it must be set before onCreateView or any row
	 * binding, since both read it.
	 */
	private static INavigateFolder mNavi;
	/**
	 * Message 1 rescans the current folder and redraws the list on the main thread; the delete
	 * action sends it, and mHandler is also handed to WebDavManager.move and delete.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mNavi.refresh();
				mAdapter.notifyDataSetChanged();
				break;
			}

		}
	};

	/**
	 * Incremented on each showDialog call and passed to FolderDialogFragment.newInstance.
	 */
	private int mStackLevel;
	/**
	 * Request code given to the dialog through setTargetFragment.
	 */
	static final int DIALOG_FRAGMENT = 1;
	private ListView mListView;
	private FolderAdapter mAdapter;
	/**
	 * Index of the row picked by long press, or -1 for none. getView shows the cover only on this
	 * row, and the rename, delete and copy actions all read it, so clearing it too early changes
	 * which entry they act on.
	 */
	private int mSelectedPosition = -1;
	/**
	 * Maps a lowercase file extension to a MIME type; it is taken from WebDiskApp in onCreate.
	 */
	private static Map<String, String> mMimetypesTbl;
	
	
	/**
	 * Binds MediaInfo entries to rows whose layout depends on the storage type at the moment a row
	 * is first inflated.
	 */
	private class FolderAdapter extends ArrayAdapter<MediaInfo> {

		class ViewHolder {
			public TextView tv_title = null;
			public ImageView iv_image = null;
			public View cover = null;
			public ImageView upload = null;
			public ImageView delete = null;
			public ImageView rename = null;
			public ImageView link = null;
		}

		/**
		 * Reassigned on every getView call, so it only ever holds the holder of the row being
		 * bound.
		 */
		private ViewHolder viewHolder = null;
		private LayoutInflater inflater = null;

		public FolderAdapter(Context context, int textViewResourceId,
				List<MediaInfo> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public MediaInfo getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			View v = convertView;

			// A row is inflated only when there is no view to recycle. The holder, with its button
			// listeners, is stored as the view's tag so that recycled rows skip findViewById.
			if (v == null) {
				viewHolder = new ViewHolder();
				if (mNavi.getType() == INavigateFolder.StorageType.LOCAL) {
					v = inflater.inflate(R.layout.local_row, null);
					viewHolder.upload = (ImageView) v.findViewById(R.id.upload);
					viewHolder.delete = (ImageView) v.findViewById(R.id.delete);
					viewHolder.rename = (ImageView) v.findViewById(R.id.rename);
					viewHolder.upload.setOnClickListener(uploadListener);
					viewHolder.delete.setOnClickListener(deleteListener);
					viewHolder.rename.setOnClickListener(renameListener);
				} else {
					// On remote rows the connection button takes the upload slot and is wired to
					// download instead.
					v = inflater.inflate(R.layout.remote_row, null);
					viewHolder.upload = (ImageView) v.findViewById(R.id.connection);
					viewHolder.delete = (ImageView) v.findViewById(R.id.delete);
					viewHolder.rename = (ImageView) v.findViewById(R.id.rename);
					viewHolder.upload.setOnClickListener(downloadListener);
					viewHolder.delete.setOnClickListener(deleteListener);
					viewHolder.rename.setOnClickListener(renameListener);
				}
				viewHolder.tv_title = (TextView) v.findViewById(R.id.row_title);
				viewHolder.iv_image = (ImageView) v.findViewById(R.id.row_icon);
				viewHolder.cover = v.findViewById(R.id.cover);
				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}

			// The button keeps its row index as a tag.
			if (viewHolder.upload != null)
				viewHolder.upload.setTag(Integer.valueOf(position));

			String name = getItem(position).name;
			String path = getItem(position).path;
			int resid = 0;

			// The extension is the text after the last dot, or the whole name when there is no
			// dot, because lastIndexOf gives -1 and substring(0) follows. For example, "Song.MP3"
			// gives "MP3", which is looked up as "mp3".
			int ext_idx = name.lastIndexOf('.');
			String extention = name.substring(ext_idx+1);
			String mimetype = mMimetypesTbl.get(extention.toLowerCase());

			// if folder
			if (name == "") {
				// Folders carry only a path, so the label is its last segment. For example,
				// "/sdcard/Music" shows "Music", and ".", which has no slash, shows as itself.
				int p = path.lastIndexOf('/');
				if (p >= 0)
					name = path.substring(p + 1, path.length());
				else
					name = path;
				resid = R.drawable.folder;
			} else {
				// An unknown extension falls back to a generic binary type, which matches none of
				// the checks below and leaves resid at 0.
				if (mimetype == null) {
					mimetype = "application/octet-stream";
				}
				
				// The checks run in order and the first match wins. For example, "application/pdf"
				// gets the pdf icon, and "text/html" gets the html icon before any prefix test is
				// reached.
				if (mimetype.endsWith("msword")) {
					resid = R.drawable.ms_word;
				} else if (mimetype.endsWith("ms-excel")) {
					resid = R.drawable.ms_excel;
				} else if (mimetype.endsWith("ms-powerpoint")) {
					resid = R.drawable.ms_powerpoint;
				} else if (mimetype.endsWith("pdf")) {
					resid = R.drawable.pdf;
				} else if (mimetype.endsWith("rtf")) {
					resid = R.drawable.rtf;
				} else if (mimetype.endsWith("html")) {
					resid = R.drawable.html;
				} else if (mimetype.startsWith("image/")) {
					resid = R.drawable.image;
				} else if (mimetype.startsWith("video/")) {
					resid = R.drawable.video;
				} else if (mimetype.startsWith("audio/")) {
					resid = R.drawable.audio;
				}
			}
			// Clearing the drawable when resid is 0 keeps a recycled row from showing the previous
			// entry's icon.
			if (resid == 0)
				viewHolder.iv_image.setImageDrawable(null);
			else
				viewHolder.iv_image.setImageResource(resid);

			viewHolder.tv_title.setText(name);
			viewHolder.iv_image.setTag(Integer.valueOf(position));
			// Visibility is set on every bind, so a recycled row never keeps a cover that belonged
			// to another position.
			int visibility = View.GONE;
			if (position == mSelectedPosition) visibility = View.VISIBLE;
			viewHolder.cover.setVisibility(visibility);
			
			return v;
		}
	}

	public void setNaviInterface(INavigateFolder navi) {
		mNavi = navi;
	}
	
	/**
	 * Asks for a new name for the selected entry in an edit box prefilled with its current name.
	 * OK renames it remotely through WebDavManager.move, or locally with File.renameTo followed by
	 * a rescan.
	 */
	private View.OnClickListener renameListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
			final View layout = getActivity().getLayoutInflater().inflate(
					R.layout.dialog_editbox, null);
			dlg.setView(layout);
			
			// Read before mSelectedPosition is reset below.
			final MediaInfo mi = mAdapter.getItem(mSelectedPosition);
			final EditText ed = (EditText)layout.findViewById(R.id.edit);
			// Splits copies of the entry into parent directory and leaf. For example, path
			// "/sdcard/a.txt" gives "/sdcard" and name "a.txt", and a folder "/sdcard/Music"
			// gives name "Music". The list entry itself is left as it is.
			final String folder, name;
			if (mi.name == "") {
				int p = mi.path.lastIndexOf('/');
				name = mi.path.substring(p+1, mi.path.length());
				folder = mi.path.substring(0, p);
			} else {
				folder = mi.path.substring(0, mi.path.lastIndexOf('/'));
				name = mi.name;
			}
			ed.setText(name);
			// Puts the cursor after the prefilled name.
			ed.setSelection(ed.length());
			
			dlg.setTitle(getString(R.string.notify));
			dlg.setMessage(getResources().getString(
					R.string.rename_message));
			dlg.setPositiveButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the local branch refreshes here; the remote branch passes
							// mHandler to the move call instead.
							if (mNavi.getType() == INavigateFolder.StorageType.REMOTE) {
								WebDavManager manager = WebDavManager
										.getInstance(getActivity());
								// The edit text is read when OK is pressed. For example, folder
								// "/sdcard" with input "b.txt" moves "/sdcard/a.txt" to
								// "/sdcard/b.txt".
								manager.move(folder + "/" + name, folder
										+ "/" + ed.getText(), mHandler);
							} else {
								File fromFile = new File(folder + "/" + name);
								File toFile = new File(folder + "/" + ed.getText());
								fromFile.renameTo(toFile);
								mNavi.refresh();
								mAdapter.notifyDataSetChanged();
							}
						}
					});
			dlg.setNegativeButton(getString(android.R.string.cancel), null);
			dlg.show();

			// The OK handler holds the copies, so clearing the selection here does not change which
			// entry is renamed.
			mSelectedPosition = -1;
			// The cover is looked up through the button's parent row, and the null check allows a
			// parent without one.
			View cover = ((View) v.getParent()).findViewById(R.id.cover);
			if (cover != null)
				cover.setVisibility(View.GONE);
		}
	};

	/**
	 * Picks a destination through showDialog. The transfer itself starts in onActivityResult,
	 * which still needs mSelectedPosition, so the selection is not cleared here.
	 */
	private View.OnClickListener downloadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialog();

			View cover = ((View) v.getParent()).findViewById(R.id.cover);
			if (cover != null)
				cover.setVisibility(View.GONE);
		}
	};

	/**
	 * Confirms, then deletes the selected entry from local storage or from the remote store.
	 */
	private View.OnClickListener deleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
			dlg.setTitle(getString(R.string.notify));
			dlg.setMessage(getString(R.string.delete_message));
			dlg.setPositiveButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The selection is read when OK is pressed, not when the dialog opens.
							MediaInfo mi = mAdapter.getItem(mSelectedPosition);
							if (mi != null) {
								if (mNavi.getType() == INavigateFolder.StorageType.LOCAL) {
									File file = new File(mi.path);
									file.delete();
								} else {
									
									WebDavManager manager = WebDavManager
											.getInstance(getActivity());
									
									// On the remote side the selection is cleared before the
									// request is sent.
									mSelectedPosition = -1;
									manager.delete(mi.path, mHandler);
								}
								// The entry leaves the list at once in both branches. The adapter
								// wraps the navigator's list, and message 1 then rescans and
								// redraws it.
								mAdapter.remove(mi);
								mHandler.sendEmptyMessage(1);
							}
						}
					});
			dlg.setNegativeButton(getString(android.R.string.cancel), null);
			AlertDialog dialog = dlg.create();
			dialog.show();
		}
	};

	/**
	 * Same flow as downloadListener, but for local rows, whose transfer is an upload.
	 */
	private View.OnClickListener uploadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialog();

			View cover = ((View) v.getParent()).findViewById(R.id.cover);
			if (cover != null)
				cover.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Leaves mNavi as it is, so setNaviInterface must be called before the view is created.
	 */
	public FolderFragment() {
		super();
	}
	
	public FolderFragment(INavigateFolder navi) {
		super();
		mNavi = navi;
	}
	
	/**
	 * Receives the folder chosen in FolderDialogFragment as the "path" extra, and starts the
	 * transfer for the entry at mSelectedPosition, which must still be set. Local storage uploads
	 * and remote storage downloads.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode == Activity.RESULT_OK) {
			String dest_path = data.getStringExtra("path");
			MediaInfo mi = mAdapter.getItem(mSelectedPosition);
			// Spaces become "%20" in the task's arguments; the list entry is left as it is.
			String path = mi.path.replaceAll(" ", "%20");
			
			// Same extension lookup as in getView; for example, "a.PDF" gives "pdf".
			int ext_idx = mi.name.lastIndexOf('.');
			String extention = mi.name.substring(ext_idx + 1);
			String mimetype = mMimetypesTbl.get(extention.toLowerCase());

			if (mimetype == null) {
				mimetype = "application/octet-stream";
			}			

			Log.d(TAG, "clicked");
			
			if (mNavi.getType() == INavigateFolder.StorageType.LOCAL) {
				new FileUploadProgressTask(getActivity()).execute(path, dest_path, mimetype);
			} else {
				new FileDownloadProgressTask(getActivity()).execute(path, dest_path, mimetype);
			}
		}
		
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebDiskApp app = (WebDiskApp)getActivity().getApplication();
		mMimetypesTbl = app.getMimetypeTable();

		setHasOptionsMenu(true);
		// Retaining the instance keeps mAdapter, mSelectedPosition and mStackLevel across
		// configuration changes, while the view is rebuilt in onCreateView.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list2, null);
		mListView = (ListView) v.findViewById(R.id.listv);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		// Any change of scroll state drops the selection and hides its cover.
		mListView
				.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
					}

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						mSelectedPosition = -1;
						mAdapter.notifyDataSetChanged();
					}
				});

		// Acts only on the release of the back key. The key is consumed only when the navigator
		// actually moved up, and otherwise it returns false so the activity handles back.
		v.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = true;
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					if (mNavi.moveToParent()) {
						mAdapter.notifyDataSetChanged();
					}
					else
						result = false;
				}
				else
					result = false;
				return result;
			}
		});

		// The adapter wraps the navigator's own list, so moveTo and refresh show up after
		// notifyDataSetChanged. The layout id given here is not used, because getView inflates its
		// own rows.
		mAdapter = new FolderAdapter(getActivity(), R.layout.local_row,
				mNavi.getFileList());
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		
		return v;
	}
	
		
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
		
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(BrowserFragment.MENU_ITEM_STATUS);
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public void onBackPressed() {
		Log.d(TAG, "test message back pressed");
	}

	/**
	 * A tap while a row is selected only clears the selection. Otherwise a folder entry is entered
	 * through moveTo, and a file is opened with ACTION_VIEW.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View lv, int position,
			long id) {
		if (mSelectedPosition >= 0) {
			mSelectedPosition = -1;
			mAdapter.notifyDataSetChanged();
		} else if (mAdapter.getItem(position).name == "") {
			
			mNavi.moveTo(position);			
			mAdapter.notifyDataSetChanged();
			
		} else {
						
			MediaInfo mi = mAdapter.getItem(position);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			int ext_idx = mi.name.lastIndexOf('.');
			String extention = mi.name.substring(ext_idx + 1);
			String mimetype = mMimetypesTbl.get(extention.toLowerCase());

			if (mimetype == null) {
				mimetype = "application/octet-stream";
			}

			mimetype = mimetype.substring(0, mimetype.indexOf("/")+1);
			mimetype += "*";
			
			// Audio and video are handed to a viewer by path, with a remote prefix for remote
			// storage. Other local files open through a file Uri, and other remote files are
			// downloaded to a webdisk folder under the public Downloads directory.
			if (mimetype.contains("audio")||mimetype.contains("video")) {
				try {
					String remote = "";
					if (mNavi.getType() == INavigateFolder.StorageType.REMOTE) {
						remote = "http://admin@" + WebDiskApp.DEVICE + ":8081";
					}
					intent.setDataAndType(Uri.parse(remote+mi.path.replaceAll(" ", "%20")), mimetype);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				
			}
			else {
				try {
					
					if (mNavi.getType() == INavigateFolder.StorageType.LOCAL) {
						intent.setDataAndType(
								Uri.fromFile(new File(mi.path)),	mimetype);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						if (!mimetype.equals("application/octet-stream")) {
							String destPath = Environment
									.getExternalStoragePublicDirectory(
											Environment.DIRECTORY_DOWNLOADS)
									.toString() + "/webdisk";
							new FileDownloadProgressTask(getActivity())
									.execute(mi.path.replaceAll(" ", "%20"), destPath,
											mimetype);
						}
					}
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Replaces any fragment tagged "dialog" with a new FolderDialogFragment that browses the other
	 * storage type. The local side is opened folder-only. The dialog targets this fragment, so its
	 * result reaches onActivityResult.
	 */
	void showDialog() {
		mStackLevel++;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		// Adding to the back stack lets back dismiss the dialog.
		ft.addToBackStack(null);
		
		INavigateFolder navi;
		if (mNavi.getType() == INavigateFolder.StorageType.LOCAL) {
			navi = new WebdavNavigateFolder();
			((WebdavNavigateFolder)navi).init(getActivity().getApplication(), true);
		} else {
			navi = new LocalNavigateFolder();
			((LocalNavigateFolder)navi).init(getActivity().getApplication(), true);
		}
		DialogFragment newFragment = FolderDialogFragment
				.newInstance(mStackLevel, navi);
		newFragment.setTargetFragment(this, DIALOG_FRAGMENT);
		newFragment.show(ft, "dialog");
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View lv, int position,
			long id) {
		// Returning true consumes the press, so no onItemClick follows it.
		mSelectedPosition = position;
		mAdapter.notifyDataSetChanged();
		
		return true;
	}

}

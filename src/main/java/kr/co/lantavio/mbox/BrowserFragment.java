/*
 * Lists remote files of one media kind from a content provider and lets the user open, download,
 * rename or delete them. onCreateLoader builds a CursorLoader filtered by a mimetype prefix chosen
 * from browserKind. onLoadFinished feeds the cursor to WebDiskAdapter, which binds the icon and
 * name, and shows an action cover only on the row at mSelectedPosition. A long press sets that
 * position, the cover's buttons act on that row, and a plain click either clears it or opens or
 * downloads the file. DiskScanner posts to ScannerHandler, which reloads the list and drives the
 * refresh and status action items.
 */
package kr.co.lantavio.mbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

public class BrowserFragment extends SherlockFragment
    implements AdapterView.OnItemClickListener,LoaderManager.LoaderCallbacks<Cursor>,
    AdapterView.OnItemLongClickListener
{
	static final String TAG="BrowserFragment";
	/**
	 * Provider view queried by onCreateLoader; its rows carry the _id, path, path_date, file,
	 * file_date and mimetype columns.
	 */
	static final Uri CONTENT_URI=Uri.parse("content://kr.co.lantavio.mbox/view_files");
	static final int DL_DOCUMENT_PROGRESS_DIALOG=100;
	
	/**
	 * Loader id, and also the mHandler message code that asks for a reload.
	 */
	static final int	CONTENTS_LOADER=1;
	/**
	 * Request code set on the folder picker dialog in showDialog, with this fragment as its
	 * target.
	 */
	static final int DIALOG_FRAGMENT=2;
	
	WebDiskAdapter adapter;
	private ListView lv;
	/**
	 * Counts dialogs opened by showDialog; the count is passed to
	 * FolderDialogFragment.newInstance.
	 */
	private int mStackLevel;
	/**
	 * Row whose action cover is shown, or -1 for none. It is set by a long press and cleared by a
	 * scroll state change, a plain click, OK on delete, or once rename or download has read it.
	 */
	private int mSelectedPosition= -1;
	
	/**
	 * BROWSER_FOLDER has no case in onItemClick, so clicking a row in that kind opens nothing.
	 */
	public enum Filter {
	  BROWSER_MOVIE(1), BROWSER_MUSIC(2),
	  BROWSER_IMAGE(3), BROWSER_DOCUMENT(4), BROWSER_FOLDER(5);
	  
	  private int value;
	  
	  private Filter(int value) {
	  	this.value=value;
	  }
	}
	
	/**
	 * Picks the mimetype prefix in onCreateLoader and the open-or-download action in onItemClick.
	 * Each fragment has its own, also kept in its arguments for a fragment that the system
	 * re-creates.
	 */
	private Filter browserKind;
	
  /**
   * Passed to WebDavManager move and delete. A CONTENTS_LOADER message reloads the list; other
   * codes are ignored.
   */
  private Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case CONTENTS_LOADER:
      	restartLoader();
      	break;
      default:
        break;
      }
    }
  };
  /**
   * Menu ids for the status text and the refresh button that onCreateOptionsMenu adds.
   */
  static final int	MENU_ITEM_STATUS=99;
  static final int	MENU_ITEM_REFRESH=98;
  
  /**
   * MEDIA_SCANNED reloads the list and shows the path in the status view with %20 turned back
   * into spaces; MEDIA_SCAN_ENDED ends a running refresh.
   */
  private Handler ScannerHandler=new Handler() {
  	public void handleMessage(Message msg) {
  		if(msg.what==DiskScanner.MEDIA_SCANNED) {
  			restartLoader();
  			String path=(String) msg.obj;
  			if(path!=null && statusItem!=null) {
  				TextView tv=(TextView) statusItem.getActionView().findViewById(R.id.message);
  				if(tv!=null) {
						tv.setText(path.replaceAll("%20", " "));
  				}
  			}
  		} else if(msg.what==DiskScanner.MEDIA_SCAN_ENDED) {
  			// Only a refresh marked as running is ended here: stopScan and then joinScan run
  			// before the status text is cleared and the spinner removed.
  			if(mIsRefreshing) {
  				DiskScanner.stopScan();
  				DiskScanner.joinScan();

  				TextView tv=(TextView) statusItem.getActionView().findViewById(R.id.message);
  				tv.setText("");
  				stopRefresh();
  			}
  		}
  	}
  };

  /**
   * Handler messages can arrive after the fragment is detached, and getLoaderManager needs it
   * attached.
   */
  protected void restartLoader() {
  	if (isAdded())
  		getLoaderManager().restartLoader(CONTENTS_LOADER, null,this);
  }

  /**
   * Set in onCreateOptionsMenu and null until the menu exists; runRefresh and stopRefresh do
   * nothing while refreshItem is null.
   */
  protected MenuItem refreshItem=null;
  protected MenuItem statusItem=null;
  /**
   * True while the refresh item shows its spinner; decides whether a refresh tap stops the scan or
   * restarts it.
   */
  protected boolean	mIsRefreshing=false;
 
  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments hold the filter when the fragment was built with the Filter constructor; a
		// value already set by that constructor or by setFilter is kept.
		if(browserKind==null && getArguments()!=null)
			browserKind=(Filter) getArguments().getSerializable("filter");
		
    setHasOptionsMenu(true);
    // The instance is retained across configuration changes, so fields such as browserKind and
    // mStackLevel outlive activity re-creation.
    setRetainInstance(true);
	}

	/**
	 * The handler that onActivityCreated registers with DiskScanner and posts its first reload to.
	 */
	public Handler getHandler() {
		return ScannerHandler;
	}

	/**
	 * A replacement affects what the next onActivityCreated posts to and registers.
	 */
	public void setHandler(Handler h) {
		ScannerHandler = h;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list2, null);
		lv = (ListView) v.findViewById(R.id.listv);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		
		// Any scroll state change hides the cover, because the cover belongs to one cursor
		// position while row views are recycled.
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mSelectedPosition=-1;
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Restart to confirm the file scanning result
		Message msg = new Message();
		// With no obj attached, the handler only reloads and leaves the status text alone.
		msg.what = DiskScanner.MEDIA_SCANNED;
		ScannerHandler.sendMessage(msg);
		
		// initLoader reuses an existing loader; onStart restarts it in any case.
		getLoaderManager().initLoader(CONTENTS_LOADER, null, this);
		
		// From here on, scan progress arrives on ScannerHandler until onDestroyView clears the
		// registration.
		DiskScanner.setHandler(getActivity(), ScannerHandler);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker's folder: the long-pressed row is downloaded into it.
		if (resultCode == Activity.RESULT_OK && mSelectedPosition >= 0) {
			// mSelectedPosition is still the long-pressed row whose download button opened the
			// picker; clearing it before the download keeps the cover hidden on the next bind.
			Cursor cursor = adapter.getCursor();
			cursor.moveToPosition(mSelectedPosition);
			mSelectedPosition = -1;
			// Spaces in the stored path and file name become %20 for the remote source path; the
			// picker's path extra is the local destination, and the row's mimetype is passed
			// through.
			new FileDownloadProgressTask(getActivity()).execute(
					cursor.getString(cursor.getColumnIndex("path")).replaceAll(" ", "%20") + "/"
					+ cursor.getString(cursor.getColumnIndex("file")).replaceAll(" ", "%20"),
					data.getStringExtra("path"), cursor.getString(cursor.getColumnIndex("mimetype")));
		}
	}
	
	protected void setRefreshItem(MenuItem item) {
		refreshItem=item;
	}
	
	/**
	 * Both helpers act only once the menu exists, so before onCreateOptionsMenu mIsRefreshing
	 * stays unchanged.
	 */
	protected void stopRefresh() {
		if(refreshItem!=null) {
			refreshItem.setActionView(null);
			mIsRefreshing = false;
		}
	}
	
	protected void runRefresh() {
		if(refreshItem!=null) {
			refreshItem.setActionView(R.layout.refresh_action);
			mIsRefreshing = true;
		}
	}
	
	/**
	 * Opens the folder picker over a local folder navigator, replacing any dialog already shown
	 * under the tag "dialog".
	 */
	void showDialog() {
		mStackLevel++;
		
		INavigateFolder navi = new LocalNavigateFolder();
		((LocalNavigateFolder)navi).init(getActivity().getApplication(), true);

	  // DialogFragment.show() will take care of adding the fragment
    // in a transaction.  We also want to remove any currently showing
  	// dialog, so make our own transaction and take care of that here.
	  FragmentTransaction ft = getFragmentManager().beginTransaction();
	  Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	  if (prev != null) {
      ft.remove(prev);
	  }
	  // The back stack entry lets Back undo this transaction, which closes the dialog.
	  ft.addToBackStack(null);

	  // Create and show the dialog.
	  DialogFragment newFragment = FolderDialogFragment.newInstance(mStackLevel, navi);
	  newFragment.setTargetFragment(this, DIALOG_FRAGMENT);
	  
	  newFragment.show(ft, "dialog");
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		// The status item's action view holds the R.id.message text view that ScannerHandler
		// writes scan paths into.
		menu.add(Menu.NONE, MENU_ITEM_STATUS, 0, "")
			.setActionView(R.layout.actionbar_message)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_ITEM_REFRESH, 0, "Refresh")
		.setIcon(R.drawable.ic_refresh)
		.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		statusItem=menu.findItem(MENU_ITEM_STATUS);

		setRefreshItem(menu.findItem(MENU_ITEM_REFRESH));

		// The menu can be rebuilt while a scan runs, so the spinner state comes from DiskScanner
		// and not from mIsRefreshing.
		if(DiskScanner.isScanning())
			runRefresh();
		else
			stopRefresh();

		super.onCreateOptionsMenu(menu, inflater);
	 }

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(MENU_ITEM_STATUS);
    super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
    switch (item.getItemId()) {
        case MENU_ITEM_REFRESH:
        	// Toggles the refresh: a running one is stopped and joined; otherwise the scan
        	// restarts and the spinner shows.
        	if(mIsRefreshing) {
        		DiskScanner.stopScan();
        		DiskScanner.joinScan();
        		stopRefresh();
        	} else {
        		DiskScanner.restartScan();
        		runRefresh();
        	}
      default:
          break;
    }
    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Reloads on every start, so the list reflects changes made while the fragment was
		// stopped.
		getLoaderManager().restartLoader(CONTENTS_LOADER, null, this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Unregisters from DiskScanner so scan messages stop arriving. The adapter is dropped so
		// that onLoadFinished builds a new one for the next view's ListView.
		DiskScanner.setHandler(null,null);
		
		getLoaderManager().destroyLoader(CONTENTS_LOADER);
		adapter = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// A click while a cover is open only closes it and opens nothing.
		if(mSelectedPosition>=0) {
			mSelectedPosition=-1;
			adapter.notifyDataSetChanged();
		} else {
			Cursor cursor= adapter.getCursor();
			cursor.moveToPosition(position);
			
			// Names and paths are stored with spaces and are escaped to %20 so they can be joined
			// into a URL or remote path.
			MediaInfo mi = new MediaInfo();
			mi.name = cursor.getString(cursor.getColumnIndex("file"))
					.replaceAll(" ", "%20");
		
			mi.creation = new Date(cursor.getLong(cursor.getColumnIndex("file_date")));
			mi.path = cursor.getString(cursor.getColumnIndex("path"))
					.replaceAll(" ", "%20");
			mi.modification = null;
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			
			String mimetype = cursor.getString(cursor.getColumnIndex("mimetype"));
			switch(browserKind) {
			case BROWSER_MOVIE:
			case BROWSER_MUSIC:
				mimetype = mimetype.substring(0, mimetype.indexOf("/") + 1);
				mimetype = mimetype + "*";
				
				mi.name = cursor.getString(cursor.getColumnIndex("file"))
							.replaceAll(" ", "%20");
				mi.creation = new Date(
						cursor.getLong(cursor.getColumnIndex("file_date")));
				mi.path = cursor.getString(cursor.getColumnIndex("path"))
							.replaceAll(" ", "%20");
				mi.modification = null;
				
				try {
					// Builds an http URL on port 8081 of WebDiskApp.DEVICE from the escaped path
					// and name; if no app can show it, the error is only printed.
					intent.setDataAndType(
						Uri.parse("http://admin@" + WebDiskApp.DEVICE + ":8081" + mi.path + "/" + mi.name), mimetype);
					startActivity(intent);
					
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				break;

			case BROWSER_IMAGE:
				// Images fall through into the document case with a wildcard type, so both are
				// downloaded into a webdisk folder under the public Downloads directory rather
				// than streamed.
				mimetype = mimetype.substring(0, mimetype.indexOf("/") + 1);
				mimetype = mimetype + "*";
			case BROWSER_DOCUMENT:	
				String destPath= String.valueOf(Environment.
						getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
				destPath+="/webdisk";
				new FileDownloadProgressTask(getActivity())
				.execute(mi.path + "/"+ mi.name,
						destPath,mimetype);
			break;
			
			default:
				break;
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View lv,
			int position, long id) {
		// Marks the row and redraws so that bindView shows its cover; returning true keeps the
		// plain click from also firing.
		mSelectedPosition=position;
		adapter.notifyDataSetChanged();
		
		return true;
	}
	
	/**
	 * Binds cursor rows to remote_row views. Every bind sets the three cover listeners and the
	 * cover visibility again, because the views are recycled between positions.
	 */
	public class WebDiskAdapter extends CursorAdapter {
		public WebDiskAdapter(Context context, Cursor c) {
			super(context, c);
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
	    // Fill the item with the contents
			ImageView icon = (ImageView) view.findViewById(R.id.row_icon);
			String mimetype = cursor.getString(cursor.getColumnIndex("mimetype"));
			
			View cover=view.findViewById(R.id.cover);
			ImageView connection=(ImageView) cover.findViewById(R.id.connection);
			ImageView delete=(ImageView) cover.findViewById(R.id.delete);
			ImageView rename=(ImageView) cover.findViewById(R.id.rename);
			 
			connection.setOnClickListener(downloadListener);
			delete.setOnClickListener(deleteListener);
			rename.setOnClickListener(renameListener);

			// Office, pdf, rtf and html types are matched by subtype suffix before the image,
			// video and audio prefixes; with no match, the icon is left as it was.
			if (mimetype.endsWith("msword"))
				icon.setImageResource(R.drawable.ms_word);
			else if (mimetype.endsWith("ms-excel"))
				icon.setImageResource(R.drawable.ms_excel);
			else if (mimetype.endsWith("ms-powerpoint"))
				icon.setImageResource(R.drawable.ms_powerpoint);
			else if (mimetype.endsWith("pdf"))
				icon.setImageResource(R.drawable.pdf);
			else if (mimetype.endsWith("rtf"))
				icon.setImageResource(R.drawable.rtf);
			else if (mimetype.endsWith("html"))
				icon.setImageResource(R.drawable.html);
			else if (mimetype.startsWith("image/"))
				icon.setImageResource(R.drawable.image);
			else if (mimetype.startsWith("video/"))
				icon.setImageResource(R.drawable.video);
			else if (mimetype.startsWith("audio/"))
				icon.setImageResource(R.drawable.audio);

			TextView title = (TextView) view.findViewById(R.id.row_title);
			title.setText(cursor.getString(cursor.getColumnIndex("file")));
				
			int visibility=View.GONE;
			// Only the long-pressed position shows its cover.
			if(cursor.getPosition()==mSelectedPosition) {
				visibility=View.VISIBLE;
			}
			cover.setVisibility(visibility);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.remote_row, null);
		}
	}
	
	/**
	 * The system re-creates the fragment through this constructor; browserKind is then read from
	 * the arguments in onCreate.
	 */
	public BrowserFragment() {
  }
	
	/**
	 * Stores the filter both in the field and in the arguments, so it survives re-creation.
	 */
	public BrowserFragment(Filter f) {
		browserKind=f;
		Bundle args=new Bundle();
		args.putSerializable("filter", f);
		setArguments(args);
	}

	/**
	 * Sets only the field; the arguments keep any filter they already hold.
	 */
	public void setFilter(Filter f) {
		browserKind=f;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
    Loader<Cursor> loader = null;
      
    // Any other id returns a null loader.
    switch (loaderID) {
      case CONTENTS_LOADER:
      	Activity activity = getActivity();
    
      	// Without an activity, no loader is built and null is returned.
      	if (activity != null) {
      		// Query
      		WebDiskApp app=(WebDiskApp) activity.getApplication();
      		app.getDatabaseHandle();

      		String mimetype=null;
					switch(browserKind) {
			  	case BROWSER_MOVIE:
						mimetype="video/";
		      	break;
			  	case BROWSER_MUSIC:
						mimetype="audio/";
		      	break;
			  	case BROWSER_IMAGE:
						mimetype="image/";
		      	break;
			  	case BROWSER_DOCUMENT:
						mimetype="application/";
		  	}
					
      		// The selection puts the prefix before %, so "video/%" matches video/mp4. Rows are
      		// sorted by file name.
      		loader = new CursorLoader(getActivity(), CONTENT_URI,
      			new String[] {	"_id",
      											"path",
      											"path_date",
      											"file",
      											"file_date",
      											"mimetype" },
      			"mimetype like ?",
            new String[] { mimetype+"%" },
            "file ASC");
    		}
    }
    return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // The first load creates the adapter and attaches it to the list; later loads swap in the new
    // cursor.
    if(cursor!=null) {
			if (adapter==null) {
				adapter= new WebDiskAdapter(getActivity(), cursor);

				lv.setAdapter(adapter);
			} else {
				adapter.swapCursor(cursor);
    		adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the cursor the loader is about to close; the adapter is null after
		// onDestroyView.
		if(adapter!=null) {
			adapter.swapCursor(null);
		}
	}
	
  /**
   * Copies the selected row when tapped and offers its name for editing. On OK, it asks
   * WebDavManager to move the file within the same folder, with mHandler passed for the reply.
   */
  private View.OnClickListener	renameListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
  		AlertDialog.Builder dlg=new AlertDialog.Builder(getActivity());
  		
  		LayoutInflater inflater = getActivity().getLayoutInflater();
  		View layout=inflater.inflate(R.layout.dialog_editbox, null);
      dlg.setView(layout);
      Cursor cursor= adapter.getCursor();
			final MediaInfo mi = new MediaInfo();
      cursor.moveToPosition(mSelectedPosition);
			mi.name = cursor.getString(cursor.getColumnIndex("file"))
				.replaceAll(" ", "%20");
			mi.path = cursor.getString(cursor.getColumnIndex("path"))
				.replaceAll(" ", "%20");

			final EditText ed = (EditText) layout.findViewById(R.id.edit);
      ed.setText(mi.name);
      // Puts the caret after the name.
      ed.setSelection(ed.length());
      
      dlg.setTitle(BrowserFragment.this.getString(R.string.notify));
 
      dlg.setMessage(getResources().getString(R.string.deviceNameDesc));
      dlg.setPositiveButton(
  			getString(android.R.string.ok),
  			new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	WebDavManager manager=WebDavManager.getInstance(getActivity());
	        	
						manager.move(mi.path+"/"+mi.name, mi.path+"/"+ed.getText(),
								// file old name, file new name
	        			mHandler);
	        }
      	}
      );

      dlg.setNegativeButton(getString(android.R.string.cancel),null);      
      dlg.show();
      // The selection is cleared right after the dialog shows; OK uses the copied mi and not the
      // position.
      mSelectedPosition=-1;
      
    	// The cover is found through the button's parent and hidden directly, without a redraw.
    	View cover=((View)v.getParent()).findViewById(R.id.cover);
    	if(cover!=null) {
    		cover.setVisibility(View.GONE);
    	}
		}
  };
  
  /**
   * Opens the folder picker and leaves mSelectedPosition set, so onActivityResult knows which row
   * to download.
   */
  private View.OnClickListener	downloadListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
      showDialog();
      
    	View cover=((View)v.getParent()).findViewById(R.id.cover);
    	if(cover!=null) {
    		cover.setVisibility(View.GONE);
    	}
		}
  };
  
  /**
   * Asks for confirmation, then deletes path/name through WebDavManager, with mHandler passed for
   * the reply.
   */
  private View.OnClickListener	deleteListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
  		AlertDialog.Builder dlg=new AlertDialog.Builder(getActivity());

	        	Cursor cursor= adapter.getCursor();
          	
    			final MediaInfo mi = new MediaInfo();
          	
          // As in rename, the row is read when the button is tapped, so a reload while the
          // question shows does not change the file that OK deletes.
          cursor.moveToPosition(mSelectedPosition);
    			mi.name = cursor.getString(cursor.getColumnIndex("file"))
    					.replaceAll(" ", "%20");
    			mi.creation = new Date(cursor.getLong(cursor.getColumnIndex("file_date")));
    			mi.path = cursor.getString(cursor.getColumnIndex("path"))
    					.replaceAll(" ", "%20");
    			mi.modification = null;
 
      dlg.setTitle(BrowserFragment.this.getString(R.string.notify));
 
      dlg.setMessage(BrowserFragment.this.getString(R.string.delete_message));
      dlg.setPositiveButton(
  			BrowserFragment.this.getString(android.R.string.ok),
  			new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	WebDavManager m=WebDavManager.getInstance(getActivity());
	        	// Cleared only on OK; Cancel keeps the row selected.
	        	mSelectedPosition=-1;

	        	m.delete(mi.path+"/"+mi.name, mHandler);
	        }
      	}
      );

      dlg.setNegativeButton(getString(android.R.string.cancel),null);
 
      // Create the alert dialog
      AlertDialog dialog = dlg.create();
      dialog.show();   	
		}
  };
}

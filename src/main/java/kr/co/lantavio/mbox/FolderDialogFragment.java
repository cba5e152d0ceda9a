/*
 * Dialog that lists an INavigateFolder's entries, steps into a folder when its row is tapped, and
 * on OK hands the navigator's current path to the target fragment. The adapter wraps the list from
 * getFileList taken at view creation. A folder tap calls moveTo and then notifyDataSetChanged, so
 * the rows change only if moveTo updates that same list.
 */
package kr.co.lantavio.mbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class FolderDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
	/**
	 * inavi goes into a static field rather than the Bundle, so it is shared by every instance and
	 * replaced by the next newInstance call.
	 */
	static FolderDialogFragment newInstance(int num, INavigateFolder inavi) {
		FolderDialogFragment f = new FolderDialogFragment();
		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
		
		mNavi = inavi;
		return f;
	}
	
	int mNum;
	private FolderAdapter mAdapter;
	private ListView mListView;
	private int mSelectedPosition = -1;
	private static Map<String, String> mMimetypesTbl;

	private static INavigateFolder mNavi;

	/**
	 * When creating, retrieve this instance's number from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNum = getArguments().getInt("num");
		
		// Pick a style based on the num.
		int style = DialogFragment.STYLE_NORMAL;
		WebDiskApp app = (WebDiskApp) getActivity().getApplication();
		mMimetypesTbl = app.getMimetypeTable();
		
		// Java's % keeps the sign. So mNum 1 gives 0 and keeps STYLE_NORMAL, mNum 2 and mNum 8
		// both give 1 (STYLE_NO_TITLE), and mNum 0 gives -1, which also keeps STYLE_NORMAL.
		switch ((mNum-1)%6) {
			case 1: style = DialogFragment.STYLE_NO_TITLE; break;
			case 2: style = DialogFragment.STYLE_NO_FRAME; break;
			case 3: style = DialogFragment.STYLE_NO_INPUT; break;
			case 4: style = DialogFragment.STYLE_NORMAL; break;
			case 5: style = DialogFragment.STYLE_NORMAL; break;
			case 6: style = DialogFragment.STYLE_NO_TITLE; break;
			case 7: style = DialogFragment.STYLE_NO_FRAME; break;
			case 8: style = DialogFragment.STYLE_NORMAL; break;
		}
		
		setStyle(style, android.R.style.Theme_Holo_Light_Dialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_dialog, container, false);
		mListView = (ListView) v.findViewById(R.id.listv);
		mListView.setOnItemClickListener(this);
		mAdapter = new FolderAdapter(getActivity(), R.layout.local_row, mNavi.getFileList());
		mListView.setAdapter(mAdapter);
		
		Button ok = (Button) v.findViewById(R.id.ok_btn);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismisses first, then passes RESULT_OK with extra "path" straight to the target
				// fragment, which the caller must have set with setTargetFragment or this call
				// throws.
				Intent i = new Intent();
				i.putExtra("path", mNavi.getCurrentPath());
				dismiss();
				
				Fragment fragment = getTargetFragment();
				fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
			}
		});
		Button cancel = (Button) v.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View lv, int position, long id) {
		// While a row is selected, any tap only clears the selection. Otherwise a tap on a row
		// whose name compares == to "" moves the navigator to that position and refreshes the
		// list.
		if(mSelectedPosition >= 0) {
			mSelectedPosition = -1;
			mAdapter.notifyDataSetChanged();
		} else {
			if (mAdapter.getItem(position).name == "") {
				mNavi.moveTo(position);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	private class FolderAdapter extends ArrayAdapter<MediaInfo> {
		private ViewHolder viewHolder = null;
		private LayoutInflater inflater = null;

		public FolderAdapter(Context context, int textViewResourceId, List<MediaInfo> objects) {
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

		/**
		 * Rows are reused through ViewHolder tags; the local or remote row layout is chosen by the
		 * navigator's storage type only when a row is first inflated.
		 */
		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			View v = convertview;
			if(v == null) {
				viewHolder = new ViewHolder();
				if (mNavi.getType() == INavigateFolder.StorageType.LOCAL)
					v = inflater.inflate(R.layout.local_row, null);
				else
					v = inflater.inflate(R.layout.remote_row, null);
				viewHolder.tv_title = (TextView) v.findViewById(R.id.row_title);
				viewHolder.iv_image = (ImageView) v.findViewById(R.id.row_icon);
				viewHolder.cover = v.findViewById(R.id.cover);
				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}
			
			String name = getItem(position).name;
			String path = getItem(position).path;
			String extention, mimetype;
			int resid=0;
			// ".." becomes the "" literal so the parent entry takes the folder branch below, where
			// its label comes from the path.
			if (name.equals("..")) name="";
			// With no dot, ext_idx is -1 and the whole name is looked up, e.g. "README" as
			// "readme".
			int ext_idx = name.lastIndexOf('.');
			extention = name.substring(ext_idx+1);
			mimetype = mMimetypesTbl.get(extention.toLowerCase());
			
			if(name == "") {
				// The folder label is the last path segment, e.g. "/webdav/disk1/Music" shows as
				// "Music"; a path without '/' is shown whole.
				int p = path.lastIndexOf('/');
				if (p >= 0)
					name = path.substring(p+1, path.length());
				else
					name = path;
				resid = R.drawable.folder;
			} else { 
				// Icons follow the mimetype suffix or prefix, e.g. "application/vnd.ms-excel" ends
				// with "ms-excel". An unknown extension falls back to application/octet-stream,
				// matches nothing, and the icon is cleared.
				if(mimetype==null)
					mimetype = "application/octet-stream";
				if(mimetype.endsWith("msword")) {
					resid = R.drawable.ms_word;
				} else if(mimetype.endsWith("ms-excel")) {
					resid = R.drawable.ms_excel;
				} else if(mimetype.endsWith("ms-powerpoint")) {
					resid = R.drawable.ms_powerpoint;
				} else if(mimetype.endsWith("pdf")) {
					resid = R.drawable.pdf;
				} else if(mimetype.endsWith("rtf")) {
					resid = R.drawable.rtf;
				} else if(mimetype.endsWith("html")) {
					resid = R.drawable.html;
				} else if(mimetype.startsWith("image/")) {
					resid = R.drawable.image;
				} else if(mimetype.startsWith("video/")) {
					resid = R.drawable.video;
				} else if(mimetype.startsWith("audio/")) {
					resid = R.drawable.audio;
				}
			}
			if(resid == 0)
				viewHolder.iv_image.setImageDrawable(null);
			else
				viewHolder.iv_image.setImageResource(resid);
			viewHolder.tv_title.setText(name);
			viewHolder.iv_image.setTag(position);
				
			// The cover overlay shows only on the row at mSelectedPosition; -1 hides it on every
			// row.
			int visibility = View.GONE;
			if(position == mSelectedPosition) {
				visibility = View.VISIBLE;
			}
			viewHolder.cover.setVisibility(visibility);
			return v;
		}
		
		class ViewHolder {
			public TextView tv_title = null;
			public ImageView iv_image = null;
			public View cover = null;
		}

	}
}

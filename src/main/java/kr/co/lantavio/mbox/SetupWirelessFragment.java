/*
 * Runs a screen that reads and changes a device's wireless settings over CGIHelper requests. It
 * covers two settings: the device's own network security (open, or WPA2 with a password) and a
 * bridge mode that scans for other access points and joins one. Background AsyncTasks send each
 * command, copy the reply into a shared map, then post a message code to mHandler, which updates
 * the views. onStart fires three reads. The wifi reply fills the password box, and a client reply
 * with bridging on starts a scan. The scan's list request is then rendered through APArrayAdapter,
 * and any setting reply flagged needReboot raises a reboot prompt.
 */
package kr.co.lantavio.mbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SetupWirelessFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final String TAG = "SetupWirelessFragment";
	/**
	 * Codes that mHandler switches on; ProgressTask.MESSAGE_CANCEL sits in the same switch, so its
	 * value has to differ from these five.
	 */
	private static final int MESSAGE_GETINFO = 100;
	private static final int MESSAGE_REBOOT = 101;
	private static final int MESSAGE_AP_LIST_GETTRY = 102;
	private static final int MESSAGE_AP_LIST_DONE = 103;
	private static final int MESSAGE_WIFI_CLIENT = 104;
	
	private SharedPreferences prefs;
	
	private CheckBox mSecretCheck = null;
	private EditText mPasswordBox = null;
	private Button mSaveButton = null;
	private CheckBox mBridgeCheck = null;
	private ListView mListView = null;
	private APArrayAdapter mAdapter = null;
	
	/**
	 * Row index whose cover view is shown after a long press; -1 means no row, and any scroll
	 * state change resets it.
	 */
	private int mSelectedPosition = -1;
	
	/**
	 * Replies to getWifiInfo, getAPList and getApClientInfo, written from RequestTask threads and
	 * read in mHandler; putAll only adds or overwrites, so each map is cleared before a new fetch
	 * to drop keys from the previous reply.
	 */
	private Map<String, Object> mWifiInfoMap = new HashMap<String, Object>();
	private Map<String, Object> mAPListMap = new HashMap<String, Object>();
	private Map<String, Object> mClientMap = new HashMap<String, Object>();
	
	/**
	 * Row map of the last tapped link or connection icon; the password dialog's OK handler reads
	 * this field at the moment it is pressed.
	 */
	private  Map<String, Object> mConnectAPInfo;
	
	/**
	 * Created with the default constructor, so it posts to the looper of the thread that builds
	 * the fragment; background tasks send codes here so that all view changes happen on that
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Replies that arrive after the screen was left are dropped.
			if (getActivity() == null) return;
			switch(msg.what) {
			case MESSAGE_GETINFO:
				// The watcher of an earlier load is taken off, so filling the box is no edit.
				mPasswordBox.removeTextChangedListener(passwdWatcher);
				// An authType of "NONE" means an open network: the box is unchecked and the
				// password field locked; any other value counts as secured.
				if (mWifiInfoMap.get("authType").equals("NONE")) {
					mSecretCheck.setChecked(false);
					mPasswordBox.setEnabled(false);
				}
				else {
					mSecretCheck.setChecked(true);
					mPasswordBox.setEnabled(true);
				}
				// With no pwd in the reply the box is emptied, so text from an earlier load does
				// not stay on screen.
				String pass = (String)mWifiInfoMap.get("pwd");
				if (pass != null)
					mPasswordBox.setText(pass);
				else
					mPasswordBox.getText().clear();
				mPasswordBox.addTextChangedListener(passwdWatcher);
				break;
			case MESSAGE_REBOOT:
				// OK hides the save button and sends reboot, which RequestTask routes to the
				// system group; cancel just closes the dialog.
				AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
				dlg.setTitle(getString(R.string.notify));
				dlg.setMessage(getString(R.string.reboot_message));
				dlg.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSaveButton.setVisibility(View.GONE);
						new RequestTask().execute("reboot");
					}
				});
				dlg.setNegativeButton(getString(android.R.string.cancel), null);
				AlertDialog dialog = dlg.create();
				dialog.show();
				break;
			
			// Fresh map for the list reply, which arrives as MESSAGE_AP_LIST_DONE.
			case MESSAGE_AP_LIST_GETTRY:
				mAPListMap.clear();
				new RequestTask().execute("getAPList");
				break;
			
			case MESSAGE_AP_LIST_DONE:
				// Each access point entry is copied into a new row map and given drawable ids for
				// its lock, signal and saved icons, which getView reads.
				ArrayList<Map<String, Object>> toList = new ArrayList<Map<String, Object>>();
				@SuppressWarnings("unchecked")
				ArrayList<Map> fromList = (ArrayList<Map>)mAPListMap.get("apList");
				for (Map apInfo : fromList) {
					Map<String, Object> toMap = new HashMap<String, Object>();
					toMap.putAll(apInfo);
					// An open network ("NONE") shows no lock.
					if (apInfo.get("security") != null && !apInfo.get("security").equals("NONE")) 
						toMap.put("lock_image", R.drawable.lock_icon);
					else
						toMap.put("lock_image", null);
					
					// Signal is bucketed by strict thresholds: 80 or more gives wifi_100, 60 gives
					// wifi_75, exactly 55 gives wifi_50, 20 gives wifi_25, and 10 or less gives
					// wifi_0.
					Double signal = (Double)apInfo.get("signal"); 
					if (signal >= 80)
						toMap.put("signal_image", R.drawable.wifi_100);
					else if (signal >55)
						toMap.put("signal_image", R.drawable.wifi_75);
					else if (signal >30)
						toMap.put("signal_image", R.drawable.wifi_50);
					else if (signal >10)
						toMap.put("signal_image", R.drawable.wifi_25);
					else 
						toMap.put("signal_image", R.drawable.wifi_0);
					// Only saved networks get non-null "delete" and "link" entries; getView shows
					// the saved marker for the first and a clickable unlink icon for the second.
					if ((Boolean) apInfo.get("saved")) {
						toMap.put("delete", R.drawable.link_icon);
						toMap.put("link", R.drawable.unlink_icon);
					} else {
						toMap.put("delete", null);
						toMap.put("link", null);
					}
					
					toList.add(toMap);
				}
				
				// A new adapter replaces the old one on every list reply, so rows from an earlier
				// scan are dropped.
				mAdapter = new APArrayAdapter(getActivity(), 
		                R.layout.ssid_view, toList);

				mListView.setAdapter(mAdapter);
				break;
				
			case MESSAGE_WIFI_CLIENT:
				// apcliEnable above zero means bridging is already on. In that case the checkbox
				// is set and a scan starts, and ProgressTask is handed mHandler and
				// MESSAGE_AP_LIST_GETTRY to fetch the list.
				if ((Double) mClientMap.get("apcliEnable") > 0) {
					mBridgeCheck.setChecked(true);
					mListView.setEnabled(true);
					new SetRequestTask().execute("startAPScan");
					ProgressTask task = new ProgressTask(getActivity());
	    			task.setHandlerMessage(mHandler, MESSAGE_AP_LIST_GETTRY);
	    			task.execute(getString(R.string.notify), getString(R.string.aplist_message));
				}
				break;
				
			// A cancel from ProgressTask arrives here: the scan is stopped and the list is emptied
			// and disabled.
			case ProgressTask.MESSAGE_CANCEL:
				new SetRequestTask().execute("stopAPScan");
				mListView.setAdapter(null);
				mListView.setEnabled(false);
				break;
				
			}
		}
	};
	
	/**
	 * Any edit of the password shows the save button; MESSAGE_GETINFO detaches this watcher while
	 * it fills the box, so loading does not count as an edit.
	 */
	private TextWatcher passwdWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mSaveButton.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle saveInstanceState) {
		View v = inflater.inflate(R.layout.setup_wireless_fragment, container, false);
		mSecretCheck = (CheckBox) v.findViewById(R.id.secretCheck);
		mPasswordBox = (EditText) v.findViewById(R.id.secretPasswd);
		mSaveButton = (Button) v.findViewById(R.id.save);
		mBridgeCheck = (CheckBox) v.findViewById(R.id.bridgeCheck);
		mListView = (ListView)v.findViewById(R.id.apList);
		
		mSecretCheck.setOnClickListener(this);
		mSaveButton.setOnClickListener(this);
		mBridgeCheck.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		// A scroll state change clears the long-press highlight and redraws the rows.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mSelectedPosition = -1;
				mAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// prefs is loaded here and later used by onPause and by SetRequestTask for setAdminPwd.
		prefs = ((WebDiskApp)getActivity().getApplication()).getPrefs();
		
		// The stored admin password, or the resource default, is given to CGIHelper before any
		// request is sent.
		String pw = prefs.getString("user_pw", getActivity().getString(R.string.pref_user_pw)); 
		if (pw != null) CGIHelper.setUserPassword(pw);
		
		// Emptied so the replies below fill fresh maps.
		mWifiInfoMap.clear();
		mClientMap.clear();
		
		// Each reply is handled by its own branch in RequestTask, so the handling does not depend
		// on the order in which they return.
		new RequestTask().execute("getDeviceInfo");
		new RequestTask().execute("getWifiInfo");
		new RequestTask().execute("getApClientInfo");
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			// Checked sends WPA2PSK with the typed password; unchecked sends NONE with an empty
			// password. A reply flagged needReboot opens the reboot prompt.
			if (mSecretCheck.isChecked()) {
				new SetRequestTask().execute("setWifiSecurity",
							"authType", "WPA2PSK",
							"pwd", mPasswordBox.getText().toString());
			} else {
				new SetRequestTask().execute("setWifiSecurity",
						"authType", "NONE",
						"pwd", "");
			}
			break;
			
		case R.id.secretCheck:
			// The save button appears in both branches, because toggling alone changes the auth
			// type to be saved.
			if (mSecretCheck.isChecked()) {
				mPasswordBox.setEnabled(true);
				mSaveButton.setVisibility(View.VISIBLE);
			} else {
				mPasswordBox.setEnabled(false);
				mSaveButton.setVisibility(View.VISIBLE);
			}
			break;
			
		case R.id.bridgeCheck:
			// Turning bridging on starts a scan and the list fetch. Turning it off stops the scan,
			// empties and disables the list, and sends apcliEnable 0.
			if (mBridgeCheck.isChecked()) {
				mListView.setEnabled(true);
				new SetRequestTask().execute("startAPScan");
				ProgressTask task = new ProgressTask(getActivity());
    			task.setHandlerMessage(mHandler, MESSAGE_AP_LIST_GETTRY);
    			task.execute(getString(R.string.notify), getString(R.string.aplist_message));
				
			}
			else {
				new SetRequestTask().execute("stopAPScan");
				mBridgeCheck.setChecked(false);
				mListView.setAdapter(null);
				mListView.setEnabled(false);
				new SetRequestTask().execute("setApClient",
						"apcliEnable", "0");
				
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Only rows whose root has the id ssid_view are highlighted; returning false leaves the
		// long press unconsumed.
		if (view.getId() == R.id.ssid_view) {
			mSelectedPosition = position;
			mAdapter.notifyDataSetChanged();
		}
		return false;
	}
	
	private class RequestTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			
			Map<String, Object> map;
			
			// reboot and getDeviceInfo go to the system group, and every other command goes to
			// wifi. A null reply posts nothing, so the screen keeps its current state.
			if (params[0].equals("reboot") || params[0].equals("getDeviceInfo"))
				map = CGIHelper.httpGet(WebDiskApp.DEVICE, "system", params[0], null);
			else
				map = CGIHelper.httpGet(WebDiskApp.DEVICE, "wifi", params[0], null);
			
			if (map != null) {
				
				if (params[0].equals("getWifiInfo")) {
					mWifiInfoMap.putAll(map);
					mHandler.sendEmptyMessage(MESSAGE_GETINFO);
				} else if (params[0].equals("getAPList")) {
					mAPListMap.putAll(map);
					mHandler.sendEmptyMessage(MESSAGE_AP_LIST_DONE);
				} else if (params[0].equals("getApClientInfo")) {
					mClientMap.putAll(map);
					String ssid = (String)mClientMap.get("ssid");
					if (ssid != null)
						Log.d(TAG, ssid);
					mHandler.sendEmptyMessage(MESSAGE_WIFI_CLIENT);
				}
			}
			
			return null;
		}
	}
	
	private class SetRequestTask extends AsyncTask<String, Void, Map> {
		@Override
		protected Map doInBackground(String... params) {
			Map<String, Object> returns = new HashMap<String, Object>();
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// params[0] is the command, followed by name and value pairs. For ("setApClient",
			// "apcliEnable", "0") the length is 3 and paramCount is 2, so the loop runs once with
			// i=1 and adds apcliEnable=0. A null name skips its pair.
			int paramCount = params.length - 1;
			for (int i=1; i<=paramCount; i+=2) {
				if (params[i] != null)
					nameValuePairs.add(new BasicNameValuePair(params[i], params[i+1]));
			}
			
			// Every set command goes to the wifi group, with the pairs as arguments.
			Map<String, Object> map = CGIHelper.httpGet(WebDiskApp.DEVICE, "wifi", params[0], nameValuePairs);
			
			// For setAdminPwd, params[2] must be the new password, so it has to be the value of
			// the first pair. Once the device accepts it, it is saved to prefs and to CGIHelper
			// before the wifi info is fetched again.
			if (params[0].equals("setAdminPwd") && map != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("user_pw", params[2]);
				CGIHelper.setUserPassword(params[2]);
				editor.commit();
				
				mWifiInfoMap.clear();
				new RequestTask().execute("getWifiInfo");
			}
			// When the reply's needReboot is true, MESSAGE_REBOOT is posted so the prompt opens on
			// mHandler's thread.
			if (map != null) {
				returns.putAll(map);
				if ((Boolean)returns.get("needReboot")) {
					mHandler.sendEmptyMessage(MESSAGE_REBOOT);
				}
				
			}
			return null;
			
		}
	}
	
	/**
	 * Renders the row maps built in MESSAGE_AP_LIST_DONE and sends the per-row connect and remove
	 * commands.
	 */
	private class APArrayAdapter extends ArrayAdapter<Map<String, Object>> {
		private ViewHolder viewHolder = null;
		private LayoutInflater inflater = null;
		private ArrayList<Map<String, Object>> infoList = null;
		private Context mContext = null;
		
		public APArrayAdapter(Context context, int resource, ArrayList<Map<String, Object>> objects) {
			super(context, resource, objects);
			mContext = context;
			inflater = LayoutInflater.from(context);
			infoList = objects;
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated and its child views are cached in a ViewHolder stored as the
			// row's tag; a recycled row reuses that holder. Every image below is therefore either
			// set or cleared on each call.
			View v = convertView;
			Map<String, Object> item = getItem(position);
			
			if (v == null) {
				viewHolder = new ViewHolder();
				v = inflater.inflate(R.layout.ssid_view, null);
				viewHolder.ssid = (TextView)v.findViewById(R.id.ssid);
				viewHolder.lock = (ImageView)v.findViewById(R.id.lock);
				viewHolder.signal =(ImageView)v.findViewById(R.id.signal_image);
				viewHolder.saved = (ImageView)v.findViewById(R.id.saved);
				viewHolder.cover = v.findViewById(R.id.cover);
				viewHolder.connection = (ImageView)v.findViewById(R.id.connection);
				viewHolder.link = (ImageView)v.findViewById(R.id.link);
				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)v.getTag();
			}
			
			viewHolder.ssid.setText((String) item.get("ssid"));
			Integer res = (Integer) item.get("lock_image");
			if (res != null)
				viewHolder.lock.setImageResource(res);
			else
				viewHolder.lock.setImageDrawable(null);
			
			res = (Integer) item.get("signal_image");
			if (res != null)
				viewHolder.signal.setImageResource(res);
			else
				viewHolder.signal.setImageDrawable(null);
			
			// A non-null "delete" entry, which only saved networks have, shows link_icon as the
			// saved marker.
			res = (Integer) item.get("delete");
			if (res != null)
				viewHolder.saved.setImageResource(R.drawable.link_icon);
			else
				viewHolder.saved.setImageDrawable(null);
			
			viewHolder.saved.setTag(position);
			// The cover is shown only on the row last long-pressed.
			viewHolder.cover.setVisibility(position==mSelectedPosition? View.VISIBLE : View.GONE);
			
			// Tapping the unlink icon of a saved network removes that SSID from the device, then
			// restarts the scan and the list fetch.
			res = (Integer) item.get("link");
			if (res != null) {
				viewHolder.link.setImageResource(res);
				viewHolder.link.setTag(item);
				viewHolder.link.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mConnectAPInfo = (Map<String, Object>)v.getTag();
						if ((Boolean) mConnectAPInfo.get("saved")) {
							new SetRequestTask().execute("removeSavedSsid",
									"ssid", (String) mConnectAPInfo.get("ssid")) ;
							new SetRequestTask().execute("startAPScan");
							ProgressTask task = new ProgressTask(getActivity());
			    			task.setHandlerMessage(mHandler, MESSAGE_AP_LIST_GETTRY);
			    			task.execute(getString(R.string.notify), getString(R.string.aplist_message));
						}
					}
				});
			} else {
				// A recycled row may still carry a saved network's tag and click.
				viewHolder.link.setImageDrawable(null);
				viewHolder.link.setTag(null);
				viewHolder.link.setOnClickListener(null);
			}
			
			// Connecting has three cases. An open network is joined with an empty pwd. A saved
			// secured network is joined with no pwd pair. Any other network first asks for a
			// password, then sends it along with extCh.
			viewHolder.connection.setTag(item);
			viewHolder.connection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mConnectAPInfo = (Map<String, Object>) v.getTag();
					if (mConnectAPInfo != null) {
						if (((String)mConnectAPInfo.get("security")).equals("NONE")) {
							new SetRequestTask().execute("setApClient", 
									"apcliEnable", "1",
									"ssid", (String) mConnectAPInfo.get("ssid"),
									"channel",((Double)mConnectAPInfo.get("channel")).toString(),
									"security", (String)mConnectAPInfo.get("security"),
									"pwd", "",
									"wifiMode", (String)mConnectAPInfo.get("wifiMode")) ;
						} else if ((Boolean)mConnectAPInfo.get("saved")) {
							new SetRequestTask().execute("setApClient", 
									"apcliEnable", "1",
									"ssid", (String) mConnectAPInfo.get("ssid"),
									"channel",((Double)mConnectAPInfo.get("channel")).toString(),
									"security", (String)mConnectAPInfo.get("security"),
									"wifiMode", (String)mConnectAPInfo.get("wifiMode")) ;
						} else {
							
							// Password prompt; the request is sent only when OK is pressed, and
							// cancel sends nothing.
							AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
							View layout = inflater.inflate(R.layout.dialog_editbox, null);
							dlg.setView(layout);
							final EditText ed = (EditText) layout.findViewById(R.id.edit);
							ed.getText().clear();
							ed.setSelection(ed.length());
							dlg.setTitle(getString(R.string.notify));
							dlg.setMessage(getResources().getString(R.string.wifiPasswdDesc));
							dlg.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new SetRequestTask().execute("setApClient", 
											"apcliEnable", "1",
											"ssid", (String) mConnectAPInfo.get("ssid"),
											"channel",((Double)mConnectAPInfo.get("channel")).toString(),
											"security", (String) mConnectAPInfo.get("security"), 
											"pwd",ed.getText().toString(),
											"extCh", (String) mConnectAPInfo.get("extCh"),
											"wifiMode", (String) mConnectAPInfo.get("wifiMode")) ;
								}
							});
							dlg.setNegativeButton(getString(android.R.string.cancel), null);
							AlertDialog dialog = dlg.create();
							dialog.show();
						}
					}
				}
			});
			
			return v;
		}
	}
	
	/**
	 * Child views of one list row, cached in the row's tag by getView.
	 */
	class ViewHolder{
		public TextView ssid = null;
		public ImageView lock = null;
		public ImageView signal = null;
		public ImageView saved = null;
		public View cover = null;
		public ImageView connection = null;
		public ImageView link = null;
	}

}

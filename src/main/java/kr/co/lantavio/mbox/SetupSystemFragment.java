/*
 * Shows the device's system settings and sends changes to the device through CGIHelper. In
 * onStart, RequestTask makes three chained httpGet calls for the name, date and time, and admin
 * password, filling rows 0, 2 and 1. It then posts message 1 so the handler refreshes the list.
 * Tapping row 0 or 1 opens an edit dialog whose OK runs SetRequestTask with a command, key and
 * value. A reply that needs a reboot makes the handler ask the user, and confirming sends
 * "reboot".
 */
package kr.co.lantavio.mbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SetupSystemFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private SharedPreferences prefs;
	private SetupAdapter mAdapter;
	private ListView mListView;
	/**
	 * Collects every reply map; a later key with the same name overwrites an earlier one.
	 */
	private Map<String, Object> mValueMap = new HashMap<String, Object>();
	/**
	 * Follows the order of the SystemItems array; RequestTask assumes index 0 is the name, 1 the
	 * password and 2 the date, so the array needs at least three entries.
	 */
	private ArrayList<SetupItem> mList;

	// 1: refresh the list, 2: ask whether to reboot the device
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the screen was left are dropped.
			if(getActivity()==null) return;

			if(msg.what==1) {
				// The rows were changed on the background thread; this tells the list to redraw
				// them.
				mAdapter.notifyDataSetChanged();
			}
			else if(msg.what==2) {
				AlertDialog.Builder dlg=new AlertDialog.Builder(getActivity());
				dlg.setTitle(getString(R.string.notify));
				dlg.setMessage(getString(R.string.reboot_message));
				dlg.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With one parameter, the reboot request sends no name-value pairs.
						new SetRequestTask().execute("reboot");
					}
				});
				dlg.setNegativeButton(android.R.string.cancel, null);
				
				AlertDialog dialog=dlg.create();
				dialog.show();
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
		View v = inflater.inflate(R.layout.setup_system_fragment, container, false);

		String[] itemArray = getResources().getStringArray(R.array.SystemItems);

		mList = new ArrayList<SetupItem>();
		for (String item : itemArray) {
			// Rows start with empty values until RequestTask fills them.
			mList.add(new SetupItem(0, item, ""));
		}

		mAdapter = new SetupAdapter(getActivity(), R.layout.setup_item, mList);

		mListView = (ListView) v.findViewById(R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		prefs = ((WebDiskApp) getActivity().getApplication()).getPrefs();

		String pw = prefs.getString("user_pw", getActivity().getString(R.string.pref_user_pw));
		if (pw != null) {
			// Hands the stored password to CGIHelper before any device request is made.
			CGIHelper.setUserPassword(pw);
		}

		// The values are fetched again each time the fragment starts.
		new RequestTask().execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		SharedPreferences.Editor editor = prefs.edit();
		prefs.getString("user_pw", getActivity().getString(R.string.pref_user_pw));
		
		editor.commit();
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	private class RequestTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			Map<String, Object> map = CGIHelper.httpGet(WebDiskApp.DEVICE, "system", "getDeviceInfo", null);

			// Each request runs only if the previous one returned a map, so a failure at any step
			// leaves the rows filled so far without a refresh message.
			if (map != null) {
				mValueMap.putAll(map);
				
				SetupItem item = mList.get(0);
				
				item.value = (String) mValueMap.get("deviceName");
				item.isSecret=false;
				
				
				map = CGIHelper.httpGet(WebDiskApp.DEVICE, "system", "getDateTime", null);

				if (map != null) {
					mValueMap.putAll(map);

					SetupItem dateItem = mList.get(2);
					
					// The numbers arrive as Double objects and are cut to int; with no zero
					// padding, hour 9 and min 5 show as "9:5".
					int yy = ((Double) mValueMap.get("year")).intValue();
					int mm = ((Double) mValueMap.get("month")).intValue();
					int dd = ((Double) mValueMap.get("day")).intValue();
					int h = ((Double) mValueMap.get("hour")).intValue();
					int m = ((Double) mValueMap.get("min")).intValue();

					dateItem.value = yy + "/" + mm + "/" + dd + "  " + h + ":" + m;
					dateItem.isSecret=false;
					
					map = CGIHelper.httpGet(WebDiskApp.DEVICE, "system", "getAdminPwd", null);
					
					if (map != null) {
						mValueMap.putAll(map);

						SetupItem pwdItem = mList.get(1);
						
						pwdItem.value = (String) mValueMap.get("pwd");
						pwdItem.isSecret=true;
						
						// Sent only when all three requests succeed.
						mHandler.sendEmptyMessage(1);
					}
				}
			}
			return null;
		}
	}
	
	private class SetRequestTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			Map<String, Object> returns=new HashMap<String, Object>();
			
			List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
			// params holds the command, then a key and a value; when more than one parameter is
			// given, the third must also be present.
			if(params.length>1) {
				nameValuePairs.add(new BasicNameValuePair(params[1], params[2]));
			}
			
			
			Map<String, Object> map = CGIHelper.httpGet(WebDiskApp.DEVICE, "system", params[0], nameValuePairs);
		
			// The new password is kept only once the device accepted it.
			if(params[0].equals("setAdminPwd") && map != null) {
				SharedPreferences.Editor editor=prefs.edit();
				
				// The device accepted the password, so it is stored, given to CGIHelper, and the
				// list is reloaded to show it.
				editor.putString("user_pw", params[2]);
				CGIHelper.setUserPassword(params[2]);
				
				editor.commit();
				new RequestTask().execute();
			}
			
			if (map != null) {
				returns.putAll(map);
				// The reboot prompt is sent only when the reply asks for a reboot and also
				// contains deviceName.
				Boolean needReboot=(Boolean)returns.get("needReboot");
				
				if(needReboot) {
					if(returns.get("deviceName")!=null) {
						mHandler.sendEmptyMessage(2);
					}
				}
			}
			return null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AlertDialog.Builder dlg=new AlertDialog.Builder(getActivity());
		final EditText ed;
		LayoutInflater inflater=getActivity().getLayoutInflater();
		
		// Row 2, the date and time, has no editor.
		switch(position) {
		case 0:
			final View layout=inflater.inflate(R.layout.dialog_editbox, null);
			dlg.setView(layout);
			
			ed=(EditText)layout.findViewById(R.id.edit);
			ed.setText(mList.get(0).value);
			ed.setSelection(ed.length());
			
			dlg.setTitle(getString(R.string.notify));
			dlg.setMessage(getResources().getString(R.string.deviceNameDesc));
			dlg.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The new name is sent as the deviceName pair of setDeviceName.
					new SetRequestTask().execute("setDeviceName", "deviceName", ed.getText().toString());
				}
			});
			dlg.setNegativeButton(getString(android.R.string.cancel), null);
			
			AlertDialog dialog=dlg.create();
			dialog.show();
			
			break;
		case 1:
			final View layout1=inflater.inflate(R.layout.dialog_editbox, null);
			dlg.setView(layout1);
			
			ed=(EditText)layout1.findViewById(R.id.edit);
			ed.setText(mList.get(1).value);
			ed.setSelection(ed.length());
			
			dlg.setTitle(getString(R.string.notify));
			dlg.setMessage(getResources().getString(R.string.adminPasswdDesc));
			dlg.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The new password is sent as the pwd pair of setAdminPwd.
					new SetRequestTask().execute("setAdminPwd", "pwd", ed.getText().toString());
				}
			});
			dlg.setNegativeButton(getString(android.R.string.cancel), null);
			
			AlertDialog dialog1=dlg.create();
			dialog1.show();
			
			break;
		case 2:
			break;
		}
	}

}

/*
 * Shows and edits the device's wired WAN settings. onStart sets the CGI password from preferences,
 * then RequestTask fetches getDeviceInfo off the main thread, merges the reply into mWanInfoMap
 * and posts MESSAGE_GETINFO so the handler fills the form. Spinner position 0 means static and the
 * other position means dhcp, and an edit or a spinner change reveals the save button. Saving sends
 * setWanInterface through SetRequestTask. If that reply carries needReboot true, the handler shows
 * a dialog whose OK sends reboot through RequestTask.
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SetupWiredFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "SetupWiredFragment";
	/**
	 * The two message codes tell the handler whether to refill the form or to offer a reboot.
	 */
	private static final int MESSAGE_GETINFO = 100;
	private static final int MESSAGE_REBOOT = 101;
	
	private SharedPreferences prefs;
	private Spinner mAddressType;
	private EditText mIPAddrInput;
	private EditText mNetmaskInput;
	private EditText mGatewayInput;
	private EditText mDns1Input;
	private EditText mDns2Input;

	private Button mSaveButton;
	/**
	 * This is the last spinner position the code recorded, so a selection callback that reports
	 * the same position leaves the save button hidden.
	 */
	private int mSelected;

	/**
	 * RequestTask writes this map on a background thread and the handler reads it. putAll merges
	 * each reply in, so keys from earlier replies stay.
	 */
	private Map<String, Object> mWanInfoMap = new HashMap<String, Object>();
	/**
	 * Replies from the background tasks are handled here, on the looper of the thread that built
	 * the fragment, where the views can be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the screen was left are dropped.
			if (getActivity() == null) return;
			switch (msg.what) {
			case MESSAGE_GETINFO:
				// The watcher of an earlier start is taken off, so filling the fields is no edit.
				mIPAddrInput.removeTextChangedListener(watcher);
				// Any protocol other than "dhcp" selects position 0. A missing protocol leaves the
				// spinner and the enabled fields as they were.
				String protocol = (String) mWanInfoMap.get("wanProtocol");
				if (protocol != null) {
					if (protocol.equals("dhcp")) {
						mSelected = 1;
						mAddressType.setSelection(1);
						mIPAddrInput.setEnabled(false);
						mNetmaskInput.setEnabled(false);
						mGatewayInput.setEnabled(false);
						mDns1Input.setEnabled(false);
						mDns2Input.setEnabled(false);
					} else {
						mSelected = 0;
						mAddressType.setSelection(0);
						mIPAddrInput.setEnabled(true);
						mNetmaskInput.setEnabled(true);
						mGatewayInput.setEnabled(true);
						mDns1Input.setEnabled(true);
						mDns2Input.setEnabled(true);
					}
				}

				// A key missing from the map passes null to setText, which leaves that field
				// empty.
				String ipAddress = (String) mWanInfoMap.get("wanIpAddress");
				mIPAddrInput.setText(ipAddress);
				String netmask = (String) mWanInfoMap.get("wanIpNetmask");
				mNetmaskInput.setText(netmask);
				String defaultGW = (String) mWanInfoMap.get("wanGateWay");
				mGatewayInput.setText(defaultGW);
				String primDNS = (String) mWanInfoMap.get("primDns");
				mDns1Input.setText(primDNS);
				String secDNS = (String) mWanInfoMap.get("secDns");
				mDns2Input.setText(secDNS);
				
				// Both listeners are attached only after the fields are filled, so filling them in
				// code does not reveal the save button.
				mAddressType.setOnItemSelectedListener(selectedListener);
				mIPAddrInput.addTextChangedListener(watcher);
				break;
			case MESSAGE_REBOOT:
				// Cancel only closes the dialog.
				AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
				dlg.setTitle(getString(R.string.notify));
				dlg.setMessage(getString(R.string.reboot_message));
				dlg.setPositiveButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The reboot reply also goes through RequestTask, so a non-null reply
							// is merged and refills the form.
							RequestTask reboot = new RequestTask();
							reboot.execute("reboot");
						}
					}
				);
				dlg.setNegativeButton(getString(android.R.string.cancel), null);
				AlertDialog alertDlg = dlg.create();
				alertDlg.show();
				break;
			default:
				break;
			}
		};
	};
	
	private AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapter, View spinner,
				int position, long id) {
			// The save button appears only for a position different from the recorded one.
			if (mSelected != position) {
				mSaveButton.setVisibility(View.VISIBLE);
			}
			// Position 0 (static) lets the user type the addresses. Any other position locks the
			// fields.
			if (position == 0) {
				mIPAddrInput.setEnabled(true);
				mNetmaskInput.setEnabled(true);
				mGatewayInput.setEnabled(true);
				mDns1Input.setEnabled(true);
				mDns2Input.setEnabled(true);
			} else {
				mIPAddrInput.setEnabled(false);
				mNetmaskInput.setEnabled(false);
				mGatewayInput.setEnabled(false);
				mDns1Input.setEnabled(false);
				mDns2Input.setEnabled(false);
			}
			
			mSelected = position;
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	};
	
	private TextWatcher watcher = new TextWatcher() {	
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Text edits reveal the save button only while position 0 (static) is selected.
			if (mAddressType.getSelectedItemPosition() == 0) {
				mSaveButton.setVisibility(View.VISIBLE);
			}
		}
	};
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle saveInstanceState) {
		View v = inflater.inflate(R.layout.setup_wired_fragment, container,
				false);
		
		mSaveButton = (Button) v.findViewById(R.id.save);
		mSaveButton.setOnClickListener(this);
		
		mAddressType = (Spinner) v.findViewById(R.id.address_type);
		ArrayAdapter adapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.address_type, android.R.layout.simple_spinner_dropdown_item);
		mAddressType.setAdapter(adapter);
		
		mIPAddrInput = (EditText) v.findViewById(R.id.ip_addr);
		mNetmaskInput = (EditText) v.findViewById(R.id.ip_netmask);
		mGatewayInput = (EditText) v.findViewById(R.id.ip_gateway);
		mDns1Input = (EditText) v.findViewById(R.id.ip_dns1);
		mDns2Input = (EditText) v.findViewById(R.id.ip_dns2);
		
		// Only accept partial or complete dotted IPv4 text with octets up to 255
		InputFilter filter = new InputFilter() {
			
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// end > start means text is being inserted. A deletion has an empty source and is
				// always accepted.
				if (end > start) {
					String destTxt = dest.toString();
					// This builds the text as it would read after the edit. For example, dest
					// "192.16" with "8" typed at 6 gives "192.168".
					String resultingTxt = destTxt.substring(0, dstart)
							+ source.subSequence(start, end) + destTxt.substring(dend);
					 // The pattern allows one to four groups of up to three digits, with a
					 // trailing dot. So "10." passes and "10..1" fails, and returning "" rejects
					 // the typed text.
					 if (!resultingTxt.matches ("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
						 return "";
					 } else {
						 // split drops trailing empty strings, so "10." yields ["10"]. "300" fails
						 // the 255 check.
						 String[] splits = resultingTxt.split("\\.");
				            for (int i=0; i<splits.length; i++) {
				                if (Integer.valueOf(splits[i]) > 255) {
				                    return "";
				                }
				            }
					        
					 }
				}
				// Returning null keeps the source text as typed.
				return null;
			}
		};
		
		mIPAddrInput.setFilters(new InputFilter[] {filter});
		mNetmaskInput.setFilters(new InputFilter[] {filter});
		mGatewayInput.setFilters(new InputFilter[] {filter});
		mDns1Input.setFilters(new InputFilter[] {filter});
		mDns2Input.setFilters(new InputFilter[] {filter});
		
		return v;
	}
	
	/**
	 * onStart runs each time the fragment starts, so the form is fetched again then.
	 */
	public void onStart() {
		super.onStart();
		prefs = ((WebDiskApp)getActivity().getApplication()).getPrefs();
		String password = prefs.getString("user_pw", getActivity().getString(R.string.pref_user_pw));
		// The password is set before the request task is started.
		if (password != null)
			CGIHelper.setUserPassword(password);
		
		RequestTask getDeviceInfo = new RequestTask();
		getDeviceInfo.execute("getDeviceInfo");
	}

	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		// Position 0 sends static with all five fields. The other position sends dhcp with only
		// the protocol and mode.
		if (mAddressType.getSelectedItemPosition() == 0) {
			SetRequestTask setStaticIP = new SetRequestTask();
			setStaticIP.execute("setWanInterface",
					"wanProtocol", "static", "wanMode", "1",
					"ipAddress", mIPAddrInput.getText().toString(),
					"ipNetMask", mNetmaskInput.getText().toString(),
					"defaultGW", mGatewayInput.getText().toString(),
					"primDNS", mDns1Input.getText().toString(),
					"secDNS", mDns2Input.getText().toString());
		} else {
			SetRequestTask setDHCP = new SetRequestTask();
			setDHCP.execute("setWanInterface", "wanProtocol", "dhcp", "wanMode", "1");
		}
	}	

	private class RequestTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			// Only these two commands are acted on. The reply to either is treated as WAN info and
			// refills the form.
			if (params[0].equals("reboot") || params[0].equals("getDeviceInfo")) {
				Map<String, Object> wan_info = CGIHelper.httpGet(WebDiskApp.DEVICE, "system",
							params[0], null);
				if (wan_info != null) {
					mWanInfoMap.putAll(wan_info);
					mHandler.sendEmptyMessage(MESSAGE_GETINFO);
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
			Map<String, Object> map = null;
			
			// Every argument after the command is counted as a name or a value.
			int param_count = params.length - 1;
	
			// params[0] is the command, the rest are name/value pairs
			for (int i = 1; i <= param_count; i++) {
				if (params[i] != null)
					{
					nameValuePairs.add(new BasicNameValuePair(params[i], params[i + 1]));
				}
				i++;
			}
	
			map = CGIHelper.httpGet(WebDiskApp.DEVICE, "system", params[0], nameValuePairs);

			if (map != null) {
				returns.putAll(map);
				
				// The needReboot flag in the reply decides whether the handler asks the user to
				// reboot. The task returns null, so the result map is never used after execution.
				boolean needReboot = (Boolean) returns.get("needReboot");
				if (needReboot) {
					mHandler.sendEmptyMessage(MESSAGE_REBOOT);
				}
			}
			return null;
		}
	}
}

/*
 * Shows the device's Wi-Fi networks in a list and lets the user scan, switch the radio on or off,
 * and connect by tapping a row. build wires the views, the adapter over ap_list, the sort
 * comparator and a static handler. onActivityCreated seeds the list from configured networks. The
 * handler later rebuilds or re-marks the list according to msg.what. A tap calls
 * WifiConnection.connect and records SSID, BSSID, security string and password in the "PrefName"
 * preferences. build needs the view from onCreateView and must run before anything touches
 * ap_list, comp or handler.
 */
package kr.co.lantavio.mbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class WifiListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener  {
	
	private static final String TAG = "wifiListFragment";
	/**
	 * Values matched against msg.what in the handler created by build; codes 2, 4 and 5 reach the
	 * handler but change nothing.
	 */
	public static final int WIFI_STATE_CHANGED = 0; 
	public static final int WIFI_NETWORK_STATE_CHANGED = 1;
	public static final int WIFI_SUPPLICANT_STATE_CHANGE = 2;
	public static final int WIFI_SCAN_RESULTS = 3;
	public static final int WIFI_RSSI_CHANGED = 4;
	public static final int WIFI_NETWORK_IDS_CHANGED = 5;
	
	/**
	 * Static, and replaced on every build, so it refers to the most recently built fragment and is
	 * null before any build.
	 */
	public static Handler handler;
	WifiManager wifi;
	Button buttonScan;
	ToggleButton wifiToggle;
	TextView textSSID;
	ListView listView;
	ArrayList<AP> ap_list;
	ArrayAdapter<AP> ap_adapter;
	Context context;
	EditText dialog_ed;
	SharedPreferences prefs;
	/**
	 * These reserved values are loaded from preferences in build.
	 */
	String reservedSSID;
	String reservedSC;
	String reservedPW;
	String reservedBSSID;
	/**
	 * Static and reassigned on every build, like handler.
	 */
	public static Comparator<AP> comp;
     
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    } 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.activity_wifi_list, null);
	}
     
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    	    
		// build comes first because it calls getView() and creates ap_list and ap_adapter, which
		// the code below fills.
		build(context);
		
	    wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			
		if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
		     wifiToggle.setChecked(true);
		}
	    else {
		     wifiToggle.setChecked(false);
	    } 
		
		List<WifiConfiguration> wc_list = wifi.getConfiguredNetworks(); // 추후 얻은 list 객체에 추가로 scan결과를 참고해서 list화면에 뿌려줌

		WifiInfo wi = wifi.getConnectionInfo();
		String current_ssid = currentSsid(wi);
		   
		 
		ap_list.clear(); // 다시 목록 갱신 (WifiConfiguration 안만들고 바로 업데이트) 			

		// Null while the Wi-Fi radio is off.
		if (wc_list != null)
		for (WifiConfiguration w : wc_list) {
			AP tmpAP = new AP();
			// The regex strips one leading and one trailing quote, e.g. "\"Home\"" becomes "Home",
			// so names compare equal to scan SSIDs.
			tmpAP.ssid = w.SSID.replaceAll("(^\"|\"$)", "");
			tmpAP.bssid = w.BSSID;
			// Configured entries get no signal or security data here; only a later scan fills
			// those in.
			tmpAP.rssi = 0;
			tmpAP.secretWay = "";
			tmpAP.saved = true;
			if (tmpAP.ssid.equals(current_ssid))
				tmpAP.activated = true;
			
			ap_list.add(tmpAP);
		}			
					
		Collections.sort(ap_list, comp);

		// Sorting happens before the notify so the redraw shows active, then saved, then other
		// networks.
		ap_adapter.notifyDataSetChanged();							
	}
     
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.wifi = null;
    }
     
    /** The connected network's SSID, without the quotes that getSSID() adds since API 17. */
    static String currentSsid(WifiInfo wi) {
        return wi.getSSID().replaceAll("(^\"|\"$)", "");
    }

    private void build(Context context) { 
    	View v = getView();
    	
    	wifiToggle = (ToggleButton) v.findViewById(R.id.wifi_switch);
    	textSSID = (TextView) v.findViewById(R.id.textSSID);
    	buttonScan = (Button) v.findViewById(R.id.buttonScan);
    	buttonScan.setOnClickListener(this);
    	wifiToggle.setOnClickListener(this);
    	
	 	listView = (ListView) v.findViewById(R.id.ap_listview);
	   	ap_list = new ArrayList<AP>();        	    			
	    	
	   	ap_adapter = new APAdapter(context,
	               R.layout.activity_wifi_list, ap_list);
	   	
	    listView.setAdapter(ap_adapter);	
	    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    listView.setOnItemClickListener(this);
	   	      		    
	    
	   	prefs = context.getSharedPreferences("PrefName", Context.MODE_PRIVATE);	
    	reservedBSSID = prefs.getString("BSSID", "");
	   	reservedSSID = prefs.getString("SSID", "Wi-Stream_408");
	   	reservedSC = prefs.getString("SSID_SC", null);
	   	reservedPW = prefs.getString("SSID_PW", null);
	   	
		// Order: active network first, then saved networks, then the rest by SSID
		comp = new Comparator<AP>() {
			@Override
			public int compare(AP ap1, AP ap2) {
				// Trace: if ap1 is active, the result is -1. If ap1 is saved and ap2 is not, ret
				// stays -1 and ap1 goes first. Two saved or two unsaved networks are ordered by
				// case-insensitive SSID, e.g. "alpha" before "Beta".
				int ret = -1;
				
				if (ap1.activated) {
					ret = -1;
				} else if (ap2.activated) {
					ret = 1;
				} else if (ap1.saved) {
					if (ap2.saved) {
						ret = ap1.ssid.compareToIgnoreCase(ap2.ssid);
					}
				} else if (ap2.saved){
					ret = 1;
				} else {
					ret = ap1.ssid.compareToIgnoreCase(ap2.ssid);
				}
				return ret;
			} 	
		};
		
		
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Activity activity = WifiListFragment.this.getActivity();
				
				if (activity != null) {
					// The manager is fetched again because onDestroy sets the field to null.
					// Messages arriving after detach are dropped by the activity null check.
					wifi = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
					
					switch(msg.what) {
					case WIFI_STATE_CHANGED: {
						// The toggle is also shown checked while the radio is still enabling, so
						// it doesn't flicker during startup.
						wifiToggle.setChecked(
								wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED
									|| wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLING);
						break;
					}
					case WIFI_NETWORK_STATE_CHANGED: {
						// msg.obj must carry a NetworkInfo. A null object ends up in the
						// NullPointerException catch below.
						NetworkInfo nwinfo = (NetworkInfo) msg.obj;
						WifiInfo wi = wifi.getConnectionInfo();
										
						try {
							if (NetworkInfo.State.CONNECTED.equals(nwinfo.getState())) {
								String current_ssid = currentSsid(wi);
								for (AP ap : ap_list) {
									// Exactly the rows whose SSID matches the connected one are
									// marked active. On disconnect, textSSID keeps the last name.
									if (ap.ssid.equals(current_ssid)) {
										ap.activated = true;
										textSSID.setText(ap.ssid);
									}
									else ap.activated = false;
								}
								Collections.sort(ap_list, comp);
								ap_adapter.notifyDataSetChanged();
							} else if (NetworkInfo.State.DISCONNECTED.equals(nwinfo.getState())) {
								for (AP ap : ap_list) {
									ap.activated = false;
								}
								Collections.sort(ap_list, comp);
								ap_adapter.notifyDataSetChanged();
							}
						}  catch (NullPointerException e) {
						    e.printStackTrace();
						}
						break;
					}
						
					case WIFI_SUPPLICANT_STATE_CHANGE:
					case WIFI_RSSI_CHANGED:
					case WIFI_NETWORK_IDS_CHANGED:
						break;
					case WIFI_SCAN_RESULTS: {
						
						// Hash Table 생성
						
						Hashtable<String, AP> apTbl = new Hashtable<String, AP>();
						
						//////////////////////////////////////////////////////////////////////
						//
						// Get and processing scan results
						//
						//////////////////////////////////////////////////////////////////////
						List<ScanResult> results = wifi.getScanResults();
						// Keeps the strongest scan result, compared with
						// WifiManager.compareSignalLevel.
						ScanResult bestSignal = null;
						String message = String.format("%s networks found.\n", results.size());

						// Configured networks are loaded first so scan results can be merged over
						// them by SSID.
						List<WifiConfiguration> wc_list = wifi.getConfiguredNetworks(); // 추후 얻은 list 객체에 추가로 scan결과를 참고해서 list화면에 뿌려줌
						
						WifiInfo wi = wifi.getConnectionInfo();
						String current_ssid = currentSsid(wi);
						Log.d("test", "onReceive() message: " + message);  

						ap_list.clear(); // 다시 목록 갱신 (WifiConfiguration 안만들고 바로 업데이트) 				
						
						if (wc_list != null)
						for (WifiConfiguration w : wc_list) {
							// Entries are keyed by SSID, so two configurations with the same
							// unquoted name collapse into the later one.
							AP tmpAP = new AP();
							tmpAP.ssid = w.SSID.replaceAll("(^\"|\"$)", "");
							tmpAP.bssid = w.BSSID;
							tmpAP.rssi = 0;
							tmpAP.secretWay = "";
							tmpAP.saved = true;
							if (tmpAP.ssid.equals(current_ssid))
								tmpAP.activated = true;
							
							// Hash Table에 저장 (ssid, AP)
							apTbl.put(tmpAP.ssid, tmpAP);
						}			
						
						// Each scan result replaces the table entry for its SSID. If several
						// access points share an SSID, the last one in results supplies the row's
						// BSSID, level and capabilities.
						for(ScanResult result : results) {
							if (bestSignal == null
								|| WifiManager.compareSignalLevel(bestSignal.level, result.level) < 0)
								bestSignal = result;					

							String tmpSSID = String.format("%s is detected.\n", result.SSID);
							message += tmpSSID;
							
							// The saved entry for this SSID, or null when there is none, is passed
							// to the AP constructor. The fields below are then overwritten with
							// scan data.
							AP tmpAP = new AP(apTbl.get(result.SSID));
							
							// 오브젝트에 데이터 입히기 
							try {
									tmpAP.ssid = new String(result.SSID);
									tmpAP.bssid = new String(result.BSSID);
									tmpAP.rssi = result.level;
									tmpAP.secretWay = new String(result.capabilities);
									if (tmpAP.ssid.equals(current_ssid))
										tmpAP.activated = true;
									
									// Hash Table에서 기존 데이터 삭제 후 업데이트
									apTbl.remove(result.SSID);
									// Because entries are keyed by SSID, the list ends with one
									// row per SSID, whether it was only configured, only scanned
									// or both.
									apTbl.put(result.SSID, tmpAP);
									
									if (tmpAP.ssid.equals("peels")) {
										tmpAP = apTbl.get("peels");
										Log.d("test", "ssid2: peels secret: " + tmpAP.secretWay);
									}
								} catch (NullPointerException e) {
								    e.printStackTrace();
								    System.exit(-1);
								}

						}			
						// 전체 Hash Table을 가져와서 ArrayList에 저장한다
						ap_list.addAll(apTbl.values());
						
						// Hashtable.values() has no defined order, so this sort alone sets the row
						// order.
						Collections.sort(ap_list, comp);
						ap_adapter.notifyDataSetChanged();
						
						break;
					}
						
					default:
						break;
					}
				}
			}
		} 	
		;
    }
     
    @Override
    public void onClick(View v) {
     	Toast.makeText(this.context, "On Click Clicked. Toast to that!!!", Toast.LENGTH_LONG).show();
        // startScan only asks for a scan. The rows change when a WIFI_SCAN_RESULTS message reaches
        // the handler.
        if (v.getId() == R.id.buttonScan) {  // Scan버튼클릭시
			Log.d("mboxdev", "onClick() wifi.startScan()");
			wifi.startScan();
    	} 
    	else if (v.getId() == R.id.wifi_switch) {
    		ToggleButton toggle = (ToggleButton) v;
    		if (toggle.isChecked()) {
    			wifi.setWifiEnabled(true);
     		} else {
     			wifi.setWifiEnabled(false);
    			// Turning Wi-Fi off empties the rows at once instead of waiting for a state
    			// message.
    			ap_adapter.clear();
    			ap_adapter.notifyDataSetChanged();
    		}
    	}
    }  
     
	@Override
	public void onItemClick(AdapterView<?> lv, View v, int pos, long id) {
		
		List<WifiConfiguration> wc_list = wifi.getConfiguredNetworks();
		
		// pos is used directly as an index into ap_list.
		AP ap = ap_list.get(pos);
		
		if (ap != null) {

			if (wc_list != null)
			for(WifiConfiguration w : wc_list) {
				// ap.ssid.equals(w.SSID)인지 여부에 따라
				if ( ap.ssid.equals(w.SSID.replaceAll("(^\"|\"$)", "")) )  {
					// 이미 저장된 Wi-Fi이므로 패스워트 없이 connect - Wi-Fi 연결
					WifiConnection.connect(wifi, ap.ssid, ap.bssid, ap.secretWay, null);
	   				// SharedPrefs저장
	   				SharedPreferences.Editor ed = prefs.edit();
			    	ed.putString("SSID", ap.ssid);
			    	ed.putString("BSSID", ap.bssid);
			    	ed.putString("SSID_SC", ap.secretWay);
			    	ed.putString("SSID_PW", "");
			    	ed.commit();	
	   				return;
				}
			}
			
			// Security is detected by substring in the capabilities text, e.g.
			// "[WPA2-PSK-CCMP][ESS]" contains "WPA" and opens the password dialog.
			if (ap.secretWay.contains("WEP") || ap.secretWay.contains("WPA")) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(ap.ssid);
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.passwd_dialog, null);
				// The EditText is kept in a field because the Login callback reads it later.
				dialog_ed = (EditText) layout.findViewById(R.id.EditText_Pwd1);
				alert.setView(layout);
				

				alert.setPositiveButton("Login", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) { 
		            String passwd = dialog_ed.getText().toString();
		   			// Uses the row as it was tapped, even if the list changed while the dialog
		   			// showed.
		   			WifiConnection.connect(wifi, ap.ssid, ap.bssid, ap.secretWay, passwd);
	   				// SharedPrefs저장
	   				SharedPreferences.Editor ed = prefs.edit();
			    	ed.putString("SSID", ap.ssid);
			    	ed.putString("BSSID", ap.bssid);
			    	ed.putString("SSID_SC", ap.secretWay);
			    	ed.putString("SSID_PW", passwd);
			    	ed.commit();	
		   			}
		        	});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = alert.create();
				dialog.show();

			} else {
	   			// Open networks connect with null security and password, and a null password is
	   			// stored.
	   			WifiConnection.connect(wifi, ap.ssid, ap.bssid, null, null);
	   			// SharedPrefs저장
	   			SharedPreferences.Editor ed = prefs.edit();
		    	ed.putString("SSID", ap.ssid);
		    	ed.putString("BSSID", ap.bssid);
		    	ed.putString("SSID_SC", ap.secretWay);
		    	ed.putString("SSID_PW", null);
		    	ed.commit();	
	   			}
			}
	}
}

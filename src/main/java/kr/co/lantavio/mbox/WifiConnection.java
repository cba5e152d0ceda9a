/*
 * Starts joining a given access point through WifiManager. It returns ALREADY_CONNECTED when the
 * current link already matches. Otherwise it reuses a saved configuration with the same SSID, or
 * builds a new one whose security follows the capabilities string. It then enables that network
 * and disables the others. CONNECTION_TRY means only that the request was accepted, not that a
 * connection has been made.
 */
package kr.co.lantavio.mbox;

import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiConnection {
	public static final int ALREADY_CONNECTED = 0;
	public static final int CONNECTION_TRY = 1;
	public static final int CONNECTION_FAIL = 2;
	
	public static int connect(WifiManager wifi, String ssid, String bssid, String capabilities, String passwd) 
	{
		// -1 marks "no saved match" for the check below: 0 is a valid network id.
		int net_id = -1;
			
		List<WifiConfiguration> wc_list = wifi.getConfiguredNetworks();
		WifiInfo info = wifi.getConnectionInfo();
		SupplicantState s = info.getSupplicantState();
		NetworkInfo.DetailedState dstate = WifiInfo.getDetailedStateOf(s);
		
		// A link that is still getting an IP address also counts as connected.
		if (dstate == NetworkInfo.DetailedState.CONNECTED || dstate == NetworkInfo.DetailedState.OBTAINING_IPADDR)
		{
		 	// When a BSSID is given, it decides the match and the SSID is not checked.
		 	if (bssid != null)
		 	{
		 		if (wifi.getConnectionInfo().getBSSID().equals(bssid)) return ALREADY_CONNECTED;
		 	}
		 	else if (ssid != null && WifiListFragment.currentSsid(wifi.getConnectionInfo()).equals(ssid)) return ALREADY_CONNECTED;
		}
		
		// Null while the Wi-Fi radio is off.
		if (wc_list != null)
		for (WifiConfiguration w : wc_list)
		{
			if (ssid == null) break;
			// Saved SSIDs are stored in quotes, so ssid MyAP is compared as "\"MyAP\"".
			if (w.SSID != null && w.SSID.equals("\"" + ssid + "\""))
			{
				net_id = w.networkId;
				break;
			}
		}
		
		// A new configuration is built only when no saved one matches. A saved match keeps its
		// stored key, and passwd is not used.
		if (net_id == -1)
		{
			WifiConfiguration wc = new WifiConfiguration();
			
			if (ssid != null) wc.SSID = "\"" + ssid + "\"";
			if (bssid != null) wc.BSSID = bssid;
			wc.priority = 40;
			
			if (capabilities == null) capabilities = "";
			
			// WPA is checked before WEP, so a string such as "[WPA2-PSK-CCMP][ESS]" takes this
			// branch.
			if (capabilities.contains("WPA")) {
				wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);//WPA2
				wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);//WPA2
				wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				// The quotes mark the passphrase as ASCII text.
				wc.preSharedKey = "\"" + passwd + "\"";
			}
			else if (capabilities.contains("WEP")) {
				wc.status = WifiConfiguration.Status.DISABLED;
				wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);	

				wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				// Hex keys of valid WEP length are used raw, anything else is quoted as ASCII
				int l = passwd.length();
				// For example, "0123456789" (10 hex digits) is used as is, while "abcde" is
				// quoted.
				if ((l==10 || l==26 || l==58) && passwd.matches("[0-9A-Fa-f]*"))
					wc.wepKeys[0] = passwd;
				else
					wc.wepKeys[0] = "\"" + passwd + "\"";
			}
			else { //no encryption
				wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				wc.allowedAuthAlgorithms.clear();
				wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			}			
			net_id = wifi.addNetwork(wc);
		}
		
		// Passing true disables all other saved networks, so only this one is tried.
		return wifi.enableNetwork(net_id, true) ? CONNECTION_TRY : CONNECTION_FAIL;
  	}
}

/*
 * Tests the Wi-Fi screen and WifiConnection against Robolectric's shadow WifiManager. Helpers seed
 * saved configurations, the connected network and scan results, and broadcasts stand in for the
 * system's scan, connection and radio events. The first test reaches the screen through
 * SetupTest.screen, reusing its navigation. The checks read SharedPreferences PrefName for what
 * the screen chose to join, and the configured networks for what WifiConnection built.
 */
package kr.co.lantavio.mbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
	/**
	 * Taken from the Robolectric application, so shadowOf(wifi) configures the manager the app
	 * itself gets.
	 */
	WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

	static ScanResult result(String ssid, String bssid, String capabilities, int level) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = bssid;
		result.capabilities = capabilities;
		result.level = level;
		return result;
	}

	void saved(String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		// Android keeps a configuration's SSID in double quotes, and configured looks networks up
		// the same way.
		config.SSID = "\"" + ssid + "\"";
		wifi.addNetwork(config);
	}

	void connectedTo(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID("00:00:00:00:00:01");
		// Sets the WifiInfo that getConnectionInfo returns.
		shadowOf(wifi).setConnectionInfo(info);
	}

	@Test
	public void theListOrdersConnectsAndFollowsTheRadio() throws Exception {
		wifi.setWifiEnabled(true);
		saved("Office");
		saved("HomeNet");
		connectedTo("Office");
		List<ScanResult> results = new ArrayList<ScanResult>();
		results.add(result("Zeta", "00:00:00:00:00:05", "[WEP]", -70));
		results.add(result("Cafe", "00:00:00:00:00:04", "[ESS]", -60));
		results.add(result("Office", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -50));
		results.add(result("Alpha", "00:00:00:00:00:03", "[WPA-PSK-TKIP][ESS]", -40));
		results.add(result("HomeNet", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -30));
		shadowOf(wifi).setScanResults(results);

		SetupTest setup = new SetupTest();
		View view = setup.screen(4);
		ListView list = (ListView) view.findViewById(R.id.ap_listview);
		ToggleButton toggle = (ToggleButton) view.findViewById(R.id.wifi_switch);
		assertTrue(toggle.isChecked());
		// Before any scan broadcast only the two saved networks are listed, with the connected
		// Office first.
		assertEquals("Office,HomeNet", AppDriver.titles(list, R.id.ap_name));

		view.findViewById(R.id.buttonScan).performClick();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		AppDriver.idle();
		// The expected orders put the connected network first. The unsaved tail follows names, not
		// signal: later, Aardvark at -80 comes before Alpha at -40.
		assertEquals("Office,HomeNet,Alpha,Cafe,Zeta", AppDriver.titles(list, R.id.ap_name));

		// tap: open, then secured (password asked), then saved
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		// Cafe is open, so a tap stores it at once, with no dialog.
		list.performItemClick(AppDriver.row(list, 3), 3, 0);
		assertEquals("Cafe", prefs.getString("SSID", null));
		list.performItemClick(AppDriver.row(list, 2), 2, 0);
		// Alpha is secured, so the tap opens a password dialog, kept here for use after the rescan
		// below.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// a scan while the password is asked puts another network in Alpha's row
		results.add(result("Aardvark", "00:00:00:00:00:06", "[WPA2-PSK-CCMP][ESS]", -80));
		shadowOf(wifi).setScanResults(results);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		AppDriver.idle();
		// Row 2 now holds HomeNet, yet OK below stores Alpha, so the prompt keeps the network it
		// was opened for rather than its row.
		assertEquals("Office,Cafe,HomeNet,Aardvark,Alpha,Zeta", AppDriver.titles(list, R.id.ap_name));
		((EditText) dialog.findViewById(R.id.EditText_Pwd1)).setText("alpha pw");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertEquals("Alpha", prefs.getString("SSID", null));
		assertEquals("alpha pw", prefs.getString("SSID_PW", null));
		// HomeNet is saved, so a tap joins it without a prompt and stores an empty password.
		list.performItemClick(AppDriver.row(list, 2), 2, 0);
		assertEquals("HomeNet", prefs.getString("SSID", null));
		assertEquals("", prefs.getString("SSID_PW", null));

		// connected to another network: it comes first, and a failed disk scan starts again
		AppDriver.disk("Movies/w.mp4");
		DiskScanner.restartScan();
		DiskScanner.stopScan();
		DiskScanner.joinScan();
		// Stopping a restarted scan and joining it leaves the scanner failed, which is the state
		// the connection broadcast must recover from.
		assertEquals(DiskScanner.SCAN_FAIL, DiskScanner.getState());
		connectedTo("HomeNet");
		Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// The CONNECTED NetworkInfo extra makes the screen show HomeNet, move it first, and start
		// the disk scan again until w.mp4 is indexed in the files table.
		connected.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				1, 0, true, NetworkInfo.State.CONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(connected);
		AppDriver.idle();
		assertEquals("HomeNet", ((TextView) view.findViewById(R.id.textSSID)).getText().toString());
		assertEquals("HomeNet,Cafe,Office,Aardvark,Alpha,Zeta", AppDriver.titles(list, R.id.ap_name));
		AppDriver.waitUntil(() -> DiskScanner.getState() == DiskScanner.SCAN_SUCCESSED);
		assertTrue(DatabaseUtils.queryNumEntries(((WebDiskApp) RuntimeEnvironment.getApplication()).getDatabaseHandle(),
				"files", "file = 'w.mp4'") == 1);

		toggle.performClick();
		assertFalse(wifi.isWifiEnabled());
		// Switching off disables the radio and empties the list. Re-enabling through the manager
		// plus the state broadcast turns the toggle back on, so the toggle follows the radio.
		assertEquals(0, list.getCount());
		wifi.setWifiEnabled(true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		AppDriver.idle();
		assertTrue(toggle.isChecked());
	}

	WifiConfiguration configured(String ssid) {
		// Matches on the quoted SSID; null when no configuration has it.
		for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
			if (config.SSID.equals("\"" + ssid + "\"")) return config;
		}
		return null;
	}

	@Test
	public void wifiConnectionChoosesSecurityAndKeyForm() {
		wifi.setWifiEnabled(true);
		connectedTo("Elsewhere");
		// Trace: a WPA2 capability sets WPA_PSK and quotes the passphrase. A ten-digit hex WEP key
		// stays bare, while 01234567zz is not hex and is quoted. A plain ESS network gets
		// KeyMgmt.NONE.
		assertEquals(WifiConnection.CONNECTION_TRY, WifiConnection.connect(wifi, "W1", null, "[WPA2-PSK-CCMP][ESS]", "pass word"));
		assertTrue(configured("W1").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertEquals("\"pass word\"", configured("W1").preSharedKey);
		WifiConnection.connect(wifi, "W2", null, "[WEP]", "0123456789");
		assertEquals("0123456789", configured("W2").wepKeys[0]);
		WifiConnection.connect(wifi, "W3", null, "[WEP]", "01234567zz");
		assertEquals("\"01234567zz\"", configured("W3").wepKeys[0]);
		WifiConnection.connect(wifi, "W4", null, "[ESS]", null);
		assertTrue(configured("W4").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		// a saved network is reused, not added again
		WifiConnection.connect(wifi, "W1", null, "[WPA2-PSK-CCMP][ESS]", null);
		// Asking again for W1 reuses its configuration, so the four networks W1 to W4 stay four.
		assertEquals(4, wifi.getConfiguredNetworks().size());
	}
}

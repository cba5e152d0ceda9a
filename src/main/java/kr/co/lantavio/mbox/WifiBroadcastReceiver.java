/*
 * Turns Wi-Fi broadcasts into messages for WifiListFragment's static handler and does nothing
 * while that handler is null. A change of network state also passes on its NetworkInfo. When the
 * network becomes connected and DiskScanner has never scanned or its last scan failed, the scan is
 * restarted.
 */
package kr.co.lantavio.mbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.util.Log;

public class WifiBroadcastReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) { 
		if (WifiListFragment.handler != null) {
			// A new Message is made for each broadcast, because a message cannot be sent twice.
			Message msg = new Message();
			// The network state carries its NetworkInfo in obj.
			if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
			{
				msg.what = WifiListFragment.WIFI_STATE_CHANGED;
				WifiListFragment.handler.sendMessage(msg);
			}
			else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
			{
				msg.what = WifiListFragment.WIFI_NETWORK_STATE_CHANGED;
				msg.obj = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				WifiListFragment.handler.sendMessage(msg);
				// Restart scanning once connected if the disk was never scanned or its scan failed
				if (((NetworkInfo)msg.obj).getState().equals(NetworkInfo.State.CONNECTED) && (DiskScanner.getState()==DiskScanner.NEVER_SCANNED || DiskScanner.getState()==DiskScanner.SCAN_FAIL))
					DiskScanner.restartScan();
			}
			else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) 
			{
				// 3 is the value used when the extra is absent.
				int state = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 3);
		        if (state == WifiManager.ERROR_AUTHENTICATING)
		        {
		        	Log.d("test","wifi connect failed!!!!!");
		        }
			}
			else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
			{
				// Only the event is passed on, with no payload.
				msg.what = WifiListFragment.WIFI_SCAN_RESULTS;
				WifiListFragment.handler.sendMessage(msg);
			}
		}
	}
}

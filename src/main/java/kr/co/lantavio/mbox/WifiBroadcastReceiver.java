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
		// Nothing is forwarded while WifiListFragment.handler is null, and no scan restart happens
		// then either.
		if (WifiListFragment.handler != null) {
			Message msg = new Message();
			// What codes: 0 Wi-Fi state, 1 network state with NetworkInfo in obj, 3 scan results.
			if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
			{
				msg.what = 0;
				WifiListFragment.handler.sendMessage(msg);
			}
			else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
			{
				msg.what = 1;
				msg.obj = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				WifiListFragment.handler.sendMessage(msg);
				// Restart scanning once connected if the scanner is in state 0 or 1
				if (((NetworkInfo)msg.obj).getState().equals(NetworkInfo.State.CONNECTED) && (DiskScanner.getState()==0 || DiskScanner.getState()==1))
					DiskScanner.restartScan();
			}
			else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) 
			{
				// 3 is the default when the extra is missing.
				int state = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 3);
		        if (state == WifiManager.ERROR_AUTHENTICATING)
		        {
		        	Log.d("test","wifi connect failed!!!!!");
		        }
			}
			else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
			{
				msg.what = 3;
				WifiListFragment.handler.sendMessage(msg);
			}
		}
	}
}

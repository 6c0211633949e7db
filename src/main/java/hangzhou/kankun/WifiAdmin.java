/*
 * Wraps the application-context WifiManager to read the current connection's IPv4 address as an
 * int, and its SSID. Both fetch fresh connection info on every call.
 */
package hangzhou.kankun;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiAdmin {
	private WifiManager wifiManager;

	public WifiAdmin(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public int getIPAddress() {
		return wifiManager.getConnectionInfo().getIpAddress();
	}

	public String getSSID() {
		return wifiManager.getConnectionInfo().getSSID();
	}
}

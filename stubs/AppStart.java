/*
 * Start command (see README): starts the stand-ins with two plugs and runs the app in its host,
 * Robolectric, from LoadindActivity as a user would: the splash, then the main screen. It prints
 * what the main screen lists after its scan, then stops.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import hangzhou.kankun.LoadindActivity;
import hangzhou.kankun.R;
import hangzhou.kankun.SmartwifiActivity;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		PlugStandIn plugs = new PlugStandIn("127.0.0.255", 27431);
		plugs.add(new PlugStandIn.Plug("AC:CF:23:00:00:01", "nopassword", "open"));
		plugs.add(new PlugStandIn.Plug("AC:CF:23:00:00:02", "nopassword", "close"));
		plugs.start();
		try {
			WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
			shadowOf(wifi).setConnectionInfo(info);

			LoadindActivity splash = Robolectric.buildActivity(LoadindActivity.class).setup().get();
			Intent next = shadowOf(splash).getNextStartedActivity();
			System.out.println("splash -> " + next.getComponent().getShortClassName());
			SmartwifiActivity main = Robolectric.buildActivity(SmartwifiActivity.class, next).setup().get();
			ListView list = (ListView) main.findViewById(R.id.ListView01);
			long end = System.currentTimeMillis() + 5000;
			while (list.getAdapter().getCount() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				android.view.View row = list.getAdapter().getView(i, null, list);
				System.out.println("plug: " + ((TextView) row.findViewById(R.id.ItemTitle)).getText()
						+ "  " + ((TextView) row.findViewById(R.id.ItemState)).getText());
			}
		} finally {
			plugs.stop();
		}
	}
}

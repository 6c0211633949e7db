package hangzhou.kankun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.PlugStandIn;

/** Starts the plug stand-in with one plug and points the app's Wi-Fi at loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlugTestBase {
	static final String MAC = "AC:CF:23:00:00:01";
	static final String WORD = "pw1";
	PlugStandIn plugs;
	PlugStandIn.Plug plug;
	Context app;

	@Before
	public void startPlugs() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The plug is added before start so it can answer from the first request.
		plugs = new PlugStandIn("127.0.0.255", SmartwifiActivity.PLUG_PORT);
		plug = plugs.add(new PlugStandIn.Plug(MAC, WORD, "close"));
		plugs.start();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
		// Static fields outlive a single test, so they are set here so that values left by an
		// earlier test do not leak in.
		SmartwifiActivity.ip = "127.0.0.255";
		GetElectricityService.canConnect = true;
		GetElectricityService.nowElectricity = 50;
		ProtectService.isProtect = false;
		ProtectService.dev_mac = null;
	}

	@After
	public void stopPlugs() {
		plugs.stop();
	}

	/** Saves the plug as the main screen's scan would, seen now. */
	void savePlug(String mac, String type, String word) {
		DBManager db = new DBManager(app);
		db.insert(Integer.toString(SmartwifiActivity.PLUG_PORT), mac, "127.0.0.255", "close", type, word,
				(int) (System.currentTimeMillis() / 1000));
		db.close();
	}

	/** Column of the plug's DB row. */
	String dbField(String mac, int column) {
		DBManager db = new DBManager(app);
		Cursor c = db.select();
		String value = null;
		while (c.moveToNext()) {
			// Column 2 holds the MAC; every row is read, so the last match wins, and the result is
			// null if no row matches.
			if (c.getString(2).equals(mac)) {
				value = c.getString(column);
			}
		}
		c.close();
		db.close();
		return value;
	}

	DeviceActivity openDevice(boolean direct) {
		Intent intent = new Intent(app, DeviceActivity.class);
		intent.putExtra("mac", MAC);
		// The device screen starts from whatever state the plug holds now.
		intent.putExtra("state", plug.state);
		intent.putExtra("direct", direct);
		return Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
	}

	/** Runs the main looper until the condition holds, or fails after ms. */
	static void waitFor(long ms, Callable<Boolean> condition) throws Exception {
		// Checks every 20 ms, idling the main looper before each check, so 5000 ms allows 251
		// checks before the AssertionError.
		for (long waited = 0; waited <= ms; waited += 20) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idles after the click so handlers the click posted have run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The message of the newest CustomDialog2, or null. */
	static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null both when no dialog has been shown and when the newest one has no
		// R.id.message, as with a platform AlertDialog, whose message uses android.R.id.message.
		return d == null || d.findViewById(R.id.message) == null ? null : text(d.getWindow().getDecorView(), R.id.message);
	}
}

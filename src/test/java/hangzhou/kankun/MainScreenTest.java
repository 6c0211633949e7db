/*
 * Covers the splash screen and the scan in SmartwifiActivity. The scan finds the plugs answering
 * on the address from PlugTestBase, saves each as a DBManager row and lists it. A later scan
 * rewrites the state and port in a saved row but keeps a name the user changed, and tapping a row
 * hands the device screen the plug's state and brmode from the latest scan.
 */
package hangzhou.kankun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.PlugStandIn;

/** The splash leads to the main screen, whose scan lists and saves the plugs. */
public class MainScreenTest extends PlugTestBase {

	@Test
	public void splashOpensMainScreen() {
		LoadindActivity splash = Robolectric.buildActivity(LoadindActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(SmartwifiActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void scanListsSavesAndOpensPlugs() throws Exception {
		// A second plug, already open, so the scan must list two rows.
		plugs.add(new PlugStandIn.Plug("AC:CF:23:00:00:02", "pw2", "open"));
		plug.brmode = "open";
		ActivityController<SmartwifiActivity> controller = Robolectric.buildActivity(SmartwifiActivity.class).setup();
		final SmartwifiActivity main = controller.get();
		assertEquals(GetElectricityService.class.getName(),
				shadowOf(main).getNextStartedService().getComponent().getClassName());
		final ListView list = (ListView) main.findViewById(R.id.ListView01);
		waitFor(5000, () -> list.getAdapter().getCount() == 2);
		// The dbField columns read 1 port, 3 address, 4 state, 5 type and 6 word.
		assertEquals("close", dbField(MAC, 4));
		assertEquals("p1%智能插座", dbField(MAC, 5));
		assertEquals("pw2", dbField("AC:CF:23:00:00:02", 6));
		assertEquals("127.0.0.255", dbField(MAC, 3));

		// a second scan shows the plug's new state, with no duplicate row
		plug.state = "open";
		// The row is rewritten with port 1, state close and a new name after the '%'. The rescan
		// must bring the state back to open and the port back to PLUG_PORT, while the title keeps
		// the new name.
		new DBManager(app).update(MAC, "1", MAC, "x", "close", "p3%台灯", "pw1", 0);
		click(main, R.id.device_refresh);
		waitFor(5000, () -> text(list.getAdapter().getView(0, null, list), R.id.ItemState).equals("打开"));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("open", dbField(MAC, 4));
		assertEquals("台灯", text(list.getAdapter().getView(0, null, list), R.id.ItemTitle));
		assertEquals(Integer.toString(SmartwifiActivity.PLUG_PORT), dbField(MAC, 1));

		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(DeviceActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(MAC, open.getStringExtra("mac"));
		assertEquals("open", open.getStringExtra("state"));
		// A tapped row passes direct as false, and dev_br carries brmode open, which the smart
		// panel must show as a checked wifiEnhanceBtn.
		assertFalse(open.getBooleanExtra("direct", true));
		assertEquals("open", open.getStringExtra("dev_br"));
		final DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class, open).setup().get();
		waitFor(8000, () -> device.isGetThreadOk && !device.getCmdLock);
		click(device, R.id.button_smart);
		assertTrue(((CheckBox) device.findViewById(R.id.wifiEnhanceBtn)).isChecked());

		// coming back scans again, so the tap hands on the plug's brmode as it is now
		plug.brmode = "close";
		// Pausing and resuming scans again, and the tap is retried inside waitFor until the
		// started intent carries the new brmode, close.
		controller.pause().resume();
		waitFor(5000, () -> {
			shadowOf(list).performItemClick(0);
			return "close".equals(shadowOf(main).getNextStartedActivity().getStringExtra("dev_br"));
		});
	}

	@Test
	public void scanWithNoPlugLeavesListEmpty() throws Exception {
		plug.silent = true;
		SmartwifiActivity main = Robolectric.buildActivity(SmartwifiActivity.class).setup().get();
		// Nothing marks an empty scan, so the test waits SCAN_MILLIS plus 300 ms and then drains
		// the looper.
		Thread.sleep(SmartwifiActivity.SCAN_MILLIS + 300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ListView) main.findViewById(R.id.ListView01)).getAdapter().getCount());
	}
}

/*
 * Turns charge protection on from the smart panel of the device screen and starts ProtectService
 * by hand with the intent the button sent. Battery states arrive as sticky ACTION_BATTERY_CHANGED
 * broadcasts. The tests expect the plug to close at a full battery and protection to end once
 * charging stops, with the static isProtect and the protect checkbox both showing whether
 * protection is on.
 */
package hangzhou.kankun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Charge protection cuts the plug at a full battery and ends when the phone is unplugged. */
public class ProtectServiceTest extends PlugTestBase {

	DeviceActivity openSmartControl() throws Exception {
		savePlug(MAC, "p1%插座", WORD);
		plug.state = "open";
		final DeviceActivity a = openDevice(false);
		waitFor(8000, () -> a.isGetThreadOk && !a.getCmdLock);
		click(a, R.id.button_smart);
		return a;
	}

	Intent protectOn(DeviceActivity a) {
		click(a, R.id.button_protect);
		Intent started = shadowOf(a).getNextStartedService();
		assertEquals(ProtectService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run a started service on its own, so the test builds it and starts
		// it with the same intent.
		Robolectric.buildService(ProtectService.class, started).create().startCommand(0, 1);
		return started;
	}

	void battery(int level, int status) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", level).putExtra("scale", 100).putExtra("status", status));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void fullBatteryClosesThePlug() throws Exception {
		DeviceActivity a = openSmartControl();
		click(a, R.id.button_protect);
		assertTrue(ProtectService.isProtect);
		// Clicking the same checkbox again turns protection off and stops the service.
		click(a, R.id.button_protect);
		assertFalse(ProtectService.isProtect);
		assertEquals(ProtectService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());

		Intent started = protectOn(a);
		assertEquals(MAC, started.getStringExtra("mac"));
		assertTrue(((CheckBox) a.findViewById(R.id.button_protect)).isChecked());
		// Cleared so that only messages sent after the full battery are checked.
		plug.received.clear();
		// 99 percent while charging counts as full here: the checkbox clears, protection ends and
		// the plug receives wan:close.
		battery(99, BatteryManager.BATTERY_STATUS_CHARGING);
		assertFalse(((CheckBox) a.findViewById(R.id.button_protect)).isChecked());
		waitFor(8000, () -> !ProtectService.isProtect);
		assertEquals("close", plug.state);
		assertTrue(plug.received.contains("wan:close"));
		// the cloud closed it: nothing more goes over the LAN
		assertFalse(plug.received.toString().contains("lan:"));
	}

	@Test
	public void unplugEndsProtectionOnceWithAMessage() throws Exception {
		DeviceActivity a = openSmartControl();
		protectOn(a);
		battery(60, BatteryManager.BATTERY_STATUS_CHARGING);
		// A charging level of 60 keeps protection on, and the success message appears both as a
		// dialog and in the img extra of a started activity.
		waitFor(2000, () -> "设置成功".equals(dialogMessage()));
		assertTrue(ProtectService.isProtect);
		assertEquals("设置成功", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("img"));
		// Reset so that dialogMessage sees only dialogs shown from here on.
		ShadowDialog.reset();

		battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING);
		waitFor(2000, () -> "充电已结束，充电保护已关闭".equals(dialogMessage()));
		assertFalse(ProtectService.isProtect);
		assertFalse(((CheckBox) a.findViewById(R.id.button_protect)).isChecked());
		// Ending protection this way leaves the plug open.
		assertEquals("open", plug.state);
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ShowDialogActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("充电已结束，充电保护已关闭", shown.getStringExtra("img"));

		ShadowDialog.reset();
		battery(55, BatteryManager.BATTERY_STATUS_DISCHARGING);
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// A second unplugged reading shows nothing, so the end message appears only once.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}

/*
 * Robolectric tests of DeviceActivity that run against the plug object and helpers from
 * PlugTestBase. Each test stores a row with savePlug, opens the screen, and acts by clicks. It
 * then checks views, database columns read through dbField, toasts, dialogs, and the messages the
 * plug recorded in received. A wan: or lan: prefix on each message shows which route the screen
 * used. Because the activity works on background threads, every step ends in waitFor on a flag or
 * an enabled button before anything is asserted.
 */
package hangzhou.kankun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The plug screen and its switch, refresh, sound, menu, device info and smart control. */
public class DeviceActivityTest extends PlugTestBase {
	static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");

	/**
	 * Returns the resource id the background was created from, so tests compare it with R.drawable
	 * ids instead of drawable objects.
	 */
	static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/**
	 * openDevice returns before the initial fetch finishes. Waiting for isGetThreadOk with
	 * getCmdLock released keeps later clicks from overlapping that fetch.
	 */
	DeviceActivity openLoaded(boolean direct) throws Exception {
		final DeviceActivity a = openDevice(direct);
		waitFor(8000, () -> a.isGetThreadOk && !a.getCmdLock);
		return a;
	}

	/**
	 * The plug holds a timer alarm and a delay alarm with id 1023 set ten minutes ahead, and its
	 * clock runs 330000 ms ahead. That is 5.5 minutes, which reaches the timer screen as minute
	 * "5". The delay text accepts 9 or 10 minutes because time passes between setup and the check.
	 */
	@Test
	public void plugScreenShowsTimersDelayVersionsAndClockSkew() throws Exception {
		savePlug(MAC, "p3%台灯", WORD);
		plug.alarms.add("alarm#12#y#2026-01-01-07:30:00#y#2026-01-01-22:00:00#n#1,2,3,4,5,6,7");
		plug.alarms.add("alarm#1023#y#10#n#" + FMT.format(new Date(System.currentTimeMillis() + 600000)) + "#y#0");
		plug.clockOffsetMillis = 330000;
		final DeviceActivity a = openLoaded(false);
		assertEquals("台灯", text(a.getWindow().getDecorView(), R.id.device_title));
		waitFor(2000, () -> text(a.getWindow().getDecorView(), R.id.timer_info).contains("07:30"));
		assertTrue(text(a.getWindow().getDecorView(), R.id.timer_info).startsWith("定时任务："));
		assertTrue(text(a.getWindow().getDecorView(), R.id.timer_info).endsWith("打开"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.delay_info).getVisibility());
		assertTrue(text(a.getWindow().getDecorView(), R.id.delay_info).matches("延时任务：(9|10)分钟后 关闭"));
		// The initial fetch asks for the total, then for each alarm by number, so two alarms give
		// exactly three requests in this order.
		assertEquals(Arrays.asList("wan:check#total", "wan:check#1", "wan:check#2"), plug.received);

		click(a, R.id.button_timer);
		Bundle extras = shadowOf(a).getNextStartedActivity().getExtras();
		assertEquals("timer", extras.getString("type"));
		assertEquals(2, extras.getInt("num"));
		// The first alarm reaches the timer screen under key "0" with "#1" appended; num carries
		// the alarm count.
		assertEquals(plug.alarms.get(0) + "#1", extras.getString("0"));
		assertFalse(extras.getBoolean("check"));
		assertFalse(extras.getBoolean("fast"));
		assertEquals("5", extras.getString("minute"));
	}

	/** Saves the plug, then switches it as switchSaved does. */
	DeviceActivity switchOnce(String type, boolean direct) throws Exception {
		savePlug(MAC, type, WORD);
		return switchSaved(direct);
	}

	/** Taps the switch of a freshly loaded plug screen and waits for the exchange to end. */
	DeviceActivity switchSaved(boolean direct) throws Exception {
		final DeviceActivity a = openLoaded(direct);
		// Cleared after loading, so only the switch exchange is asserted.
		plug.received.clear();
		click(a, R.id.device_op);
		// The switch stays disabled while its command is in flight, so re-enabling marks the end
		// of the exchange, whether by success or by timeout.
		waitFor(5000, () -> a.findViewById(R.id.device_op).isEnabled());
		return a;
	}

	@Test
	public void switchGoesThroughTheCloudWithClickSound() throws Exception {
		DeviceActivity a = switchOnce("p1%插座", false);
		assertEquals("open", plug.state);
		// A cloud switch is exactly two messages: the command, then a confirm that carries fields
		// after '#'.
		assertEquals(2, plug.received.size());
		assertEquals("wan:open", plug.received.get(0));
		assertTrue(plug.received.get(1).startsWith("wan:confirm#"));
		assertEquals(R.drawable.key_on, background(a.findViewById(R.id.device_op)));
		assertEquals("open", dbField(MAC, 4));
		// The sound check reads the private SoundPool field sp by reflection.
		assertTrue(shadowOf((android.media.SoundPool) org.robolectric.util.ReflectionHelpers.getField(a, "sp")).wasResourcePlayed(R.raw.switch_sound));
	}

	@Test
	public void directPlugSwitchesOverTheLan() throws Exception {
		// A type with a '_' suffix opened with direct true sends the same pair over the LAN.
		switchOnce("p1%插座_x", true);
		assertEquals("open", plug.state);
		assertEquals("lan:open", plug.received.get(0));
		assertTrue(plug.received.get(1).startsWith("lan:confirm#"));
	}

	/**
	 * After the plug's password changes, the command gets no answer. Only wan:open arrives, the
	 * state stays close, and a timeout toast appears.
	 */
	@Test
	public void wrongPasswordKeepsTheRowUntilARescanHealsIt() throws Exception {
		savePlug(MAC, "p1%插座", WORD);
		final DeviceActivity a = openLoaded(false);
		plug.password = "changed";
		plug.received.clear();
		click(a, R.id.device_op);
		waitFor(5000, () -> a.findViewById(R.id.device_op).isEnabled());
		assertEquals("close", plug.state);
		assertEquals(Arrays.asList("wan:open"), plug.received);
		assertEquals(R.drawable.key_off, background(a.findViewById(R.id.device_op)));
		assertEquals("网络超时，请检查网络", ShadowToast.getTextOfLatestToast());
		// The row survives the failure with state "retry", while its port, its ".255" address and
		// its type are unchanged.
		assertEquals(Arrays.asList(Integer.toString(SmartwifiActivity.PLUG_PORT), "127.0.0.255", "retry", "p1%插座"),
				Arrays.asList(dbField(MAC, 1), dbField(MAC, 3), dbField(MAC, 4), dbField(MAC, 5)));

		// the plug screen's fetch meets the wrong password too, and keeps the type
		plug.received.clear();
		// isGetThreadOk is not awaited because this fetch fails. The recorded total query and the
		// released lock mark its end instead.
		final DeviceActivity b = openDevice(false);
		waitFor(8000, () -> plug.received.contains("wan:check#total") && !b.getCmdLock);
		assertEquals("p1%插座", dbField(MAC, 5));
		// Column 7 is expected not to read "0" after the failed fetch.
		assertFalse("0".equals(dbField(MAC, 7)));

		// a rescan stores the plug's own password, and the switch works again over the LAN
		final SmartwifiActivity main = Robolectric.buildActivity(SmartwifiActivity.class).setup().get();
		waitFor(5000, () -> "changed".equals(dbField(MAC, 6)));
		// Runs the list reload that the scan thread posted to the main looper.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.ListView01);
		// On update, save keeps the stored type, so the row still shows its name part.
		assertEquals("插座", text(list.getAdapter().getView(0, null, list), R.id.ItemTitle));
		// With canConnect cleared, the next switch is expected over the LAN, and it now succeeds
		// with the stored password.
		GetElectricityService.canConnect = false;
		switchSaved(false);
		assertEquals("open", plug.state);
		assertEquals("lan:open", plug.received.get(0));
	}

	@Test
	public void silentPlugEndsInTimeoutWithOldState() throws Exception {
		savePlug(MAC, "p1%插座", WORD);
		plug.state = "open";
		final DeviceActivity a = openLoaded(false);
		click(a, R.id.music_btn);
		// silent makes the plug ignore the command, so only the activity's own timeout ends the
		// exchange.
		plug.silent = true;
		click(a, R.id.device_op);
		// The button keeps key_on right after the tap and again after the timeout, because the
		// view changes only when a reply arrives.
		assertEquals(R.drawable.key_on, background(a.findViewById(R.id.device_op)));
		// Up to 20 s is allowed for the activity's own timeout to expire.
		waitFor(20000, () -> a.findViewById(R.id.device_op).isEnabled());
		assertEquals(R.drawable.key_on, background(a.findViewById(R.id.device_op)));
		assertEquals(R.drawable.device_on, background(a.findViewById(R.id.device_bg)));
		assertEquals("网络超时，请检查网络", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opened straight from an intent without the direct flag. Destroying it must drop the
	 * protectmsg receiver and close both cmdSocket and getSocket.
	 */
	@Test
	public void plugScreenKeepsItsWindowTypeAndReleasesAtDestroy() throws Exception {
		savePlug(MAC, "p1%插座", WORD);
		Intent intent = new Intent(app, DeviceActivity.class).putExtra("mac", MAC).putExtra("state", "close");
		ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class, intent).setup();
		final DeviceActivity a = controller.get();
		waitFor(8000, () -> a.isGetThreadOk && !a.getCmdLock);
		assertEquals(WindowManager.LayoutParams.TYPE_BASE_APPLICATION, a.getWindow().getAttributes().type);
		controller.destroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("android.intent.action.protectmsg")));
		assertTrue(a.cmdSocket.isClosed());
		assertTrue(a.getSocket.isClosed());
	}

	/**
	 * state_refresh sends a plain wan:check. The test waits for the new state with opCmdLock
	 * released, then for the fetch flags, and only then checks the first message.
	 */
	@Test
	public void refreshReadsTheState() throws Exception {
		savePlug(MAC, "p1%插座", WORD);
		final DeviceActivity a = openLoaded(false);
		plug.state = "open";
		plug.received.clear();
		click(a, R.id.state_refresh);
		waitFor(5000, () -> "open".equals(a.dev_state_globle) && !a.opCmdLock);
		waitFor(5000, () -> a.isGetThreadOk && !a.getCmdLock);
		assertEquals("wan:check", plug.received.get(0));
		assertEquals(R.drawable.key_on, background(a.findViewById(R.id.device_op)));
		assertEquals("open", dbField(MAC, 4));
	}

	@Test
	public void soundButtonTogglesTheClickSound() throws Exception {
		savePlug(MAC, "p1%插座", WORD);
		DeviceActivity a = openLoaded(false);
		click(a, R.id.music_btn);
		// Each assert reads hasMusic with the opposite default, so a missing key fails instead of
		// passing.
		assertFalse(a.getSharedPreferences("user_info", 0).getBoolean("hasMusic", true));
		assertEquals(R.drawable.music_off, background(a.findViewById(R.id.music_btn)));
		click(a, R.id.music_btn);
		assertTrue(a.getSharedPreferences("user_info", 0).getBoolean("hasMusic", false));
		assertEquals(R.drawable.music_on, background(a.findViewById(R.id.music_btn)));
	}

	@Test
	public void menuOpensAndClosesTheRoundButtons() throws Exception {
		savePlug(MAC, "p1%插座", WORD);
		DeviceActivity a = openLoaded(false);
		View timer = a.findViewById(R.id.button_timer);
		a.findViewById(R.id.button_menu).performClick();
		assertTrue(a.isClick);
		assertNotNull(timer.getAnimation());
		assertNotNull(a.findViewById(R.id.button_device).getAnimation());
		// After one second of idle time the animation has ended, and the timer button sits size80
		// left of DeviceActivity.width. Closing the menu moves it back to width.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
		int size80 = (int) a.getResources().getDimension(R.dimen.dimen_size_80);
		assertEquals(DeviceActivity.width - size80, ((RelativeLayout.LayoutParams) timer.getLayoutParams()).leftMargin);
		click(a, R.id.button_menu);
		assertFalse(a.isClick);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(DeviceActivity.width, ((RelativeLayout.LayoutParams) timer.getLayoutParams()).leftMargin);
	}

	@Test
	public void deviceInfoShowsVersionsAndSavesNameAndIcon() throws Exception {
		savePlug(MAC, "p1%插座", WORD);
		DeviceActivity a = openLoaded(false);
		click(a, R.id.button_device);
		assertEquals("硬件版本：2.1", text(a.getWindow().getDecorView(), R.id.hardv));
		assertEquals("软件版本：1.0.3", text(a.getWindow().getDecorView(), R.id.softv));
		assertEquals("插座", text(a.getWindow().getDecorView(), R.id.new_title));
		// A "p1" type shows the first icon button in its pressed form.
		assertEquals(R.drawable.device3_pressed, background(a.findViewById(R.id.dev1_btn)));
		((EditText) a.findViewById(R.id.new_title)).setText("厨房");
		click(a, R.id.dev2_btn);
		assertEquals(R.drawable.device3, background(a.findViewById(R.id.dev1_btn)));
		click(a, R.id.new_ok);
		// The saved type is 'p', the icon digit, '%' and the name, which is the form
		// SmartwifiActivity.loadList splits into icon and title.
		assertEquals("p2%厨房", dbField(MAC, 5));
		assertEquals("厨房", text(a.getWindow().getDecorView(), R.id.device_title));
	}

	@Test
	public void smartControlShowsBatteryAndSetsWifiEnhance() throws Exception {
		savePlug(MAC, "p1%插座", WORD);
		final DeviceActivity a = openLoaded(false);
		// The smart panel shows the plug's battery as 50% with the matching picture, and the Wi-Fi
		// enhance switch is visible.
		click(a, R.id.button_smart);
		assertEquals("当前电量：50%", text(a.getWindow().getDecorView(), R.id.showNowElectricity));
		assertEquals(R.drawable.e_50, shadowOf(((ImageView) a.findViewById(R.id.electricityPic)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, a.findViewById(R.id.wifiEnhanceLayout).getVisibility());
		// Checking the box sets brmode to open on the plug. The value is stored as dev_br in
		// user_info by the time the success dialog shows.
		click(a, R.id.wifiEnhanceBtn);
		assertTrue(((CheckBox) a.findViewById(R.id.wifiEnhanceBtn)).isChecked());
		waitFor(5000, () -> "设置成功".equals(dialogMessage()));
		assertEquals("open", plug.brmode);
		assertEquals("open", a.getSharedPreferences("user_info", 0).getString("dev_br", null));

		// a plug that does not answer: no success is shown
		ShadowDialog.reset();
		plug.silent = true;
		click(a, R.id.wifiEnhanceBtn);
		waitFor(12000, () -> "网络超时，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, dialogMessage());
		plug.silent = false;

		// The help button opens ControlHelpActivity, and that screen's back button finishes it.
		click(a, R.id.protect_help_btn);
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(ControlHelpActivity.class.getName(), help.getComponent().getClassName());
		ControlHelpActivity helpPage = org.robolectric.Robolectric.buildActivity(ControlHelpActivity.class, help).setup().get();
		click(helpPage, R.id.control_back);
		assertTrue(helpPage.isFinishing());
	}

	/**
	 * Day of the week daysAhead days from today, in Calendar numbering: 1 is Sunday and 7 is
	 * Saturday.
	 */
	static int weekday(int daysAhead) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, daysAhead);
		return c.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Sets timerList and listNum directly, then calls minTimer. It returns the action of the
	 * nearest enabled timer and sets timeMin and timeDate, skipping disabled entries and the delay
	 * alarm 1023.
	 */
	@Test
	public void nearestTimerWinsAndDisabledOrDelayAreSkipped() throws Exception {
		savePlug(MAC, "p1%插座", WORD);
		DeviceActivity a = openLoaded(false);
		String tomorrow = DeviceTaskActivityTest.day(1, "08:00:00");
		String inThree = "alarm#2#y#" + tomorrow.substring(0, 11) + "10:00:00#y#" + tomorrow.substring(0, 11) + "09:00:00#y#" + weekday(3) + "#2";
		// A one-shot entry tomorrow at 08:00 beats a weekly entry three days ahead, so the result
		// is "open".
		a.timerList[0] = "alarm#1#y#" + tomorrow + "#y#" + tomorrow + "#n#0#1";
		a.timerList[1] = inThree;
		a.listNum = 2;
		assertEquals("open", a.minTimer());
		assertEquals("08:00", a.timeMin);
		assertEquals(a.changeDate(weekday(1)), a.timeDate);

		// With only the weekly entry counted, its close at 09:00 comes before its open at 10:00,
		// so "close" wins.
		a.timerList[0] = inThree;
		a.listNum = 1;
		assertEquals("close", a.minTimer());
		assertEquals("09:00", a.timeMin);
		assertEquals(a.changeDate(weekday(3)), a.timeDate);

		// The day field weekday(2) decides this entry's date. Two days ahead is earlier than the
		// three-day entry, so its open wins.
		a.timerList[1] = "alarm#3#y#" + tomorrow + "#y#" + tomorrow + "#n#" + weekday(2) + "#3";
		a.listNum = 2;
		assertEquals("open", a.minTimer());
		assertEquals(a.changeDate(weekday(2)), a.timeDate);

		// A disabled entry (third field "n") and the delay alarm 1023 are both skipped, which
		// leaves "none".
		a.timerList[0] = "alarm#4#n#" + tomorrow + "#y#" + tomorrow + "#y#0#1";
		a.timerList[1] = "alarm#1023#y#5#n#" + tomorrow + "#y#0#2";
		assertEquals("none", a.minTimer());

		// minDay counts days from the given weekday to the nearest listed one, counting today as 0
		// and wrapping after 7. From 3 to 5 is 2, and from 6 to 1 is also 2.
		assertEquals(2, a.minDay(3, "1,5"));
		assertEquals(2, a.minDay(6, "1,5"));
		assertEquals(0, a.minDay(5, "1,5"));
		assertEquals(1, a.nextDay(5, "1,5"));
		assertEquals(5, a.nextDay(1, "1,5"));
		assertEquals(8, a.nextDay(3, "1,5"));
	}
}

/*
 * Drives the timer and delay screen two ways: openTasks goes from a saved plug through the device
 * screen, so DeviceTaskActivity gets the intent that screen really started, and tasksIntent builds
 * that intent by hand to seed timers and the clock check. Timers are '#'-separated alarm strings.
 * Field 1 is the id, 3 the on time, 5 the off time and 7 the repeat days, and the times are
 * written as yyyy-MM-dd-HH:mm:ss, the form day produces. Saves go to the plug object from
 * PlugTestBase, so each test reads plug.alarms and plug.received to see what the screen sent,
 * using waitFor to idle the looper until replies land.
 */
package hangzhou.kankun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The timer list, the time picker wheels and the delay task, and the rules they rest on. */
public class DeviceTaskActivityTest extends PlugTestBase {
	static final SimpleDateFormat FMT = DeviceActivityTest.FMT;

	/**
	 * The test waits until isGetThreadOk is set and getCmdLock is free before the click, so the
	 * button acts on a device screen whose first fetch has finished.
	 */
	DeviceTaskActivity openTasks(int button) throws Exception {
		savePlug(MAC, "p1%插座", WORD);
		final DeviceActivity device = openDevice(false);
		waitFor(8000, () -> device.isGetThreadOk && !device.getCmdLock);
		click(device, button);
		Intent intent = shadowOf(device).getNextStartedActivity();
		return Robolectric.buildActivity(DeviceTaskActivity.class, intent).setup().get();
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.ListView04);
	}

	/**
	 * Idles the main looper after the click so work the button posts has run before the test reads
	 * the result.
	 */
	static void clickDialogButton(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Formats today shifted by offsetDays, then a dash and the given time, so day(1, "07:30:00")
	 * gives tomorrow's yyyy-MM-dd-07:30:00, the form the alarm strings carry.
	 */
	static String day(int offsetDays, String time) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offsetDays);
		return new SimpleDateFormat("yyyy-MM-dd-").format(c.getTime()) + time;
	}

	@Test
	public void timersAreAddedEditedAndDeleted() throws Exception {
		// Seeds one alarm for tomorrow with id 12 and days 0, which the row must show as never
		// repeating.
		plug.alarms.add("alarm#12#y#" + day(1, "07:30:00") + "#y#" + day(1, "22:00:00") + "#y#0");
		final DeviceTaskActivity a = openTasks(R.id.button_timer);
		assertEquals(1, list(a).getAdapter().getCount());
		View row = list(a).getAdapter().getView(0, null, list(a));
		assertEquals("07:30", text(row, R.id.open_time));
		assertEquals("22:00", text(row, R.id.close_time));
		assertEquals("重复  从不", text(row, R.id.repeat_date));

		click(a, R.id.timer_new);
		assertEquals("新建任务", text(a.getWindow().getDecorView(), R.id.timerset_title));
		// Saving a new timer with the form's defaults must add a second row and a second alarm on
		// the plug.
		click(a, R.id.timerset_ok);
		waitFor(8000, () -> list(a) != null && list(a).getAdapter().getCount() == 2);
		assertEquals(2, plug.alarms.size());

		shadowOf(list(a)).performItemClick(0);
		assertEquals("修改任务", text(a.getWindow().getDecorView(), R.id.timerset_title));
		assertEquals("07:30", text(a.getWindow().getDecorView(), R.id.open_time).replace(" ", ""));
		click(a, R.id.timerset_ok);
		// After the edit is saved, the count stays at two, but the test expects the first alarm no
		// longer to begin with id 12.
		waitFor(8000, () -> list(a) != null && !plug.alarms.get(0).startsWith("alarm#12#"));
		assertEquals(2, plug.alarms.size());

		list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, 0, 0);
		assertEquals("确定删除该定时任务吗？", dialogMessage());
		clickDialogButton(R.id.positiveButton);
		waitFor(8000, () -> list(a).getAdapter().getCount() == 1);
		assertEquals(1, plug.alarms.size());
		// The delete must be followed by a message ending in #unset as the second-to-last thing
		// the plug received.
		assertTrue(plug.received.get(plug.received.size() - 2).endsWith("#unset"));
	}

	@Test
	public void wheelPicksTheOnTimeThatIsSent() throws Exception {
		final DeviceTaskActivity a = openTasks(R.id.button_timer);
		click(a, R.id.timer_new);
		click(a, R.id.open_time);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertEquals("选择时间", text(picker.getWindow().getDecorView(), R.id.title));
		WheelView hour = (WheelView) picker.findViewById(R.id.hour);
		int before = hour.getCurrentItem();
		// The drag moves down by two steps of TEXT_SIZE * 2 pixels plus one pixel, and the test
		// expects the hour wheel to end two items back, wrapping at 24: with before at 1, the
		// chosen hour is (1 + 22) % 24 = 23.
		int step = hour.TEXT_SIZE * 2;
		long t = SystemClock.uptimeMillis();
		hour.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		hour.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, 10, 10 + step, 0));
		hour.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, 10, 10 + 2 * step + 1, 0));
		hour.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 10, 10 + 2 * step + 1, 0));
		int chosen = (before + 22) % 24;
		assertEquals(chosen, hour.getCurrentItem());
		int minute = ((WheelView) picker.findViewById(R.id.min)).getCurrentItem();
		clickDialogButton(R.id.positiveButton);
		String hhmm = String.format("%02d:%02d", chosen, minute);
		assertEquals(hhmm, text(a.getWindow().getDecorView(), R.id.open_time).replace(" ", ""));

		click(a, R.id.timerset_ok);
		waitFor(8000, () -> plug.alarms.size() == 1);
		// Field 3 is the on time as yyyy-MM-dd-HH:mm:ss, so characters 11 to 15 hold HH:mm; hour
		// 23 with minute 5 must read 23:05.
		assertEquals(hhmm, plug.alarms.get(0).split("#")[3].substring(11, 16));
	}

	@Test
	public void delayTaskIsSavedOnThePlug() throws Exception {
		final DeviceTaskActivity a = openTasks(R.id.button_delay);
		((RadioButton) a.findViewById(R.id.delay_30)).setChecked(true);
		((CheckBox) a.findViewById(R.id.delay_en)).setChecked(true);
		// A silent plug makes the first save fail with a toast, and the test waits up to ten
		// seconds for it before letting the plug answer again.
		plug.silent = true;
		click(a, R.id.delay_ok);
		waitFor(10000, () -> "网络超时，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		plug.silent = false;
		// the second try after a failed one
		click(a, R.id.delay_ok);
		// After the retry the activity must finish with RESULT_OK and listNum 1, having saved an
		// alarm with id 1023, y in fields 2 and 4, and 10 in field 5.
		waitFor(8000, () -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(1, a.listNum);
		String[] alarm = plug.alarms.get(0).split("#");
		assertEquals("1023", alarm[1]);
		assertEquals("y", alarm[2]);
		assertEquals("y", alarm[4]);
		assertEquals("10", alarm[5]);
		// The on time, parsed with FMT, must fall more than 8 and at most 10 minutes after now.
		long in = FMT.parse(alarm[3]).getTime() - System.currentTimeMillis();
		assertTrue(in > 8 * 60000 && in <= 10 * 60000);
	}

	/**
	 * Starts DeviceTaskActivity without the device screen: the timers go under the keys "0", "1"
	 * and so on, with num as their count. With check false, a save reports a clock gap of minute,
	 * as skewedPlugClockIsReportedWhenATaskIsSaved shows.
	 */
	Intent tasksIntent(boolean check, String... timers) {
		savePlug(MAC, "p1%插座", WORD);
		Intent intent = new Intent(app, DeviceTaskActivity.class);
		intent.putExtra("type", "timer");
		intent.putExtra("mac", MAC);
		intent.putExtra("port", Integer.toString(SmartwifiActivity.PLUG_PORT));
		intent.putExtra("state", "close");
		intent.putExtra("num", timers.length);
		for (int i = 0; i < timers.length; i++) {
			intent.putExtra(Integer.toString(i), timers[i]);
		}
		intent.putExtra("check", check);
		intent.putExtra("fast", false);
		intent.putExtra("minute", "5");
		return intent;
	}

	@Test
	public void listShowsCompletedStoppedAndSkipsTheDelay() throws Exception {
		// These strings carry a ninth field, the index, and this one-off timer dated yesterday
		// must show as completed.
		String past = "alarm#1#y#" + day(-1, "08:00:00") + "#y#" + day(-1, "09:00:00") + "#n#0#1";
		String future = "alarm#2#y#" + day(1, "08:00:00") + "#y#" + day(1, "09:00:00") + "#n#0#2";
		String stopped = "alarm#3#n#" + day(1, "08:00:00") + "#n#" + day(1, "09:00:00") + "#y#2,3,4,5,6,7,1#3";
		// Id 1023 marks the delay task, which the list leaves out, so four timers give three rows.
		String delay = "alarm#1023#y#5#n#" + day(1, "09:00:00") + "#y#0#4";
		DeviceTaskActivity a = Robolectric.buildActivity(DeviceTaskActivity.class,
				tasksIntent(true, past, future, stopped, delay)).setup().get();
		ListView l = list(a);
		assertEquals(3, l.getAdapter().getCount());
		assertEquals("已完成", text(l.getAdapter().getView(0, null, l), R.id.state));
		assertEquals("已开启", text(l.getAdapter().getView(1, null, l), R.id.state));
		assertEquals("已停止", text(l.getAdapter().getView(2, null, l), R.id.state));
		assertEquals("-- : --", text(l.getAdapter().getView(2, null, l), R.id.open_time));
		assertEquals("每天", text(l.getAdapter().getView(2, null, l), R.id.repeat_date));
		// Repeat code 1 maps to day 7 and code n to day n - 1 otherwise, so 2,3,1 lists days 1, 2
		// and 7.
		assertEquals("周1、2、7", a.dateChange("2,3,1"));

		// the tap on the third row edits the third timer: its repeat days come back as set
		shadowOf(l).performItemClick(2);
		assertEquals(R.drawable.day1_pressed, DeviceActivityTest.background(a.findViewById(R.id.day1)));
		assertEquals(R.drawable.day7_pressed, DeviceActivityTest.background(a.findViewById(R.id.day7)));
	}

	@Test
	public void repeatDaysAreEncodedOneToSeven() throws Exception {
		final DeviceTaskActivity a = Robolectric.buildActivity(DeviceTaskActivity.class, tasksIntent(true)).setup().get();
		click(a, R.id.timer_new);
		click(a, R.id.day2);
		click(a, R.id.day7);
		click(a, R.id.day5);
		click(a, R.id.day5);
		String[] cmd = a.genCmd().split("#");
		// Button dayN encodes as N + 1, except day7 which encodes as 1, and codes are listed
		// ascending. Here day2 gives 3, day7 gives 1, and day5 pressed twice drops out, leaving
		// 1,3.
		assertEquals("1,3", cmd[7]);
		assertEquals("n", cmd[2]);
		int id = Integer.parseInt(cmd[1]);
		// New timer ids stay in 0 to 1022, below the 1023 the delay task uses.
		assertTrue(id >= 0 && id < 1023);

		// a one-off timer whose on time has passed today still goes off later today
		Calendar now = Calendar.getInstance();
		// 1439 is 23 * 60 + 59, so only the minutes 00:00 and 23:59 match. At those two minutes
		// the on and off times below would not fall on the sides the asserts expect.
		if ((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) % 1439 == 0) {
			Thread.sleep(120000); // 00:00 must lie behind and 23:59 ahead
		}
		Arrays.fill(a.repeatDay, false);
		a.onHour = 0;
		a.onMinute = 0;
		a.offHour = 23;
		a.offMinute = 59;
		cmd = a.genCmd().split("#");
		// With no repeat day, the on time 00:00 has passed and moves to tomorrow, while the off
		// time 23:59 is still ahead and stays today; substring(0, 16) keeps yyyy-MM-dd-HH:mm.
		assertEquals(day(1, "00:00"), cmd[3].substring(0, 16));
		assertEquals(day(0, "23:59"), cmd[5].substring(0, 16));
	}

	@Test
	public void atMostNineTimers() throws Exception {
		String[] nine = new String[9];
		for (int i = 0; i < 9; i++) {
			nine[i] = "alarm#" + (i + 1) + "#y#" + day(1, "08:00:00") + "#y#" + day(1, "09:00:00") + "#y#0#" + (i + 1);
		}
		DeviceTaskActivity a = Robolectric.buildActivity(DeviceTaskActivity.class, tasksIntent(true, nine)).setup().get();
		click(a, R.id.timer_new);
		// With nine timers seeded, the new-timer button shows a limit message and the list stays
		// at nine rows.
		assertEquals("最多只能添加9个定时任务", dialogMessage());
		assertEquals(9, list(a).getAdapter().getCount());
	}

	@Test
	public void skewedPlugClockIsReportedWhenATaskIsSaved() throws Exception {
		final DeviceTaskActivity a = Robolectric.buildActivity(DeviceTaskActivity.class, tasksIntent(false)).setup().get();
		click(a, R.id.timer_new);
		click(a, R.id.timerset_ok);
		// check is false here, so the save brings up a dialog naming the gap of 5 from the minute
		// extra, yet the alarm is still stored; dismissing the dialog returns to a shown list.
		waitFor(8000, () -> "设备时间与手机相差5分钟，请校准时间".equals(dialogMessage()));
		assertEquals(1, plug.alarms.size());
		clickDialogButton(R.id.positiveButton);
		assertTrue(list(a).isShown());
	}
}

/*
 * Checks small pieces on their own, each against a bare or purpose-built activity: the message
 * screen and the AlertUtil dialogs, the SelectPicPopupWindow menu, the row image of TimerAdapt,
 * and the DBManager rule of one row per MAC. No plug runs here, so only the image load needs
 * polling, which it does through PlugTestBase.waitFor.
 */
package hangzhou.kankun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import adapt.TimerAdapt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The message activity, alerts, the task popup, row images, and the DB rules. */
@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {

	@Test
	public void messageActivityShowsTheTextAndOkCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowDialogActivity.class);
		// The img extra is the text the screen must show.
		intent.putExtra("img", "充电已结束");
		ShowDialogActivity a = Robolectric.buildActivity(ShowDialogActivity.class, intent).setup().get();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("提示", PlugTestBase.text(d.getWindow().getDecorView(), R.id.title));
		assertEquals("充电已结束", PlugTestBase.dialogMessage());
		// Only OK is offered, and pressing it must both close the dialog and finish the activity.
		assertEquals(View.GONE, d.findViewById(R.id.negativeButton).getVisibility());
		d.findViewById(R.id.positiveButton).performClick();
		assertFalse(d.isShowing());
		assertTrue(a.isFinishing());
	}

	@Test
	public void alertsShowAndFinishAlertFinishes() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// nomalAlert uses the app's dialog layout with a title and a single OK button, and
		// dismissing it leaves the activity running.
		AlertUtil.nomalAlert("标题", "内容", a);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("标题", PlugTestBase.text(d.getWindow().getDecorView(), R.id.title));
		assertEquals("确定", PlugTestBase.text(d.getWindow().getDecorView(), R.id.positiveButton));
		d.findViewById(R.id.positiveButton).performClick();
		assertFalse(d.isShowing());
		assertFalse(a.isFinishing());

		AlertUtil.finishAlert("标题", "完成", a);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// finishAlert is a platform AlertDialog, and its negative button finishes the activity
		// once the looper has run.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void popupHandsClicksOnAndDismissesAbovePanel() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final ArrayList<Integer> clicked = new ArrayList<Integer>();
		SelectPicPopupWindow popup = new SelectPicPopupWindow(a, new View.OnClickListener() {
			public void onClick(View v) {
				clicked.add(v.getId());
			}
		});
		// The listener receives each button's view, in the order the buttons were clicked.
		popup.showAtLocation(a.getWindow().getDecorView(), 0, 0, 0);
		View root = popup.getContentView();
		root.findViewById(R.id.timerTask).performClick();
		root.findViewById(R.id.delayTask).performClick();
		root.findViewById(R.id.uartTask).performClick();
		assertEquals(3, clicked.size());
		assertEquals(R.id.timerTask, (int) clicked.get(0));
		assertEquals(R.id.uartTask, (int) clicked.get(2));

		// Measuring at exactly 320 pixels wide and then laying out gives pop_layout a real top
		// edge, which the touch checks below need.
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		root.layout(0, 0, 320, root.getMeasuredHeight());
		int top = root.findViewById(R.id.pop_layout).getTop();
		assertTrue(top > 0);
		long t = SystemClock.uptimeMillis();
		// An ACTION_UP 5 pixels below the panel's top must leave the popup open, while one 5
		// pixels above it must dismiss it.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, top + 5, 0));
		assertTrue(popup.isShowing());
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, top - 5, 0));
		assertFalse(popup.isShowing());
	}

	@Test
	public void timerRowImageLoadsFromUrl() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ListView l = new ListView(a);
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("OnTime", "07:30");
		row.put("OffTime", "08:00");
		row.put("repeat", "每天");
		// State n must draw the row with the unclock image before any load.
		row.put("state", "n");
		rows.add(row);
		TimerAdapt adapter = new TimerAdapt(a, rows, l);
		l.setAdapter(adapter);
		a.setContentView(l);
		shadowOf(Looper.getMainLooper()).idle();
		final ImageView image = (ImageView) l.getChildAt(0).findViewById(R.id.state_image);
		assertEquals(R.drawable.unclock, shadowOf(image.getDrawable()).getCreatedFromResId());
		// A file URI to clock.png under res/drawable lets setImgWithUrl load without a network.
		String url = new File("res/drawable/clock.png").toURI().toString();
		adapter.setImgWithUrl(image, url);
		// The test polls until the drawable no longer comes from unclock, then expects the URL to
		// be set as the view's tag.
		PlugTestBase.waitFor(3000, () -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.unclock);
		assertNotNull(image.getDrawable());
		assertEquals(url, image.getTag());
	}

	@Test
	public void dbKeepsOneRowPerMacAndCleansNewDevices() {
		DBManager db = new DBManager(RuntimeEnvironment.getApplication());
		assertTrue(db.insert("1", "AA", "ip1", "open", "p1%a", "w", 1) > 0);
		// A second insert for AA must return -1 and keep the first row, which is why AA still
		// reads open below.
		assertEquals(-1, db.insert("2", "AA", "ip2", "close", "p1%b", "w", 2));
		// State newDevice marks the row that cleanNewDevice must remove.
		db.insert("3", "BB", "ip3", "newDevice", "p1%c", "w", 3);
		db.insert("4", "CC", "ip4", "close", "p1%d", "w", 4);
		// update takes the MAC to match first and then every column, so CC's port, address, state,
		// type, word and time all change.
		db.update("CC", "5", "CC", "ip5", "open", "p2%e", "w2", 5);
		db.cleanNewDevice();
		android.database.Cursor c = db.select();
		// Two rows remain, AA then CC, with columns read as 1 port, 2 MAC, 3 address, 4 state, 5
		// type and 7 time.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("AA", c.getString(2));
		assertEquals("open", c.getString(4));
		c.moveToNext();
		assertEquals("5", c.getString(1));
		assertEquals("CC", c.getString(2));
		assertEquals("ip5", c.getString(3));
		assertEquals("p2%e", c.getString(5));
		assertEquals(5, c.getInt(7));
		c.close();
		db.close();
	}
}

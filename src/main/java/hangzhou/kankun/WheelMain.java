/*
 * Wires the hour and minute WheelViews found in view to 0–23 and 0–59 adapters, keeps the date
 * passed in, and formats it back in getTime. initDateTimePicker must run before getTime.
 * screenheight must be set before initDateTimePicker to affect the text size.
 */
package hangzhou.kankun;

import android.view.View;

/**
 * Time picker: hour and minute wheels in the timepicker layout. getTime() gives the date, a space,
 * then H:m.
 */
public class WheelMain {
	private View view;
	private WheelView wv_hours;
	private WheelView wv_mins;
	public int screenheight;
	private boolean hasSelectTime;
	private int year;
	private int month;
	private int day;

	public WheelMain(View view, boolean hasSelectTime) {
		this.view = view;
		this.hasSelectTime = hasSelectTime;
	}

	public void initDateTimePicker(int year, int month, int day, int h, int m) {
		this.year = year;
		this.month = month;
		this.day = day;
		wv_hours = (WheelView) view.findViewById(R.id.hour);
		wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
		wv_hours.setCyclic(true);
		wv_hours.setCurrentItem(h);
		wv_mins = (WheelView) view.findViewById(R.id.min);
		wv_mins.setAdapter(new NumericWheelAdapter(0, 59));
		wv_mins.setCyclic(true);
		wv_mins.setCurrentItem(m);
		if (!hasSelectTime) {
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
		}
		// 根据屏幕密度来指定选择器字体的大小
		int textSize = screenheight > 0 ? (screenheight / 100) * 3 : 24;
		// With screenheight 1920 the size is (1920 / 100) * 3 = 19 * 3 = 57 in integer math. Left
		// at 0, it is 24.
		wv_hours.TEXT_SIZE = textSize;
		wv_mins.TEXT_SIZE = textSize;
	}

	public String getTime() {
		// month is printed plus one, so it is taken as zero-based as Calendar gives it.
		String date = year + "-" + (month + 1) + "-" + day;
		if (!hasSelectTime) {
			return date;
		}
		// Each index equals its value because both adapters start at 0. Values are not padded, so
		// 7 hours 5 minutes gives "7:5".
		return date + " " + wv_hours.getCurrentItem() + ":" + wv_mins.getCurrentItem();
	}
}

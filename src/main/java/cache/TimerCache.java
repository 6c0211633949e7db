/*
 * Holds one timer row's root view and looks up each child by id the first time its getter is
 * called, keeping the result in a field. TimerAdapt stores one instance as each row's tag, so a
 * recycled row skips findViewById on later binds. The names differ from the ids: getOnTime reads
 * open_time, getOffTime reads close_time, and getRepart reads repeat_date.
 */
package cache;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hangzhou.kankun.R;

public class TimerCache {
	
	private TextView offTime = null;
	private TextView openText = null;
	private TextView onTime = null;
	private TextView closeText = null;
	private TextView state = null;
	private TextView repart = null;
	private ImageView image = null;
	private LinearLayout openTitle = null;
	private LinearLayout closeTitle = null;
	/**
	 * Every getter searches only inside this view.
	 */
	private View baseView = null;
	
	public TimerCache(View baseView) {
		this.baseView = baseView;
	}
	
	public TextView getOffTime()
	{
		// The lookup runs only while the field is null. If the id is absent from the layout,
		// findViewById returns null and the search repeats on every call.
		if(offTime == null)
		{
			offTime = (TextView)baseView.findViewById(R.id.close_time);
		}
		return offTime;
	}
	public TextView getOpenText()
	{
		if(openText == null)
		{
			openText = (TextView)baseView.findViewById(R.id.open_text);
		}
		return openText;
	}
	public TextView getOnTime()
	{
		if(onTime == null)
		{
			onTime = (TextView)baseView.findViewById(R.id.open_time);
		}
		return onTime;
	}
	public TextView getCloseText()
	{
		if(closeText == null)
		{
			closeText = (TextView)baseView.findViewById(R.id.close_text);
		}
		return closeText;
	}
	public TextView getState()
	{
		if(state == null)
		{
			state = (TextView)baseView.findViewById(R.id.state);
		}
		return state;
	}
	public TextView getRepart()
	{
		if(repart == null)
		{
			repart = (TextView)baseView.findViewById(R.id.repeat_date);
		}
		return repart;
	}
	public ImageView getImage()
	{
		if(image == null)
		{
			image = (ImageView)baseView.findViewById(R.id.state_image);
		}
		return image;
	}
	public LinearLayout getOpenTitle()
	{
		if(openTitle == null)
		{
			openTitle = (LinearLayout)baseView.findViewById(R.id.open_title);
		}
		return openTitle;
	}
	public LinearLayout getCloseTitle()
	{
		if(closeTitle == null)
		{
			closeTitle = (LinearLayout)baseView.findViewById(R.id.close_title);
		}
		return closeTitle;
	}
}

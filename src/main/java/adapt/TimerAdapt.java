/*
 * Binds each timer entry, a map keyed by "OnTime", "OffTime", "repeat" and "state", into one row
 * of a ListView. getView reuses recycled rows through a TimerCache kept as the row's tag. It
 * writes the times and repeat text, then restyles the icon, title backgrounds and text colours: a
 * grey look when state is "n" and an active look for any other value. setImgWithUrl is separate:
 * it starts an asynchronous image load and hands the result only to the view that still carries
 * that URL as its tag.
 */
package adapt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cache.TimerCache;

import hangzhou.kankun.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimerAdapt extends ArrayAdapter<HashMap<String, Object>> {
	private List<HashMap<String, Object>> datelist;
	/**
	 * Reassigned on every getView call to the item being bound, so it is only meaningful during
	 * that call.
	 */
	private Map commonMap;
	/**
	 * Searched by tag when an async image arrives, because the ImageView that asked may have been
	 * recycled by then.
	 */
	private ListView listView;
	private AsyncImageLoader asyncImageLoader;
	private Context context;
	public TimerAdapt(Context context, ArrayList<HashMap<String, Object>> data, ListView l) {
		// The resource id 0 is never inflated, since getView is overridden and inflates
		// timer_list_items itself.
		super(context, 0, data);
		this.listView = l;
		this.datelist = data;
		asyncImageLoader = new AsyncImageLoader();
		this.context = context;
	}
	public void setImgWithUrl(ImageView iv, String url) {
		// The tag is set before loading starts. If the row is reused for another URL before the
		// callback fires, findViewWithTag no longer matches and the old drawable is dropped.
		iv.setTag(url);
		asyncImageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback()
    {
        public void imageLoaded(Drawable imageDrawable, String imageUrl)
        {
            ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
            if (imageViewByTag!= null){
            	imageViewByTag.setImageDrawable(imageDrawable);
            }
        }
    });
	}
   Drawable tempImage;
    @SuppressLint("NewApi") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	// The cast requires the adapter to have been built with an Activity as its context.
    	Activity activity = (Activity)getContext();
    	View rowView = convertView;
    	TimerCache timerCache = null;
    	// A new row gets a fresh TimerCache attached as its tag. A recycled row brings back its
    	// cache, so child lookups are not repeated.
    	if (rowView == null) {
	    	LayoutInflater inflater = activity.getLayoutInflater();
	    	rowView = inflater.inflate(R.layout.timer_list_items, null);
	    	timerCache = new TimerCache(rowView);
	    	rowView.setTag(timerCache);
    	} else {
    		timerCache = (TimerCache) rowView.getTag();
    	}
    	// getItem returns the same HashMap instance held in the list passed to the constructor.
    	this.commonMap = this.getItem(position);
    	TextView onTime = timerCache.getOnTime();
    	TextView offTime = timerCache.getOffTime();
    	TextView openText = timerCache.getOpenText();
    	TextView closeText = timerCache.getCloseText();
    	TextView state = timerCache.getState();
    	TextView repart = timerCache.getRepart();
    	ImageView image = timerCache.getImage();
    	LinearLayout openTitle = timerCache.getOpenTitle();
    	LinearLayout closeTitle = timerCache.getCloseTitle();
    	
    	// Concatenating with "" makes a missing key show the text "null" instead of throwing.
    	onTime.setText("" + this.commonMap.get("OnTime"));
    	offTime.setText("" + this.commonMap.get("OffTime"));
    	repart.setText("" + this.commonMap.get("repeat"));
    	// The "state" key must be present, or toString throws a NullPointerException. Only the
    	// exact value "n" selects the grey style.
    	if (this.commonMap.get("state").toString().equals("n")) {
    		state.setText(activity.getResources().getString(R.string.notOpened));
    		image.setImageDrawable(context.getResources().getDrawable(R.drawable.unclock));
    		openTitle.setBackgroundResource(R.drawable.bg_timelist_unclock);
    		closeTitle.setBackgroundResource(R.drawable.bg_timelist_unclock);
    		// Every colour and background is set in both branches, because a recycled row still
    		// carries the styling of the row it showed before.
    		onTime.setTextColor(Color.rgb(153, 153, 153));
    		offTime.setTextColor(Color.rgb(153, 153, 153));
    		openText.setTextColor(Color.rgb(153, 153, 153));
    		closeText.setTextColor(Color.rgb(153, 153, 153));
    		state.setTextColor(Color.rgb(153, 153, 153));
    		repart.setTextColor(Color.rgb(153, 153, 153));
    	} else {
    		// Any state other than "n" is shown verbatim as the status text.
    		state.setText("" + this.commonMap.get("state"));
    		image.setImageDrawable(context.getResources().getDrawable(R.drawable.clock));
    		openTitle.setBackgroundResource(R.drawable.bg_timelist_clock);
    		closeTitle.setBackgroundResource(R.drawable.bg_timelist_clock);
    		onTime.setTextColor(Color.rgb(46, 153, 57));
    		offTime.setTextColor(Color.rgb(46, 153, 57));
    		openText.setTextColor(Color.rgb(44, 44, 44));
    		closeText.setTextColor(Color.rgb(44, 44, 44));
    		state.setTextColor(Color.rgb(44, 44, 44));
    		repart.setTextColor(Color.rgb(44, 44, 44));
    	} 
        return rowView;    
    }
}

/*
 * A splash screen: onCreate blocks the main thread for 1.5 seconds, then launches
 * SmartwifiActivity, and every onResume finishes this activity.
 */
package hangzhou.kankun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LoadindActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        Intent intent = new Intent();
        intent.setClass(this, SmartwifiActivity.class);
        startActivityForResult(intent, 1);
	}
    @Override
    protected void onResume() {
    	super.onResume();
    	// Finishing on resume keeps the splash from showing again when control comes back here.
    	finish();
    }
}

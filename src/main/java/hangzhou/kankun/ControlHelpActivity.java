/*
 * Shows the control_help layout. Its back button finishes the activity, returning to whatever
 * screen started it.
 */
package hangzhou.kankun;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ControlHelpActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_help);
		Button back = (Button) findViewById(R.id.control_back);
		View.OnClickListener backClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				ControlHelpActivity.this.finish();
			}
		};
		back.setOnClickListener(backClick);
	}
}

/*
 * Shows the text from the "img" extra in a CustomDialog2 with an alert title and an OK button.
 * Pressing OK dismisses the dialog and finishes the activity, so nothing is left on screen.
 */
package hangzhou.kankun;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import custom.CustomDialog2;

public class ShowDialogActivity extends Activity{

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String ok =getResources().getString(R.string.ok);
	    String hint= getResources().getString(R.string.title_alert);
	    
	    // The starting Intent must carry extras; without any, getExtras() gives null and this line
	    // fails.
	    String img =getIntent().getExtras().getString("img"); //取得要显示的消息
	    CustomDialog2.Builder builder = new CustomDialog2.Builder(this);
	    builder.setMessage(img);
	    builder.setTitle(hint);
	    builder.setPositiveButton(ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ShowDialogActivity.this.finish();				
			}
		});  
	        builder.create().show(); 
	   
	}

}

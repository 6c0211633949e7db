/*
 * Static helpers that each show a single-button message dialog built from the passed Activity.
 * nomalAlert uses the CustomDialog2 builder, and its button only dismisses the dialog. finishAlert
 * uses a platform AlertDialog with the launcher icon, and its button closes the calling Activity.
 */
package hangzhou.kankun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import custom.CustomDialog2;

public class AlertUtil {
	public static void nomalAlert(String title, String info, final Activity context) {
		String ok = context.getResources().getString(R.string.ok);
		CustomDialog2.Builder builder = new CustomDialog2.Builder(context);  
		builder.setMessage(info);  
		builder.setTitle(title);  
		builder.setPositiveButton(ok,  
		        new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int which) {
		                // Only the dialog closes; the Activity stays open.
		                dialog.dismiss();
		            }
		        });  
		builder.create().show();
	}
	public static void finishAlert(String title, String info, final Activity context) {
		String ok = context.getResources().getString(R.string.ok);
		final Activity finalcontext= context;
		Dialog alertDialog = new AlertDialog.Builder(context). 
		        setTitle(title). 
		        setMessage(info). 
		        setIcon(R.drawable.ic_launcher). 
		        setNegativeButton(ok, new DialogInterface.OnClickListener() { 
		            public void onClick(DialogInterface dialog, int which) { 
		            	// Pressing the button finishes the whole Activity, not just the dialog.
		            	finalcontext.finish();
		            } 
		        }). 
		        create(); 
		        alertDialog.show(); 
	}
}

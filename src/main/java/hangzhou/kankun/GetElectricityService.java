/*
 * A started service with two jobs. On its first start only, tracked by "isFirst_up" in the
 * "isFirst" preferences, GetThread fetches a JSON version record. mHandler then compares the
 * version with the installed one and may show an update dialog, a progress bar and the download
 * error. The download thread writes Smartwifi.apk to internal storage, reports progress through
 * mHandler, and posts completion through handler, which opens the package installer. On every
 * start it also registers a battery receiver that keeps the charge percentage in static
 * nowElectricity.
 */
package hangzhou.kankun;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetElectricityService extends Service{
	private final static String TAG = "GetElectricityService";
	/**
	 * Set to false when the version check throws.
	 */
	static boolean canConnect = true;
	BroadcastReceiver mbatteryReceiver;
	static int nowElectricity = 0;
	public static final String ACTION = "hangzhou.kankun.GetElectricityService";  
	int oldLevel = 0;
	static String newVerName = "";
	static long overMin = 0;
    public ProgressDialog pBar;
    /**
     * Created with the service on the main thread, so its posted runnables may touch dialogs.
     */
    private Handler handler = new Handler();
    /**
     * Filled in downFile and read by update to find the downloaded file.
     */
    String path;
	private int newVerCode = 0;
	/**
	 * Null until onStart, which creates it before any worker thread is started.
	 */
	private Handler mHandler = null;
	Date nextDate = null;
	Date nowDate = null;
    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "ServiceDemo onBind");
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "ServiceDemo onCreate");
        super.onCreate();
    }
    
    public class GetThread extends Thread {
    	public void run() {
    		// The network call runs off the main thread; its outcome reaches mHandler only as a
    		// string in msg.obj.
    		boolean result = getServerVerCode();
			Message msg = new Message();
	        if (result == true) {
	        	msg.obj = "get ok";
	        } else {
	        	msg.obj = "get error";
	        }
			mHandler.sendMessage(msg);
        }
    }
    @Override
    public void onStart(Intent intent, int startId) 
    {   
        Log.v(TAG, "ServiceDemo onStart");
        super.onStart(intent, startId);
        final String ok = getResources().getString(R.string.ok);
        // Messages are told apart by the string in msg.obj; msg.what carries a 0 to 100 percent
        // only for "setProgress".
        mHandler = new Handler() {
    		public void handleMessage(Message msg) {
            	if (msg.obj.toString().equals("get ok")) {
            		 int vercode = Config.getVerCode(GetElectricityService.this);
            		 // An update is offered only when the server number is strictly greater, e.g.
            		 // server 5 against installed 4.
            		 if(newVerCode>vercode) {
            			 doNewVersionUpdate();
            		 }
            	}
            	boolean isGetError = msg.obj.toString().equals("get error");
            	boolean isCancel = msg.obj.toString().equals("cancel");
            	if (msg.obj.toString().equals("setProgress")) {
                    // pBar exists at this point only because the user accepted the update dialog.
                    pBar.setProgress(msg.what);
            	}
            	if (msg.obj.toString().equals("down error")) {
            		pBar.dismiss();
            		
            		Dialog dialog = new AlertDialog.Builder(GetElectricityService.this)
    				.setTitle(getResources().getString(R.string.error))
    				.setMessage(getResources().getString(R.string.downloadError))
    				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    					}
    				})
    				.create();
    			 // TYPE_SYSTEM_ALERT lets a dialog appear without an activity window, which a
    			 // service lacks. It needs the system alert window permission.
    			 dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);    	        	
    			 dialog.show();
					
            	}
    		};
    	};
        SharedPreferences sp = getSharedPreferences("isFirst",MODE_PRIVATE);
        boolean isFirst_up = sp.getBoolean("isFirst_up", true);
        // The flag is cleared right after the check starts, so later starts never check again,
        // even if this check failed.
        if (isFirst_up) {
	        GetThread ut = new GetThread();
			ut.start();
	        sp.edit()
        	.putBoolean("isFirst_up", false)
        	.commit();
        }
        // Runs on every start, independent of the version check.
        this.getElectricity();
    }
    /* 获取服务器新版本号 */
	private boolean getServerVerCode() {  
		boolean returnValue = false;
	    try {
	  	    String verjson = NetworkTool.getContent("http://update.example:8081/android/ver.json");
	    	Gson gson = new Gson();
	    	UpdateModel updateModel = gson.fromJson(verjson, UpdateModel.class);
	    	// An empty or null body still returns true but leaves newVerCode at 0, so no update is
	    	// offered. A non-numeric verCode throws and yields false.
	    	if(updateModel != null)  {
	    		newVerCode = Integer.parseInt(updateModel.getVerCode());
	    		newVerName = updateModel.getVerName();
	    	}
	    	returnValue = true;
	    } catch (Exception e) {
	       e.printStackTrace();
	       canConnect = false;
	    }
	    return returnValue;
   }
	private void doNewVersionUpdate() {
		StringBuffer sb = new StringBuffer();
		sb.append(getResources().getString(R.string.findNewVersion));
		Dialog dialog = new AlertDialog.Builder(GetElectricityService.this)
		.setTitle(getResources().getString(R.string.app_name))
		.setMessage(sb.toString())
		.setPositiveButton(getResources().getString(R.string.update),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The bar cannot be cancelled by touch or back and runs from 0 to 100.
						pBar = new ProgressDialog(GetElectricityService.this);
						pBar.setCanceledOnTouchOutside(false);
						pBar.setTitle(getResources().getString(R.string.pleaseWait));
						pBar.setMessage(getResources().getString(R.string.downloading));
				        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				        pBar.setMax(100);
				        pBar.setIndeterminate(false);
				        pBar.setCancelable(false);
				        pBar.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);    	        	
				        pBar.show();
				        pBar.setProgress(0);
						downFile("http://update.example:8081/android/Smartwifi.apk");
					}
				})
		.setNegativeButton("暂不更新",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);    	        	
		dialog.show();
	}
	void downFile(final String url) {		  
	        pBar.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);    	        	
            pBar.show();
			// openFileOutput writes into this same internal files directory, so update finds the
			// file at path/Smartwifi.apk.
			path = getFilesDir().getPath();
	        new Thread() { 
	            public void run() {
		    		HttpClient client = new DefaultHttpClient();
		    		HttpGet get = new HttpGet(url);
		    		HttpResponse response;
		    		try {
		    			response = client.execute(get);
		    			HttpEntity entity = response.getEntity();
		    			long length = entity.getContentLength();
		    			InputStream is = entity.getContent();
		    			FileOutputStream fileOutputStream = null;
		    			if (is != null) {
		    				fileOutputStream = openFileOutput("Smartwifi.apk", MODE_WORLD_READABLE);
		    				byte[] buf = new byte[1024];
		    				int ch = -1;
		    				long count = 0;
		    				int back = 0;
		    				while ((ch = is.read(buf)) != -1) { 
		    					fileOutputStream.write(buf, 0, ch); 
		    					count += ch;  
		    					// A message is sent only when the integer percent rises. For
		    					// example, with length 2048, the first 1024 bytes give
		    					// 1024*100/2048 = 50, and one "setProgress" 50 is sent.
		    					if(count*100/length > back) {
		    						back = (int)(count*100/length);
		    						Message msg1 = new Message();
		    				        msg1.obj = "setProgress";
		    				        msg1.what = back;
		    				        mHandler.sendMessage(msg1);
		    					}
		    				}
		    				is.close();
		    			}
		    			fileOutputStream.flush();
		    			if (fileOutputStream != null) {
		    				fileOutputStream.close();
		    			}
		    			// This runs on the worker thread; down hands the dialog and installer work
		    			// to the main thread through handler.
		    			down();
		    		} catch (ClientProtocolException e) {
		    			e.printStackTrace();
		    			Message msg = new Message();
				        msg.obj = "down error";
				        mHandler.sendMessage(msg);
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    			Message msg = new Message();
				        msg.obj = "down error";
				        mHandler.sendMessage(msg);
		    		}
	            }  
	       }.start();  
	}
	void down() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				pBar.dismiss();
				update();
			}
		});
	}
	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		// A service context has no task, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.setDataAndType(Uri.fromFile(new File(path, "Smartwifi.apk")), 
	    "application/vnd.android.package-archive"); 
	    startActivity(intent);
	}
    public void getElectricity() {
    	/* 电量状态监听*/
    	System.out.println("electricity: " + nowElectricity);
    	try {
		    // The receiver is built once and reused by later starts.
		    if(mbatteryReceiver == null) {
		    	mbatteryReceiver = new BroadcastReceiver() {
		    		@Override
		    		public void onReceive(Context context, Intent intent) {
		    			String action = intent.getAction();
		    			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
		    			}
		    			int level = intent.getIntExtra("level", 0);
		    			int scale = intent.getIntExtra("scale", 100);
		    			// For example, level 45 with scale 50 gives 45*100/50 = 90 percent.
		    			// Missing extras fall back to 0 and 100, giving 0.
		    			nowElectricity = level*100 / scale;
		    		}
		    	};
		    }
		    // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
		    // as soon as it is registered.
		    registerReceiver(mbatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	} catch (Exception e) {
    		
    	}
        
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "ServiceDemo onStartCommand");
        // The default Service.onStartCommand calls onStart, which is where all the work begins.
        return super.onStartCommand(intent, flags, startId);
    }
 
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only unregisters if getElectricity created the receiver.
        if(mbatteryReceiver != null) {
        	unregisterReceiver(mbatteryReceiver);
        }
    }
}

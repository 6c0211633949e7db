/*
 * Drives the control screen for one smart socket, chosen by the "mac" extra, and keeps a local
 * database row for it in step with the device. Button handlers start worker threads that talk to
 * the device over UDP. When the connection is not direct they try the WAN server first, then the
 * device's LAN address and port. The threads post string tags to mHandler, which repaints the
 * views and runs follow-up steps on the UI thread. GetThread fills timerList, listNum and the
 * version fields, which minTimer, showTitle and the task pages read. startUp rebuilds the main
 * layout, while new_device and smart_protect swap in sub-pages that return through startUp.
 */
package hangzhou.kankun;

import adapt.ResourceUtil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import custom.CustomDialog2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceActivity extends Activity {
    ImageView electricityPic;
    String dev_ip;
    String dev_port;
    static TextView showNowElectricity;
    LinearLayout wifiEnhanceLayout;
    static CheckBox button_protect;
    Button state_refresh;
    ImageView protect_help_btn;
    LinearLayout l1,l2,l3,l4,l5,l6;
    Button select1,select2,select3,select4,select5,select6;
    EditText deviceTitle;
    TextView deviceHard;
    TextView deviceSoft;
    EditText et;
    SelectPicPopupWindow menuWindow;
    private CheckBox wifiEnhanceBtn;
    private ImageView wifiEnhanceView;
    Button deviceOp;
    Button img_off;
    Button deviceTimer;
    Button deviceDelay;
    Button deviceInfo;
    Button deviceBack;
    Button deviceMenu;
    Button button_smart;
    Button newBack;
    Button newOk;
    ImageButton music_btn;
    RelativeLayout deviceBg;
    String dev_mac;
    String dev_state;
    String dev_word;
    String dev_second;
    String type;
    TextView pageTitle;
    /**
     * Set true in onStart and false in onStop and onDestroy; showDialog and the handler's failure
     * dialog check it, so no dialog is built while the activity is stopped.
     */
    boolean active=false;
    boolean deviceOn=false;
    /**
     * True only while the main layout from startUp is showing; new_device, smart_protect and the
     * smart button clear it, so Back and the failure dialog know whether to leave the activity or
     * return to startUp.
     */
    boolean rootPage=true;
    String name;
    /**
     * Shared by the timer, delay, info and smart buttons: startUp gives them margins equal to the
     * screen width and height so they start outside the visible area, then replaces it for the
     * menu button, and every translate animation replaces it again when it ends.
     */
    private RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-50,-50);
    static int height;
    static int width;
    /**
     * Open/closed state of the floating menu that menu_click toggles; startUp resets it because
     * the re-inflated layout puts the four buttons back off screen.
     */
    boolean isClick =false;
    /**
     * Mirrors the "hasMusic" preference, re-read on every startUp and toggled by the music button;
     * when false the toggle click is silent.
     */
    boolean hasMusic =true;
    /**
     * Request code for DeviceTaskActivity; onActivityResult only reacts to this code.
     */
    private static final int REQUEST_DEVICE_TASK = 2;
    
    //smartsocket jni
    WifiJniC jnic;
    /**
     * Created with a 1000 ms receive timeout in onCreate and closed in onDestroy; BrThread,
     * GetOperationThread and OperationThread each declare their own cmdSocket field, which shadows
     * this one inside those threads.
     */
    DatagramSocket cmdSocket = null; //异步等待返回
    /**
     * Starts as column 5 of the device row; set_page_title cuts it to the part before the first
     * "_", and new_device splits that on "%" into icon type and name.
     */
    String dev_type="";

    private Animation animationRotate;
    private Animation animationTranslate;
    private Animation animationScale;
    ProgressDialog myDialog2=null;
    private Handler mHandler = null;
    OperationThread opThread;
    private SoundPool sp;
    private int music;
    /**
     * Set by BrThread and OperationThread for the length of their run; BrThread does nothing when
     * it is already set.
     */
    boolean cmdLock=false;
    
    //设备状态获取
    DatagramSocket getSocket= null;
    /**
     * True while a GetThread is exchanging packets; the menu buttons show the "obtaining device"
     * dialog instead of opening pages, and Back waits on backOk before leaving.
     */
    boolean getCmdLock = false;
    
    //设置中继信息
    static String dev_br;
    /**
     * Drives the wifi-enhance icon and checkbox on the smart page; set from the preference by the
     * smart button and flipped by wifiEnhance.
     */
    static boolean isOpenBr = false;
    TextView op_loading;
    boolean isBrLock=false;
    
    //等待对话框
    ProgressDialog myDialog= null;
    
    //定时任务相关（最多保存10个定时任务）
    //如果有保存的定时任务，首页上会有提示显示离的最近的任务
    String timerList[] = new String[20];
    /**
     * Task count reported by the device, clamped by GetThread to 0..timerList.length; loops over
     * timerList stop here.
     */
    int listNum = 0;
    /**
     * Localized open or close word that showTitle picks for the running delay task; DelayCount
     * shows it and compares against it when it finishes.
     */
    String delayOperation = null;
    TextView delayTitle;
    TextView timerTitle;
    /**
     * Last relay state the device confirmed; BrThread falls back to it when a run ends without an
     * "open" or "close" reply.
     */
    String dev_br_globle;

    /**
     * Last on/off state confirmed by the device or passed in the intent; the views are painted
     * from it on startUp and on a toggle timeout, and GetThread resets dev_state to it when it
     * ends.
     */
    String dev_state_globle;

    /**
     * From the "direct" extra; when true every worker skips the WAN server and talks to the LAN
     * address only, and the smart page hides the wifi-enhance row.
     */
    boolean isDirectThread = false;//判断此时是否直接采用内网连接控制
    
    //倒计时操作
    DelayCount dc = null;
    
    //提示文字
    String timerOperation=null;
    String timeMin = null;
    String timeDate = null;
    
    /**
     * Posts "mintime" every minute once a GetThread has finished; every path that leaves the main
     * page cancels it, and the next "get ok" builds a new one.
     */
    Timer mTimer = null;
    TimerTask mTimerTask = null;
    /**
     * False from the moment a DelayCount is built until its onFinish, so the cancel paths only
     * call dc.cancel() when a countdown exists and is still running.
     */
    boolean dcDone = true;
    
    //存储正在使用的database
    private DBManager db;
    
    //存放硬件和软件版本
    String hardV="";
    /**
     * Software and hardware versions from fields 3 and 4 of the "check#total" reply; blank when
     * the reply has five fields or fewer.
     */
    String softV="";
    
    //设备时间
    String deviceTime = "";
    
    //时间校准
    boolean timeCheckOk =true;
    boolean isFast = true;
    
    //操作中
    boolean opCmdLock =false;
    
    boolean nowState=true;
    
    //错过的时间
    String checkMinute = "";
    
    //按键返回和返回完成控制线程
    boolean getBack = false;
    boolean backOk = false;
    
    //是否获取到设备状态
    boolean isGetThreadOk = false;
    
    //资源文件
    final ResourceUtil resourceUtil=new ResourceUtil();
    
    //电池保护消息接收器
    private ProtectMsgReceiver receiver;

    /**
     * active is true only between onStart and onStop, and dialogs are only shown in that window.
     */
    protected void onStart(){
    	active=true;
    	super.onStart();
    }
    protected void onStop(){
    	active=false;
    	super.onStop();
    }
	/**
	 * Registers for the protect-message broadcast; onDestroy unregisters the same receiver, so
	 * this must run exactly once per onCreate.
	 */
	public void initProtectMsgReceiver(){
		receiver  = new ProtectMsgReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.protectmsg");
		this.registerReceiver(receiver, filter);
	}
	public class ProtectMsgReceiver extends BroadcastReceiver {

		public ProtectMsgReceiver(){
			System.out.println("ProtectMsgReceiver");
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			// The "msg" extra is a string resource id, since it goes straight to getString.
			int msg = b.getInt("msg");
			showDialog(getResources().getString(msg), resourceUtil.getHint(), resourceUtil.getOk(), null);
		}

	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before anything else so protect messages that arrive while the screen loads
        // still show a dialog.
        initProtectMsgReceiver();
        resourceUtil.setOk(getResources().getString(R.string.ok));
        resourceUtil.setHint(getResources().getString(R.string.title_alert));
        resourceUtil.setSmartPlug(getResources().getString(R.string.smartPlug));
        
        Bundle bundle = this.getIntent().getExtras();
        dev_mac = bundle.getString("mac");
        //得到中继情况，用于设备智能控制中
        dev_br = bundle.getString("dev_br");
        
        SharedPreferences userInfo = getSharedPreferences("user_info",
                MODE_PRIVATE);
        // Saves the relay state from the intent into preferences, where the smart button and
        // wifiEnhance read and write it later.
        userInfo.edit().putString("dev_br", dev_br).commit();
        //打开数据库
        db = new DBManager(DeviceActivity.this);
        // Scans the device table for this MAC; column 1 is the port, 2 the MAC, 5 the type string,
        // 6 the password-like word and 7 the "second" value, while the IP always comes from
        // SmartwifiActivity.ip rather than the row.
        Cursor myCursor = db.select();
        while(myCursor.moveToNext()){
        	if (dev_mac.equals(myCursor.getString(2))) {
        		dev_ip = SmartwifiActivity.ip;
        		dev_port = myCursor.getString(1);
        		dev_word=myCursor.getString(6);
        		dev_type=myCursor.getString(5);
        		dev_second=myCursor.getString(7);
        		break;
        	}
        }
        if(myCursor!=null){
        	myCursor.close();
        }
                
        dev_state = bundle.getString("state");
        isDirectThread = bundle.getBoolean("direct");
        // Seeds the confirmed state with the state passed in, so the first paint in startUp has a
        // value before any reply arrives.
        dev_state_globle = dev_state;
        
        //按钮返回初始化
        getBack = false;
    	backOk = false; 
    	opCmdLock = false;
    	
        // Created on the UI thread, so every tag posted by a worker thread runs here; the checks
        // are separate ifs matched on msg.obj, and every message first hides the loading text and
        // dismisses both progress dialogs.
        mHandler = new Handler(){
        	@Override
        	public void handleMessage(Message msg) {
        		
        		//加载中，图标隐藏
        		if (op_loading!=null)
        			op_loading.setVisibility(View.GONE);
        		
        		//获取数据的等待对话框
        		if (myDialog!=null)
        			myDialog.dismiss();
        		
        		if(msg.obj.toString().equals("get_state_timeout"))
        		{
        			Toast.makeText(DeviceActivity.this, getResources().getString(R.string.networkTimeout), Toast.LENGTH_SHORT).show();
        		}
        		
        		// A refresh succeeded: releasing opCmdLock and calling startUp repaints from the
        		// new dev_state_globle and starts a fresh GetThread.
        		if(msg.obj.toString().equals("devDone"))
        		{
        			opCmdLock = false;
        			startUp();
        		}
        		
        		if(myDialog2!=null){
        			myDialog2.dismiss();        			
        		}
        		if(msg.obj.toString().equals("br_ok")){
        			showDialog(getResources().getString(R.string.setSuccess), resourceUtil.getHint(), resourceUtil.getOk(), null);
        		}
        		
        		if(msg.obj.toString().equals("getbr_ok")){
        			//获取中继信息成功
        		}
        		if(msg.obj.toString().equals("getbr_timeout")){ //获取中继信息错误提示
        			String errmsg = "获取中继信息失败";
        			showDialog(errmsg, resourceUtil.getHint(), resourceUtil.getOk(), null);
        		}
        		// A toggle was acknowledged: OperationThread has left the new "open" or "close" in
        		// dev_state, so the views follow it and the row is saved before the key is enabled
        		// again.
        		if (msg.obj.toString().equals("ok"))
        		{
        			if (dev_state.equals("open")) {
        				deviceBg.setBackgroundResource(R.drawable.device_on);
        				deviceOp.setBackgroundResource(R.drawable.key_on);
        				img_off.setBackgroundResource(R.drawable.img_on);
        			} else {
        				deviceBg.setBackgroundResource(R.drawable.device_off);
        				deviceOp.setBackgroundResource(R.drawable.key_off);
        				img_off.setBackgroundResource(R.drawable.img_off);
        			}
        			if(db.isOpen()) {db_state_update(dev_state);}
        			deviceOp.setEnabled(true);
        			//存在页面上，拨动之后，返回的时候不用重新获取
        			isGetThreadOk = true;
        		}
        		// GetThread gave up; on the main page, OK waits for any running GetThread, sets
        		// RESULT_OK, stops the minute timer and countdown, and clears isGetThreadOk so the
        		// menu buttons will fetch again.
        		if (msg.obj.toString().equals("get timeout") || msg.obj.toString().equals("err retrun")) {
        			if(active){
        				CustomDialog2.Builder builder = new CustomDialog2.Builder(DeviceActivity.this);
        				builder.setMessage(getResources().getString(R.string.failtoObtain));
        				builder.setTitle(resourceUtil.getHint());
        				builder.setPositiveButton(resourceUtil.getOk(), new android.content.DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {
        						dialog.dismiss();
        						if (rootPage) {
        							if(getCmdLock){
        								getBack = true;
        								try {
        									throw new Exception();
        								} catch (Exception e) {
        									e.printStackTrace();
        								}
        								while(!backOk){
        									try {
        										throw new Exception();
        									} catch (Exception e) {
        										e.printStackTrace();
        									}
        								}
        							}
        							Intent intent = new Intent();
        							DeviceActivity.this.setResult(RESULT_OK, intent);
        							if(mTimer!=null){
        								mTimer.cancel();
        								mTimer = null;
        							}
        							if(mTimerTask!=null){
        								mTimerTask.cancel();
        								mTimerTask = null;
        							}
        							if(!dcDone) {dc.cancel();}
        							//标志没有获取到设备，重新获取
	        						isGetThreadOk = false;
        						}
        					}
        				});
        				builder.create().show();
        			}
        		}
        		// A toggle got no final reply; OperationThread has reverted dev_state, so the
        		// views are repainted from dev_state_globle, the last confirmed state.
        		if(msg.obj.toString().equals("timeout")) {
        			if (dev_state_globle.equals("open")) {
        				deviceBg.setBackgroundResource(R.drawable.device_on);
        				deviceOp.setBackgroundResource(R.drawable.key_on);
        				img_off.setBackgroundResource(R.drawable.img_on);
        			} else {
        				deviceBg.setBackgroundResource(R.drawable.device_off);
        				deviceOp.setBackgroundResource(R.drawable.key_off);
        				img_off.setBackgroundResource(R.drawable.img_off);
        			}
        			deviceOp.setEnabled(true);
        			Toast.makeText(DeviceActivity.this, getResources().getString(R.string.networkTimeout), Toast.LENGTH_SHORT).show();
        		}
        		// Minute tick: minTimer recomputes the nearest scheduled task, and the line below
        		// the switch shows its day, time and action, or is hidden when it returns "none".
        		if(msg.obj.toString().equals("mintime"))
        		{
        			//加载已经完成，正常使用
        			isGetThreadOk = true;
    				String op=minTimer();
        			if(op.equals("none")){
        				timerTitle.setVisibility(View.INVISIBLE);
        			}else{
        				String sop;
        				if(op.equals("open")){
        					sop = getResources().getString(R.string.open);
        				}
        				else{
        					sop = getResources().getString(R.string.close);
        				}
        				timerTitle.setVisibility(View.VISIBLE);        				
        				timerTitle.setText(getResources().getString(R.string.timeTask)+"："+timeDate+" "+timeMin+"  "+sop);
        			}        			
        		}
        		// GetThread finished the task list: showTitle starts any pending delay countdown,
        		// the minute timer is rebuilt, and the device clock is checked against the phone.
        		if (msg.obj.toString().equals("get ok"))
        		{
        			//加载已经完成，正常使用
        			isGetThreadOk = true;
        			//显示最近一次提示
        			showTitle();
        			
        			//设置闹钟定时显示最近的一次提示
        			if(mTimer!=null) {
        				mTimer.cancel();
        				mTimer = null;
        			}
        			if(mTimerTask!=null){
        				mTimerTask.cancel();
        				mTimerTask=null;
        			}
        			// Both fields were just cancelled and nulled, so a new Timer and TimerTask are
        			// always made here; the task runs on the Timer thread and only posts a
        			// message.
        			if(mTimer == null) {
        				mTimer = new Timer();
        			}
        			mTimerTask = new TimerTask() {
        				@Override
        				public void run() {
        					//发送消息给mHandler处理
        					Message msg = new Message();
        					msg.obj = "mintime";
        					mHandler.sendMessage(msg);
        				}
        			};
        			// Runs at once and then every 60,000 ms, so the next-task line is filled right
        			// after loading and refreshed each minute.
        			if(mTimer!=null&&mTimerTask!=null)
        				mTimer.schedule(mTimerTask, 0, 60*1000);
        			
        			//校准时间
        			SimpleDateFormat fmt=new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        			
        			Date dt = null;
        			
        				// An empty or unparsable deviceTime leaves dtTime at 0, so the phone looks
        				// ahead by the whole current epoch time and timeCheckOk becomes false with
        				// isFast true.
        				if(deviceTime != null) {
        					try {
        						dt = fmt.parse(deviceTime);
        					} catch (ParseException e) {
        						e.printStackTrace();
        					}
        					long dtTime = 0;
        					
        					if ( dt != null ) {
        						dtTime = dt.getTime();
        					}
        					Date cur = new Date(System.currentTimeMillis());
        					long curTime = cur.getTime();
        				
        					// A gap of up to 120,000 ms counts as in sync; for example, a device 5
        					// minutes ahead gives t = 300,000, so timeCheckOk is false, isFast
        					// false and checkMinute "5", while a phone 90 s ahead leaves
        					// timeCheckOk true.
        					if (curTime<dtTime) {
        						//相差超过2分钟
        						long t = dtTime-curTime;
        						if (t > 120*1000) {
        							timeCheckOk = false;
        							isFast = false;
        							checkMinute = Integer.toString((int)(t/60000));
        						} else {
        							timeCheckOk = true;
        						}
        					} else {
        						long t = curTime-dtTime;
        						if (t > 120*1000) {
        							timeCheckOk = false;
        							isFast = true;
        							checkMinute = Integer.toString((int)(t/60000));
        						} else {
        							timeCheckOk = true;
        						}
        					}
        				}
        		}
        	}
        };
        
        // Every UDP payload sent is passed through jnic.encode and every reply through jnic.decode
        // before it is split on "%".
        jnic = new WifiJniC();
        try {        	
			// With the 1000 ms timeout, receive throws an IOException when nothing arrives, and
			// that is how GetThread counts its retries.
			cmdSocket = new DatagramSocket();
			cmdSocket.setSoTimeout(1000);
			getSocket = new DatagramSocket();
			getSocket.setSoTimeout(1000);
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
        startUp();
    }
   
    @SuppressWarnings("deprecation")
 
	public void startUp(){
	    setContentView(R.layout.device);
	    SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
		hasMusic = userInfo.getBoolean("hasMusic", true);
		rootPage = true;
		// Releases the previous pool first because each call creates a new one.
		if (sp != null) sp.release();
		sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
		music= sp.load(this, R.raw.switch_sound, 1);
		deviceBg = (RelativeLayout)findViewById(R.id.device_bg);
		img_off = (Button)findViewById(R.id.img_off);
		deviceOp = (Button)findViewById(R.id.device_op);
		state_refresh = (Button)findViewById(R.id.state_refresh);
		op_loading = (TextView)findViewById(R.id.op_loading);
		deviceBack = (Button)findViewById(R.id.device_back);
		delayTitle = (TextView)findViewById(R.id.delay_info);
		timerTitle = (TextView)findViewById(R.id.timer_info);
		delayTitle.setVisibility(View.INVISIBLE);
		music_btn=(ImageButton)findViewById(R.id.music_btn);
		pageTitle=(TextView)findViewById(R.id.device_title);
        timerTitle.setText(getResources().getString(R.string.obtainingDevice));
		isClick =false;
		
		// GetThread never writes past slot 9, so clearing slots 0 to 9 drops every task from an
		// earlier fetch before the new one starts.
		for(int i=0;i<10;i++) {
			timerList[i] = null;
		}	
		//获取设备状态
		GetThread getThread = new GetThread();
		getThread.start();
		
		if (hasMusic) {
			music_btn.setBackgroundResource(R.drawable.music_on);
		} else {
			music_btn.setBackgroundResource(R.drawable.music_off);
		}
		// Paints from the last confirmed state: only "close" shows the off images, and any other
		// value, null included, shows on.
		if("close".equals(dev_state_globle)) {
			deviceBg.setBackgroundResource(R.drawable.device_off);
			deviceOp.setBackgroundResource(R.drawable.key_off);
			img_off.setBackgroundResource(R.drawable.img_off);
		} else {
			deviceBg.setBackgroundResource(R.drawable.device_on);
			deviceOp.setBackgroundResource(R.drawable.key_on);
			img_off.setBackgroundResource(R.drawable.img_on);
		}
		
		deviceOp.setEnabled(true);
		// The key stays disabled while OperationThread runs; the handler enables it again on "ok"
		// or "timeout".
		deviceOp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasMusic) {
					sp.play(music, 1, 1, 0, 0, 1);
				}
				
				//判断网络状况，提示开关控制命令
				op_loading.setVisibility(View.VISIBLE);
				if(NetStateUtil.isNetworkConnected(DeviceActivity.this)) {
					opThread = new OperationThread();
					opThread.start();
					deviceOp.setEnabled(false);
				} else {
					op_loading.setVisibility(View.GONE);
					AlertUtil.nomalAlert(resourceUtil.getHint(), getResources().getString(R.string.networkTimeout), DeviceActivity.this);
				}
			}

		});

		state_refresh.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				//刷新设备状态
				String title = v.getResources().getString(R.string.pleaseWait);
				//判断网络状况，提示刷新命令
				if(NetStateUtil.isNetworkConnected(DeviceActivity.this)) {
					// Any handler message dismisses this dialog; if opCmdLock is already held no
					// thread starts here, and the dialog closes when the running thread reports.
					myDialog2 = new ProgressDialog(DeviceActivity.this);
					myDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					myDialog2.setCanceledOnTouchOutside(false);
					myDialog2.setTitle(title);
					myDialog2.setMessage(getResources().getString(R.string.refreshing));
					myDialog2.setMax(100);
					myDialog2.setIndeterminate(false);
					myDialog2.setCancelable(false);
					myDialog2.show();
					if(!opCmdLock){
						GetOperationThread getOperationThread = new GetOperationThread("check%request");
						getOperationThread.start();
					}
				} else {
					AlertUtil.nomalAlert(resourceUtil.getHint(), getResources().getString(R.string.networkTimeout), DeviceActivity.this);
				}
			}

		});

		// Writes the flipped preference and calls startUp, which reads hasMusic back and redraws
		// the icon; this also starts another GetThread.
		music_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (hasMusic) {
					//get music controler
					SharedPreferences user_info = getSharedPreferences("user_info",
					MODE_PRIVATE);
					user_info.edit().putBoolean("hasMusic", false).commit();
					music_btn.setBackgroundResource(R.drawable.music_off);
				} else {
					SharedPreferences user_info = getSharedPreferences("user_info",
					MODE_PRIVATE);
					user_info.edit().putBoolean("hasMusic", true).commit();
					music_btn.setBackgroundResource(R.drawable.music_on);
				}
				startUp();
			}
		});
		
		Display display = getWindowManager().getDefaultDisplay();
		// Screen size in pixels, kept in static fields that menu_click and animTranslate use as
		// the off-screen position.
		height = display.getHeight();
		width = display.getWidth();
		params.setMargins(width, height, 0, 0);
		
		deviceTimer = (Button)findViewById(R.id.button_timer);
		deviceTimer.setLayoutParams(params);
		deviceDelay = (Button)findViewById(R.id.button_delay);
		deviceDelay.setLayoutParams(params);
		deviceInfo = (Button)findViewById(R.id.button_device);
		deviceInfo.setLayoutParams(params);
		button_smart = (Button)findViewById(R.id.button_smart);
		button_smart.setLayoutParams(params);
		deviceMenu = (Button)findViewById(R.id.button_menu);
		
		int size_27 = (int)getResources().getDimension(R.dimen.dimen_size_27);
		int size_15 = (int)getResources().getDimension(R.dimen.dimen_size_15);
	    // The menu button gets its own params object anchored bottom-right with dimension margins,
	    // so the buttons that share the old object keep their off-screen margins.
	    params = new RelativeLayout.LayoutParams(0, 0);
		params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.setMargins(0, 0, size_15,size_27);
		deviceMenu.setLayoutParams(params);
		deviceMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				menu_click();
	        }
		});
		
		// Opens DeviceTaskActivity in delay mode only when no GetThread runs and a fetch has
		// finished; each task is passed under the key of its index ("0" to listNum-1), and the
		// minute timer and countdown stop because the return path rebuilds them.
		deviceDelay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!getCmdLock){
					if (isGetThreadOk) {
						Bundle bundle = new Bundle();
						bundle.putString("type","delay");
		    			bundle.putString("mac", dev_mac);
		    			bundle.putString("ip", dev_ip);
		    			bundle.putString("port", dev_port);
		    			bundle.putString("state", dev_state);
		    			bundle.putInt("num", listNum);
		    			for (int i=0;i < listNum;i++){
		    				bundle.putString(Integer.toString(i), timerList[i]);
		    			}
		    			bundle.putBoolean("check", timeCheckOk);//时间是否校准
		    			bundle.putBoolean("fast", isFast);//时间是否提前
		    			bundle.putString("minute", checkMinute); //分钟
		    			Intent intent = new Intent();
		    			intent.setClass(DeviceActivity.this, DeviceTaskActivity.class);
		    			intent.putExtras(bundle);
		    			if(mTimer!=null){
		    				mTimer.cancel();
		    				mTimer = null;
		    			}
		    			if(mTimerTask!=null){
		    				mTimerTask.cancel();
		    				mTimerTask = null;
		    			}
		    			if(!dcDone) {dc.cancel();}
		    			startActivityForResult(intent, REQUEST_DEVICE_TASK);
					} else {
						showDialog(getResources().getString(R.string.obtainingDevice), resourceUtil.getHint(), resourceUtil.getOk(), null);
						GetThread g = new GetThread();
						g.start();
					}
				} else {
					showDialog(getResources().getString(R.string.obtainingDevice), resourceUtil.getHint(), resourceUtil.getOk(), null);
				}
			}
  });
		// Same flow as the delay button but with type "timer"; DeviceTaskActivity gets the same
		// task snapshot and clock flags.
		deviceTimer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!getCmdLock)
				{
					if(isGetThreadOk) {
						Bundle bundle = new Bundle();
		    			bundle.putString("type", "timer");
		    			bundle.putString("mac", dev_mac);
		    			bundle.putString("ip", dev_ip);
		    			bundle.putString("port", dev_port);
		    			bundle.putString("state", dev_state);
		    			bundle.putInt("num", listNum);
		    			for (int i=0;i < listNum;i++){
		    				bundle.putString(Integer.toString(i), timerList[i]);
		    			}
		    			bundle.putBoolean("check", timeCheckOk);//时间是否校准
		    			bundle.putBoolean("fast", isFast);//时间是否提前
		    			bundle.putString("minute", checkMinute); //分钟
		    			Intent intent = new Intent();
		    			intent.setClass(DeviceActivity.this, DeviceTaskActivity.class);
		    			intent.putExtras(bundle);
		    			if(mTimer!=null){
		    				mTimer.cancel();
		    				mTimer = null;
		    			}
		    			if(mTimerTask!=null){
		    				mTimerTask.cancel();
		    				mTimerTask = null;
		    			}
		    			if(!dcDone) {dc.cancel();}
		    			startActivityForResult(intent, REQUEST_DEVICE_TASK);
					} else {
						showDialog(getResources().getString(R.string.obtainingDevice), resourceUtil.getHint(), resourceUtil.getOk(), null);
						GetThread g = new GetThread();
						g.start();
					}
				} else {
					showDialog(getResources().getString(R.string.obtainingDevice), resourceUtil.getHint(), resourceUtil.getOk(), null);
				}
			}
  });
		// The info page needs hardV, softV and dev_type, so it only opens after a finished fetch.
		deviceInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!getCmdLock) {
					if (isGetThreadOk) {
						new_device();
					} else {
						showDialog(getResources().getString(R.string.obtainingDevice), resourceUtil.getHint(), resourceUtil.getOk(), null);
						GetThread g = new GetThread();
						g.start();
					}
				} else {
					showDialog(getResources().getString(R.string.obtainingDevice), resourceUtil.getHint(), resourceUtil.getOk(), null);
				}
			}
  });
		
		// Sets RESULT_OK and stops both timers before finishing; this button does not wait for a
		// running GetThread.
		deviceBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				DeviceActivity.this.setResult(RESULT_OK, intent);
				if(mTimer!=null){
					mTimer.cancel();
					mTimer = null;
				}
				if(mTimerTask!=null){
					mTimerTask.cancel();
					mTimerTask = null;
				}
				if(!dcDone) {dc.cancel();}
				finish();
			}
		});
		
		// Reads the relay state from preferences, defaulting to "close"; a stored value other than
		// "open" or "close" leaves isOpenBr as it was.
		button_smart.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(!getCmdLock){	
					rootPage = false;
					//获取中继状态
					SharedPreferences user_info = getSharedPreferences("user_info", MODE_PRIVATE);
					dev_br = user_info.getString("dev_br", "close");
					if(dev_br != null){
						if("open".equals(dev_br)){
							isOpenBr = true;
						}else if("close".equals(dev_br)){
							isOpenBr = false;
						}
						dev_br_globle = dev_br;
						smart_protect();
					}
				} else {
					showDialog(getResources().getString(R.string.obtainingDevice), resourceUtil.getHint(), resourceUtil.getOk(), null);
				}
			}
	  });	
		
		set_page_title();
		//按钮返回初始化
		getBack = false;
    	backOk = false; 
	}
    /**
     * Stops on the first row whose column 2 equals dev_mac, so that row must exist; column 5 is
     * cut at the first "_" and then at "%", so "p2%Lamp_x" gives dev_type "p2%Lamp" and the title
     * "Lamp", and a value without "%" shows the default plug name.
     */
    public void set_page_title() { //智能插座不止一种，故智能插座名称在此处获取
    	if(db.isOpen()) {
        	Cursor myCursor = db.select();
        	while(myCursor.moveToNext() && !myCursor.getString(2).equals(dev_mac)) {
            }
        	String[] array=myCursor.getString(5).split("_");
        	String[] name = array[0].split("%");
        	dev_type=array[0];
        	if(name.length>1){
        		pageTitle.setText(name[1]);
        	}else{
            	pageTitle.setText(resourceUtil.getSmartPlug());
        	}	
        	myCursor.close();
        	
        }
    }
	
	  /**
	   * The first press rotates the menu key by -225 degrees and slides the four buttons in with
	   * durations of 400, 300, 200 and 100 ms; the next press rotates it back and sends them off
	   * screen in the reverse order.
	   */
	  public void menu_click() {
		  int size_80 = (int)getResources().getDimension(R.dimen.dimen_size_80);
		  int size_190 = (int)getResources().getDimension(R.dimen.dimen_size_190);
		  int size_230 = (int)getResources().getDimension(R.dimen.dimen_size_230);
		  int size_270 = (int)getResources().getDimension(R.dimen.dimen_size_270);
		  int size_310 = (int)getResources().getDimension(R.dimen.dimen_size_310);
		  if (!isClick) {
				isClick =true;
				deviceMenu.startAnimation(animRotate(0, -225, 0.5f, 0.5f));
				deviceTimer.startAnimation(animTranslate(width-size_80, height - size_230, 0, height-size_310, deviceTimer, 400));
				deviceDelay.startAnimation(animTranslate(width-size_80, height - size_230, 0, height-size_270, deviceDelay, 300));
				button_smart.setAnimation(animTranslate(width-size_80, height - size_270, 0, height-size_230, button_smart, 200));
				deviceInfo.setAnimation(animTranslate(width-size_80, height - size_190, 0, height-size_190, deviceInfo, 100));
			} else {
				isClick=false;
				deviceMenu.startAnimation(animRotate(-225, 0, 0.5f, 0.5f));
				deviceTimer.startAnimation(animTranslate(width, height-size_190, height-size_190, height, deviceTimer, 100));
				deviceDelay.setAnimation(animTranslate(width, height, width, height, deviceDelay, 200));
				button_smart.setAnimation(animTranslate(width, height, width, height, button_smart, 300));
				deviceInfo.setAnimation(animTranslate(width, height, width, height, deviceInfo, 400));
			}		  
	  }
	  /**
	   * Shows the rename page: the icon matching the "p1" to "p6" prefix of dev_type is
	   * highlighted and the part after "%" is put in the name field; the minute timer and
	   * countdown stop while the page is open.
	   */
	  public void new_device() {
			
			setContentView(R.layout.new_device);
			String updateTitle = getResources().getString(R.string.updateDeviceInfo);
			String hareware = getResources().getString(R.string.deviceHardwareVersion);
			String software = getResources().getString(R.string.deviceSoftwareVersion);
			rootPage = false;
			deviceTitle=(EditText)findViewById(R.id.new_title);
			deviceHard=(TextView)findViewById(R.id.hardv);
			deviceSoft=(TextView)findViewById(R.id.softv);
			newBack=(Button)findViewById(R.id.new_back);
			newOk=(Button)findViewById(R.id.new_ok);
			select1=(Button)findViewById(R.id.dev1_btn);
			select2=(Button)findViewById(R.id.dev2_btn);
			select3=(Button)findViewById(R.id.dev3_btn);
			select4=(Button)findViewById(R.id.dev4_btn);
			select5=(Button)findViewById(R.id.dev5_btn);
			select6=(Button)findViewById(R.id.dev6_btn);
			l1=(LinearLayout)findViewById(R.id.dev1_bg);
			l2=(LinearLayout)findViewById(R.id.dev2_bg);
			l3=(LinearLayout)findViewById(R.id.dev3_bg);
			l4=(LinearLayout)findViewById(R.id.dev4_bg);
			l5=(LinearLayout)findViewById(R.id.dev5_bg);
			l6=(LinearLayout)findViewById(R.id.dev6_bg);
			TextView title=(TextView)findViewById(R.id.timerset_title);
			title.setText(updateTitle);	
			//更新设备硬件版本软件版本
			deviceHard.setText(hareware+"："+hardV);
			deviceSoft.setText(software+"："+softV);
			// Defaults to "p1" and the plug name, so an unknown prefix highlights nothing but
			// still saves as "p1".
			type="p1";
			name=resourceUtil.getSmartPlug();
			String[] array = dev_type.split("%");
			if(array[0].equals("p1")){
				clearLayout();
				l1.setBackgroundResource(R.drawable.new_bg_pressed);
				select1.setBackgroundResource(R.drawable.device3_pressed);
				type="p1";
			}else if(array[0].equals("p2")){
				clearLayout();
				l2.setBackgroundResource(R.drawable.new_bg_pressed);
				select2.setBackgroundResource(R.drawable.device1_pressed);
				type="p2";
			}else if(array[0].equals("p3")){
				clearLayout();
				l3.setBackgroundResource(R.drawable.new_bg_pressed);
				select3.setBackgroundResource(R.drawable.device5_pressed);
				type="p3";
			}else if(array[0].equals("p4")){
				clearLayout();
				l4.setBackgroundResource(R.drawable.new_bg_pressed);
				select4.setBackgroundResource(R.drawable.device4_pressed);
				type="p4";
			}else if(array[0].equals("p5")){
				clearLayout();
				l5.setBackgroundResource(R.drawable.new_bg_pressed);
				select5.setBackgroundResource(R.drawable.device2_pressed);
				type="p5";
			}else if(array[0].equals("p6")){
				clearLayout();
				l6.setBackgroundResource(R.drawable.new_bg_pressed);
				select6.setBackgroundResource(R.drawable.device6_pressed);
				type="p6";
			}
			// Needs a "%" in dev_type; set_page_title has already cut it at the first "_".
			deviceTitle.setText(array[1]);
			select1.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					clearLayout();
					l1.setBackgroundResource(R.drawable.new_bg_pressed);
					select1.setBackgroundResource(R.drawable.device3_pressed);
					type="p1";
				}

			});
			select2.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					clearLayout();
					l2.setBackgroundResource(R.drawable.new_bg_pressed);
					select2.setBackgroundResource(R.drawable.device1_pressed);
					type="p2";
				}

			});
			select3.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					clearLayout();
					l3.setBackgroundResource(R.drawable.new_bg_pressed);
					select3.setBackgroundResource(R.drawable.device5_pressed);
					type="p3";
				}

			});
			select4.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					clearLayout();
					l4.setBackgroundResource(R.drawable.new_bg_pressed);
					select4.setBackgroundResource(R.drawable.device4_pressed);
					type="p4";
				}

			});
			select5.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					clearLayout();
					l5.setBackgroundResource(R.drawable.new_bg_pressed);
					select5.setBackgroundResource(R.drawable.device2_pressed);
					type="p5";
				}

			});
			select6.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					clearLayout();
					l6.setBackgroundResource(R.drawable.new_bg_pressed);
					select6.setBackgroundResource(R.drawable.device6_pressed);
					type="p6";
				}

			});
			newBack.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					startUp();
				}

			});
			// Re-reads the row and writes type, "%", name and the old suffix after "_" back into
			// column 5; for example, type "p3", name "Fan" and a stored "p1%Plug_abc" give
			// "p3%Fan_abc", and an empty name is replaced with the default plug name.
			newOk.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (db.isOpen()) {
			        	Cursor myCursor = db.select();
			            while(myCursor.moveToNext() && !myCursor.getString(2).equals(dev_mac)) {
			            }
			            dev_ip = SmartwifiActivity.ip;
        		        dev_port = myCursor.getString(1);
        		        dev_state=myCursor.getString(4);
        		        dev_word=myCursor.getString(6);
        		        int devsecond=myCursor.getInt(7);
        		        String[] arraytype = myCursor.getString(5).split("_");
        		        name=deviceTitle.getText().toString();
        		        if(name.equals("")){
        		        	name=resourceUtil.getSmartPlug();
        		        }
        		        String Dtype;
        		        if(arraytype.length>1) {
        		        	 Dtype=type+"%"+name+"_"+arraytype[1];
        		        } else {
        		        	 Dtype=type+"%"+name;
        		        }        		        
        				if (db.isOpen()) {
        					db.update(dev_mac,
        							dev_port,
                                    dev_mac,
        							dev_ip,
									dev_state,
        							Dtype,
        							dev_word,
        							devsecond);
        				}
        				// startUp re-reads the row, so the new name shows in the title at once.
        				startUp();
			        }
					
				}

			});
			if(mTimer!=null){
				mTimer.cancel();
				mTimer = null;
			}
			if(mTimerTask!=null){
				mTimerTask.cancel();
				mTimerTask = null;
			}
			if(!dcDone) {dc.cancel();}
		}
		/**
		 * Resets all six tiles to unpressed before one is highlighted; tile p1 uses the device3
		 * images, p2 device1, p3 device5, p4 device4, p5 device2 and p6 device6, in both the
		 * pressed and normal states.
		 */
		public void clearLayout() {
			l1.setBackgroundResource(R.drawable.device_bg);
			l2.setBackgroundResource(R.drawable.device_bg);
			l3.setBackgroundResource(R.drawable.device_bg);
			l4.setBackgroundResource(R.drawable.device_bg);
			l5.setBackgroundResource(R.drawable.device_bg);
			l6.setBackgroundResource(R.drawable.device_bg);

			select1.setBackgroundResource(R.drawable.device3);
			select2.setBackgroundResource(R.drawable.device1);
			select3.setBackgroundResource(R.drawable.device5);
			select4.setBackgroundResource(R.drawable.device4);
			select5.setBackgroundResource(R.drawable.device2);
			select6.setBackgroundResource(R.drawable.device6);
		}
		/**
		 * Rotates around the view's own centre when the pivots are 0.5; stored in the field
		 * animationRotate, which the end listener reads.
		 */
		protected Animation animRotate(float fromDegree, float toDegress, float pivotXvalue, float pivotYvalue) {
			animationRotate = new RotateAnimation(fromDegree, toDegress, Animation.RELATIVE_TO_SELF, pivotXvalue, Animation.RELATIVE_TO_SELF, pivotYvalue);
			animationRotate.setAnimationListener(new Animation.AnimationListener(){

				public void onAnimationEnd(Animation animation) {
					animationRotate.setFillAfter(true);
				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation) {}
				});
			animationRotate.setDuration(500);
			return animationRotate;
		  }
		  protected Animation animTranslate(int toX, int toY, int lastX, int lastY, final Button button, long durationMillis) {
				// The arguments are (fromX lastX, toX toX, fromY toY, toY lastY), so the button
				// moves from (lastX, toY) to (toX, lastY).
				animationTranslate = new TranslateAnimation(lastX, toX, toY, lastY);
				animationTranslate.setAnimationListener(new Animation.AnimationListener(){

					public void onAnimationEnd(Animation animation) {
						// At the end, margins left=toX, top=lastY, right=lastX and bottom=toY
						// replace the animation, so the button stays where the slide ended; for
						// example, opening the timer button ends at left width-size_80 and top
						// height-size_310.
						params = new RelativeLayout.LayoutParams(width, height);
						params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
						params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
						params.setMargins(toX, lastY, lastX, toY);
						button.clearAnimation();
						button.setLayoutParams(params);					
						}

						public void onAnimationRepeat(Animation animation) {}
						public void onAnimationStart(Animation animation) {}

					});
				animationTranslate.setDuration(durationMillis);
				return animationTranslate;
			  }
	  
	  @SuppressWarnings("deprecation")
	private void smart_protect() {
			setContentView(R.layout.smartcontrol);
			SharedPreferences user_info = getSharedPreferences("user_info", MODE_PRIVATE);
			dev_br = user_info.getString("dev_br", "close");//用于最初设置dev_br
			rootPage = false;
			showNowElectricity = (TextView) findViewById(R.id.showNowElectricity);
			wifiEnhanceLayout = (LinearLayout) findViewById(R.id.wifiEnhanceLayout);
			electricityPic = (ImageView)findViewById(R.id.electricityPic);
			wifiEnhanceBtn = (CheckBox)findViewById(R.id.wifiEnhanceBtn);
			wifiEnhanceView = (ImageView) findViewById(R.id.wifiEnhanceView);
			button_protect = (CheckBox)findViewById(R.id.button_protect);
			protect_help_btn = (ImageView) findViewById(R.id.protect_help_btn);
			deviceBack = (Button)findViewById(R.id.device_back);
			
			TextView title = (TextView) findViewById(R.id.device_title);
			title.setText(getResources().getString(R.string.smartControl));

			//初始化保护控制状态信息
			if(isDirectThread){
				//本地采用直接连接，关闭连接增强功能
				wifiEnhanceLayout.setVisibility(View.GONE);
			} else {
				//非本地连接，使用wifi增强功能
				wifiEnhanceLayout.setVisibility(View.VISIBLE);
			}
			
			protect_help_btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					//电源保护说明页面
					Intent i = new Intent();
					i.setClass(DeviceActivity.this, ControlHelpActivity.class);
					startActivity(i);
				}

			});
			
			
			if(electricityPic != null)
				changeElectricityState(GetElectricityService.nowElectricity);
			
			if(showNowElectricity != null)
			{
				System.out.println(GetElectricityService.nowElectricity );
				showNowElectricity.setText(getResources().getString(R.string.batteryLevel)+"："+ GetElectricityService.nowElectricity+"%");
			}			

			deviceBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startUp();
				}
			});
			
			// ProtectService keeps one protected MAC, so the box is only checked when that MAC is
			// this device and protection is on.
			if(!dev_mac.equals(ProtectService.dev_mac)) {
				//防止多种设备用一个初始化某一个设备的电池保护按钮状态
				button_protect.setChecked(false);
			} else {
				if (ProtectService.isProtect) {
					button_protect.setChecked(true);
				} else {
					button_protect.setChecked(false);
				}
			}
			
			if (isOpenBr) {
				wifiEnhanceView.setImageDrawable(getResources().getDrawable(R.drawable.wifi_enhance_on));
				wifiEnhanceBtn.setChecked(true);
			} else {
				wifiEnhanceView.setImageDrawable(getResources().getDrawable(R.drawable.wifi_enhance_off));
				wifiEnhanceBtn.setChecked(false);
			}
			
		    wifiEnhanceBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					wifiEnhance();
				}

			});
		    
			// At a battery level above 98 the box is forced off; otherwise the click stops
			// ProtectService or starts it with this device's MAC, state, port, word, type, relay
			// flag and the current IP.
			button_protect.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					ProtectService.isActionForClick = true;
					ProtectService.isInfo = true;
					if(GetElectricityService.nowElectricity > 98)
					{
		    			showDialog(getResources().getString(R.string.batteryFull), resourceUtil.getHint(), resourceUtil.getOk(), null);
						button_protect.setChecked(false);
					}else{
						if(ProtectService.isProtect)
						{
							ProtectService.isProtect = false;
							button_protect.setChecked(false);
							stopService(new Intent(DeviceActivity.this, ProtectService.class));
						}else{
							ProtectService.isFirst = true;
							ProtectService.isProtect = true;
							button_protect.setChecked(true);
							
							Intent i = new Intent(DeviceActivity.this, ProtectService.class);
							i.putExtra("mac", dev_mac);
							i.putExtra("state", dev_state);
							i.putExtra("direct", isDirectThread);
							//添加该设备相应的dev_ip和dev_port
							i.putExtra("dev_br", dev_br);
							i.putExtra("dev_ip", SmartwifiActivity.ip);
							i.putExtra("dev_port", dev_port);
							i.putExtra("dev_word", dev_word);
							i.putExtra("dev_second", dev_second);
							i.putExtra("dev_type", dev_type);
							startService(i);
						}
					}
				}

			});
			if(mTimer!=null){
				mTimer.cancel();
				mTimer = null;
			}
			if(mTimerTask!=null){
				mTimerTask.cancel();
				mTimerTask = null;
			}
			if(!dcDone) {dc.cancel();}
		}
	  
	  /**
	   * Releases what onCreate acquired: the receiver, both shared sockets and the database;
	   * worker threads check db.isOpen() only when they start.
	   */
	  protected void onDestroy() {
		    active=false;
			super.onDestroy();
			unregisterReceiver(receiver);
			if(cmdSocket != null) cmdSocket.close();
			if(getSocket != null) getSocket.close();
			if(db != null){
				db.close();
			}
		}
	  
	  @SuppressWarnings("deprecation")
	  private void wifiEnhance() {
		  try {
				myDialog = new ProgressDialog(this);
				myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) { 
					}
				});
				myDialog.setCanceledOnTouchOutside(false); 
				myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				myDialog.setTitle(getResources().getString(R.string.pleaseWait));
				myDialog.setMessage(getResources().getString(R.string.setting));
				myDialog.setMax(100);
				myDialog.setIndeterminate(true);
				myDialog.setCancelable(false);
				myDialog.show();
				
				//发送中继命令
				BrThread br = new BrThread();
				br.start();
				
				SharedPreferences user_info = getSharedPreferences("user_info", MODE_PRIVATE);
				if(isOpenBr){
					isOpenBr = false;
					user_info.edit().putString("dev_br", "close").commit();
					wifiEnhanceView.setImageDrawable(getResources().getDrawable(R.drawable.wifi_enhance_off));
					wifiEnhanceBtn.setChecked(false);
				}
				else{
					isOpenBr = true;
					user_info.edit().putString("dev_br", "open").commit();
					wifiEnhanceView.setImageDrawable(getResources().getDrawable(R.drawable.wifi_enhance_on));
					wifiEnhanceBtn.setChecked(true);
				}
		  } catch (Exception e) {
				
			}
	  }
	 
	  /**
	   * Rewrites this MAC's row with only the state changed, copying port, IP (column 3 here),
	   * type, word and second from the same row.
	   */
	  public void db_state_update(String state) {
		      if(db.isOpen()) {
					Cursor myCursorS = db.select();
					String dev_ip_u; String dev_port_u; String dev_type; String dev_word_u; int dev_second;
					while (myCursorS.moveToNext()) {
						if (dev_mac.equals(myCursorS.getString(2))) {		
							dev_ip_u = myCursorS.getString(3);
				    		dev_port_u = myCursorS.getString(1);
				    		dev_word_u = myCursorS.getString(6);
				    		dev_second = myCursorS.getInt(7);
				    		dev_type = myCursorS.getString(5);
							db.update(dev_mac,
							dev_port_u,
							dev_mac,
							dev_ip_u,
							state,
							dev_type, dev_word_u, dev_second);
							break;
					    }
					}
					myCursorS.close();
				}
	  }
	  
	  /*
	   * 返回 时:分 格式的时间
	   */
	  public String showTime(String time){
		  String[] dateTime=time.split("-");
		  String[] thetime=dateTime[3].split(":");
		  return thetime[0]+":"+thetime[1];
	  }

	  /**
	   * On RESULT_OK the state is re-read from column 4 and the main page rebuilt; result code 1
	   * passes RESULT_OK on to the caller and closes this screen; nothing happens when the
	   * database is closed.
	   */
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
		  if (db.isOpen()) {
			  switch (requestCode) {
       	  		case REQUEST_DEVICE_TASK:
       	  			if (resultCode == Activity.RESULT_OK) {
                		Cursor myCursor = db.select();
                		while (myCursor.moveToNext()) {
                			if (myCursor.getString(2).equals(dev_mac)) {
                				dev_state = myCursor.getString(4);
                				break;
                			}
                		}
       	  				startUp();
       	  				break;
       	  			}
       	  			if (resultCode == 1) {
       	  				Intent intent = new Intent();
       	  				DeviceActivity.this.setResult(RESULT_OK, intent);
       	  				finish();
       	  			}
       	  			break;
       	  		default:
       	  			break;
			  }
		  }
	  }
	  
	  /**
	   * Countdown for the pending delay task that showTitle starts; the constructor clears dcDone,
	   * and onFinish sets it again after painting the target state and saving it.
	   */
	  class DelayCount extends CountDownTimer {
	      public DelayCount(long millisInFuture, long countDownInterval) {
	          super(millisInFuture, countDownInterval);
	          dcDone = false;
	      }
	      @Override
	      public void onFinish() {
	    	  delayTitle.setText("");  
	    	  delayTitle.setVisibility(View.INVISIBLE);
	    	  if (delayOperation.equals(getResources().getString(R.string.open))) {
	    		  deviceBg.setBackgroundResource(R.drawable.device_on);
	    		  deviceOp.setBackgroundResource(R.drawable.key_on);
	    		  img_off.setBackgroundResource(R.drawable.img_on);
	    		  dev_state = "open";
	    	  }else {
	    		  deviceBg.setBackgroundResource(R.drawable.device_off);
	    		  deviceOp.setBackgroundResource(R.drawable.key_off);
	    		  img_off.setBackgroundResource(R.drawable.img_off);
	    		  dev_state = "close";
	    	  }
	    	  dcDone = true;
	    	  //update db
	    	  if(db.isOpen()){
	    		  db_state_update(dev_state);
	    	  }
	      }
	   
	      @Override
	      public void onTick(long millisUntilFinished) {
	    	  delayTitle.setVisibility(View.VISIBLE);  
	    	  // Whole minutes are shown while at least a minute is left, seconds after that:
	    	  // 150,000 ms shows 2 minutes and 45,000 ms shows "0:45".
	    	  if(millisUntilFinished/60000>0) 
	    		  delayTitle.setText(getResources().getString(R.string.delayTask)+"："+millisUntilFinished / 60000 + getResources().getString(R.string.minutesLater)+" "+delayOperation);
	    	  else
	    		  delayTitle.setText(getResources().getString(R.string.delayTask)+"：0:" + millisUntilFinished/1000+getResources().getString(R.string.secondsLater)+" "+delayOperation);
	      }
	  }
	           
	  //查找延时任务，启动倒计时显示
	  public void showTitle() {
		  String delayTime="";

		  for (int i=0;i < listNum;i++){
			  if (timerList[i] != null) {
				  String[] temp = timerList[i].split("#");      				
				  if(temp[1].equals("1023") && temp[2].equals("y")){
					  if (temp[4].equals("y")) {
						  delayTime = temp[3];
						  delayOperation=getResources().getString(R.string.open);
						  break;
					  } 
					  else if (temp[6].equals("y")) {
						  delayTime = temp[5];
						  delayOperation=getResources().getString(R.string.close);
						  break;
					  }
				  }
			  }
		  }
        			
		if(!delayTime.equals("")) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
			try {
				Date dt = fmt.parse(delayTime);
				long dtTime = dt.getTime();
				Date cur = new Date(System.currentTimeMillis());
				long curTime = cur.getTime();

				if(curTime < dtTime) {
					long t = dtTime-curTime; 
					dc = new DelayCount(t,1000);
					dc.start();   
				} 
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
  }//end of show title

/*返回重复日期中离当天最近的一天与当天相差的天数*/
public int minDay(int day,String repeat) {
	int min=7;

	String[] array=repeat.split(",");
	for(int i=0;i<array.length;i++) {
		int rday=Integer.valueOf(array[i]);
		if(rday<day){
			if(rday+7-day<min) {
				min=rday+7-day;
			}
		} else if(day<rday) {
			if(rday-day<min) {
				min=rday-day;
			}
		} else {
			min=0;
		}
	}
	return min;
	
}
/*返回重复日期中当天之后的下一天，当天不在重复日期中时返回8*/
public int nextDay(int day,String repeat) {
	 
	String[] array=repeat.split(",");
	if(Integer.valueOf(array[array.length-1])==day) {
		return Integer.valueOf(array[0]);
	}
	for(int i=0;i<array.length;i++) {
		if(Integer.valueOf(array[i])==day) {
			return Integer.valueOf(array[i+1]);
		}
	}
	return 8;
}
/**
 * 0 maps to "today" and 1 to 7 to Sunday through Saturday, matching Calendar.DAY_OF_WEEK; any
 * other value gives an empty string.
 */
public String changeDate(int day) {
	String opDay="";
	switch(day){
		case 0:
			opDay=getResources().getString(R.string.today);
			break;
		case 1:
			opDay=getResources().getString(R.string.sunday);
			break;
		case 2:
			opDay=getResources().getString(R.string.monday);
			break;
		case 3:
			opDay=getResources().getString(R.string.tuesday);
			break;
		case 4:
			opDay=getResources().getString(R.string.wednesday);
			break;
		case 5:
			opDay=getResources().getString(R.string.Thursday);
			break;
		case 6:
			opDay=getResources().getString(R.string.friday);
			break;
		case 7:
			opDay=getResources().getString(R.string.saturday);
			break;
		default:
			break;
	}
	return opDay;
}
/**
 * True only when the "HH:mm:ss" time is strictly later today; at 10:15:30, "10:15:45" is true and
 * "10:15:30" is false, and the seconds field is read only when hour and minute match.
 */
public boolean compareTime(String time) {
	boolean result=false;
	String[] times=time.split(":");
	if(times.length>=2) {
		Calendar cmpC = Calendar.getInstance();
		int cmpHour = cmpC.get(Calendar.HOUR_OF_DAY);
		int cmpMinute = cmpC.get(Calendar.MINUTE);
		int cmpSecond = cmpC.get(Calendar.SECOND);
		if(Integer.valueOf(times[0])>cmpHour){
			result=true;
		}
		else{
			if(Integer.valueOf(times[0])==cmpHour){
				if(Integer.valueOf(times[1])>cmpMinute){
					result=true;
				}
				else{
					if(Integer.valueOf(times[1])==cmpMinute) {
						if(Integer.valueOf(times[2])>cmpSecond){
							result=true;
						}
					}
				}
			}
		}
	}
	return result;
	
}
/**
 * Scans the enabled non-delay tasks, finds for each one the day offset and time of its next open
 * or close, and keeps the earliest; it returns "open", "close" or "none" and leaves the winner's
 * time and day label in timeMin and timeDate.
 */
public String minTimer() {
		// 700000*1000 = 7×10^8 ms, about 8.1 days, and it never shrinks, so it only drops one-time
		// tasks further away than that rather than tracking the minimum.
		long mintime = 700000*1000;
		String minOperation = "none";
		int openDate_local=8;
		int closeDate_local=8;
		int timeDate_local=8;
		String openTime="23:59";
		String closeTime="23:59";
		// "99:99" sorts after any "HH:mm", so the first task to match the starting day offset
		// always wins the time comparison.
		String timeMin_local="99:99";
		boolean overset=true;
		
		SimpleDateFormat fmt=new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
		
		//获取当前时间
		Date cur = new Date(System.currentTimeMillis());
		long now = cur.getTime();
		
        Calendar calendar = Calendar.getInstance();
        
		int mDay=calendar.get(Calendar.DAY_OF_WEEK);
		for (int i=0;i < listNum;i++){
			if (timerList[i] != null) {
				String[] timeArray = timerList[i].split("#");
				if(!timeArray[2].equals("n")&&!timeArray[1].equals("1023")) { //跳过未启用的任务和延时任务
					calendar.setTimeInMillis(System.currentTimeMillis());
					
					// "0" in the repeat field marks a one-time task: its full timestamp must lie
					// in the future, and the offset is its weekday minus today's.
					if (timeArray[7].equals("0")) {
						//不重复的定时
						if (timeArray[4].equals("y")) {
							try {
							    Date set = fmt.parse(timeArray[3]);
							    long sTime = set.getTime();
								if (sTime > now) {
								    if (sTime-now < mintime) {
									    calendar.setTime(set);
									    int sday = calendar.get(Calendar.DAY_OF_WEEK);
									    openDate_local=sday - mDay;
									    openTime= showTime(timeArray[3]);
									    overset=false;
								    }
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						if (timeArray[6].equals("y")) {
							try {
							    Date set = fmt.parse(timeArray[5]);
							    long sTime = set.getTime();
							    if (sTime > now) {
								    if (sTime-now < mintime) {
									    calendar.setTime(set);
									    int sday = calendar.get(Calendar.DAY_OF_WEEK);
									    closeDate_local=sday - mDay;
									    closeTime= showTime(timeArray[5]);
									    overset=false;
								    }
							    }
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					} else {
						//重复定时：计算距离下次执行的天数
						overset=false;
						int ret;
						int nextret;
						if (timeArray[4].equals("y")) {
							try {
							    fmt.parse(timeArray[3]);
							    String[] times=timeArray[3].split("-");
							    ret =minDay(mDay,timeArray[7]);
							    openTime= showTime(timeArray[3]);
							    // If the time is still ahead today, or the nearest repeat day is
							    // not today, minDay's offset is used; otherwise today's run has
							    // passed and nextDay finds the next one, so on Monday (2) with
							    // "2,4" the offset is 4-2=2.
							    if((compareTime(times[3])==true)||(ret!=0)){
								    openDate_local=ret;
							    }
							    else{
								    nextret=nextDay(mDay,timeArray[7]);
								    
							    	if(nextret>mDay) {
								    openDate_local=nextret-mDay;
								    } else {
								    openDate_local=nextret+7-mDay;
								    }
							    }
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						if (timeArray[6].equals("y")) {
							try {
							    fmt.parse(timeArray[5]);
							    String[] times=timeArray[5].split("-");
							    ret =minDay(mDay,timeArray[7]);
							    closeTime= showTime(timeArray[5]);
							    if((compareTime(times[3])==true)||(ret!=0)){
								    closeDate_local=ret;
							    }
							    else{
								    nextret=nextDay(mDay,timeArray[7]);
							    	if(nextret>mDay) {
								    closeDate_local=nextret-mDay;
								    } else {
								    closeDate_local=nextret+7-mDay;	
								    }
							    }
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}				
					
					//比较打开和关闭，取较早的一个
					int tempDate;
					String tempTime="23:59";
					boolean opOpen=true;
					// 9 is above the starting best of 8, so a task with neither action set never
					// becomes the nearest.
					tempDate=9;
					
					// With both actions set, the smaller day offset wins; on a tie the earlier
					// "HH:mm" wins, so "07:00" open beats "22:00" close, and equal times pick
					// open.
					if(timeArray[4].equals("y")&&timeArray[6].equals("y")&&(overset==false)){								
						if(openDate_local<closeDate_local){
							tempDate=openDate_local;
							tempTime=openTime;
							opOpen=true;
						}else{
							if(openDate_local>closeDate_local){
								tempDate=closeDate_local;
								tempTime=closeTime;
								opOpen=false;
							}else{
								if(openTime.compareTo(closeTime)>0){
									tempDate=closeDate_local;
									tempTime=closeTime;
									opOpen=false;
								}
								else{
									tempDate=openDate_local;
									tempTime=openTime;
									opOpen=true;
								}
							}
						}
					}else if(timeArray[4].equals("y")&&timeArray[6].equals("n")&&(overset==false)) {
						
						tempDate=openDate_local;
						tempTime=openTime;
						opOpen=true;
						
					}else if(timeArray[4].equals("n")&&timeArray[6].equals("y")&&(overset==false)) {
						tempDate=closeDate_local;
						tempTime=closeTime;
						opOpen=false;
					}
					// A smaller offset replaces the best; an equal offset replaces it when the
					// time is equal or earlier, so among equal times the later slot wins.
					if(tempDate<timeDate_local){
						timeDate_local=tempDate;
						timeMin_local=tempTime;
						timeMin = tempTime;
						if(opOpen)  {
							minOperation="open";
							}else{
							minOperation="close";
								}
						// Turns today plus the offset back into a weekday: Friday (6) plus 3 is 9,
						// and 9-7 gives 2, Monday.
						if((tempDate+mDay)>7){
							timeDate = changeDate((mDay+tempDate-7));
						} else {
							timeDate = changeDate((mDay+tempDate));
						}
						
					} else if(tempDate==timeDate_local) {
						if(tempTime.compareTo(timeMin_local)<=0){
							timeDate_local=tempDate;
							timeMin_local=tempTime;
							timeMin=tempTime;
							if(opOpen)  {
								minOperation="open";
								}else{
								minOperation="close";
									}
							if((tempDate+mDay)>7){
								timeDate = changeDate((mDay+tempDate-7));
							} else {
								timeDate = changeDate((mDay+tempDate));
							}
						}
					}
				}
			} else {
				Log.v("===error===","===error===");
				GetThread gt = new GetThread();
				gt.start();
				break;
			}
		}	

		return minOperation;
  }

	/**
	 * Builds nothing while the activity is stopped; callers pass null as the negative label.
	 */
	private void showDialog(String msg, String title, String positive, String negative) {
		if (active) {
			CustomDialog2.Builder builder = new CustomDialog2.Builder(this);
			builder.setMessage(msg);
			builder.setTitle(title);
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * On the main page Back waits for a running GetThread, sets RESULT_OK and stops the timers
	 * before finishing; on a sub-page it rebuilds the main page; either way it returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (rootPage) {
				if(getCmdLock){
					//等待获取线程退出
					getBack = true;
					try {
						throw new Exception();
					} catch (Exception e) {
						e.printStackTrace();
					}
					while(!backOk){
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				Intent intent = new Intent();
				DeviceActivity.this.setResult(RESULT_OK, intent);
				if(mTimer!=null){
					mTimer.cancel();
					mTimer = null;
				}
				if(mTimerTask!=null){
					mTimerTask.cancel();
					mTimerTask = null;
				}
				if(!dcDone) {dc.cancel();}
				finish();
			} else {
				startUp();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onAttachedToWindow() {
		// Sets the window type only on versions before ICE_CREAM_SANDWICH.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		super.onAttachedToWindow();
	}

	@SuppressWarnings("deprecation")
	private void changeElectricityState(int eNum) {
		if (eNum < 10) {
			electricityPic.setImageDrawable(getResources().getDrawable(R.drawable.e_0));
		} else if (10 <= eNum && eNum < 20) {
			electricityPic.setImageDrawable(getResources().getDrawable(R.drawable.e_10));
		} else if (20 <= eNum && eNum < 30) {
			electricityPic.setImageDrawable(getResources().getDrawable(R.drawable.e_20));
		} else if (30 <= eNum && eNum < 40) {
			electricityPic.setImageDrawable(getResources().getDrawable(R.drawable.e_30));
		} else if (40 <= eNum && eNum < 50) {
			electricityPic.setImageDrawable(getResources().getDrawable(R.drawable.e_40));
		} else if (50 <= eNum && eNum < 60) {
			electricityPic.setImageDrawable(getResources().getDrawable(R.drawable.e_50));
		} else if (60 <= eNum && eNum < 70) {
			electricityPic.setImageDrawable(getResources().getDrawable(R.drawable.e_60));
		} else if (70 <= eNum && eNum < 80) {
			electricityPic.setImageDrawable(getResources().getDrawable(R.drawable.e_70));
		} else if (80 <= eNum && eNum < 90) {
			electricityPic.setImageDrawable(getResources().getDrawable(R.drawable.e_80));
		} else if (90 <= eNum && eNum < 95) {
			electricityPic.setImageDrawable(getResources().getDrawable(R.drawable.e_90));
		} else if (95 <= eNum) {
			electricityPic.setImageDrawable(getResources().getDrawable(R.drawable.e_100));
		}
	}

	  //设置中继模式
	  private class BrThread extends Thread {
		DatagramSocket cmdSocket;
		String confirmData;
		int confirmTimes;
		String dev_type;
		boolean errPassword;
		String host_ip;

		/**
		 * Two-step relay change: it sends the opposite of dev_br with "%brmode" and waits for a
		 * reply whose field 4 is "back" and whose field 3 is "confirm#..." without "failed", then
		 * sends that confirm string back and expects "open" or "close"; the WAN server on port
		 * 45398 is tried first, the LAN address second.
		 */
		public void run() {
			if (db.isOpen() && !cmdLock) {
				cmdLock = true;
				errPassword = false;
				String cmd;
				if (dev_br.equals("open")) {
					cmd = "close";
				} else {
					cmd = "open";
				}
				Cursor myCursor = db.select();
				boolean getAck = false;
				while(myCursor.moveToNext()){
					if(dev_mac.equals(myCursor.getString(2))) {
						dev_ip = SmartwifiActivity.ip;
						dev_port = myCursor.getString(1);
						dev_word = myCursor.getString(6);
						dev_type=myCursor.getString(5);
						break;
					}
				}
				try {
					cmdSocket = new DatagramSocket();
					cmdSocket.setSoTimeout(1000);
				} catch (SocketException e) {
					e.printStackTrace();
				}
				// isInet always equals isDirectThread, so the WAN branch runs only for a
				// non-direct connection while GetElectricityService.canConnect is true.
				boolean isInet = true;
				if(!isDirectThread) {
					isInet = false;
				}
				int repeat_time = 0;
				confirmTimes=0;
				byte[] backbuf;
				if(!isDirectThread && !isInet && GetElectricityService.canConnect){ //使用中继模式
					try {
						InetAddress x = InetAddress.getByName("server.example");
						host_ip=x.getHostAddress();
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
					}
					// The loop ends on a confirm, on "retry" (taken as a wrong password), after
					// three timeouts through repeat_time, or after three unexpected payloads
					// through confirmTimes.
					while(!getAck && !errPassword && host_ip != null) {
						try {
							InetAddress address = InetAddress.getByName(host_ip); //WAN
							String udp_cmd= "wan_phone%"+dev_mac+"%"+dev_word+"%"+cmd+"%brmode";
							byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
							DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length, address, 45398);
							cmdSocket.send(datapacket);
						} catch (IOException e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.obj = "br_send error";
							mHandler.sendMessage(msg);
						}
						backbuf = new byte[1024];
						DatagramPacket backPacket = new DatagramPacket(backbuf, backbuf.length);
						try {
							cmdSocket.receive(backPacket);
							int len = backPacket.getLength();
							String backMsg =jnic.decode(backbuf,len);
							String[] back_data = backMsg.split("%");
							// A reply not marked "back" is skipped and the command resent without
							// counting toward either limit.
							if (!back_data[4].equals("back")) {
								continue;
							}
							dev_br = back_data[3];
							if (dev_br.equals("retry")) {
								Message msg = new Message();
								msg.obj = "br_error password";
								mHandler.sendMessage(msg);
								errPassword = true;
							} else {
								String[] parts = dev_br.split("#");
								if (parts[0].equals("confirm") && !parts[1].equals("failed")) {
									confirmData = dev_br; //confirmData代表正确时的指示命令
									getAck = true;
									continue;
								}
								confirmTimes++;
								if (confirmTimes <= 2) {
									continue;
								}
							}
						} catch (IOException e) {
							repeat_time++;
							if (repeat_time <= 2) {
								continue;
							}
						}
						break;
					}
					// Step two sends the stored confirm string; repeat_time is not reset, so
					// timeouts from both WAN steps share one limit of three.
					if(getAck) {
						getAck = false;
						confirmTimes=0;
						while(!getAck && !errPassword) {
							try {
								InetAddress address = InetAddress.getByName(host_ip); //WAN
								String udp_cmd= "wan_phone%"+dev_mac+"%"+dev_word+"%"+dev_br+"%brmode";
								byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
								DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length, address, 45398);
								cmdSocket.send(datapacket);
							} catch (IOException e) {
								e.printStackTrace();
								Message msg = new Message();
								msg.obj = "br_send error";
								mHandler.sendMessage(msg);
							}
							backbuf = new byte[1024];
							DatagramPacket backPacket = new DatagramPacket(backbuf, backbuf.length);
							try {
								cmdSocket.receive(backPacket);
								int len = backPacket.getLength();
								String backMsg =jnic.decode(backbuf,len);
								String[] back_data = backMsg.split("%");
								if (back_data[4].equals("back")) {
									dev_br = back_data[3];
									if (dev_br.equals("retry")) {
										Message msg = new Message();
										msg.obj = "br_error password";
										mHandler.sendMessage(msg);
										errPassword = true;
										break;
									}
									// Any payload other than "open" or "close" restores dev_br to
									// the confirm string, so the next send repeats it.
									if (!dev_br.equals("open") && !dev_br.equals("close")) {
										dev_br = confirmData;
										confirmTimes++;
										if (confirmTimes > 2) {
											break;
										}
									} else {
										getAck = true;
									}
								}
							} catch (IOException e) {
								repeat_time++;
								if (repeat_time>2) {
									break;
								}
							}
						}
					}
				}
				
				//发送内网命令
				repeat_time = 0;
				confirmTimes=0;
				// Stays true only if the LAN loop is skipped because the WAN path already
				// succeeded, which also skips the second LAN step.
				boolean is3GOK = true;
				while(!getAck && !errPassword) {
					is3GOK = false;
					try {
						InetAddress address = InetAddress.getByName(dev_ip);
						String udp_cmd= "lan_phone%"+dev_mac+"%"+dev_word+"%"+cmd+"%brmode";
						byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
						DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length, address, Integer.valueOf(dev_port));
						cmdSocket.send(datapacket);
					} catch (IOException e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.obj = "br_send error";
						mHandler.sendMessage(msg);
					}
					try {
						backbuf = new byte[1024];
						DatagramPacket replyPacket = new DatagramPacket(backbuf, backbuf.length);
						cmdSocket.receive(replyPacket);
						int len = replyPacket.getLength();
						String backMsg =jnic.decode(backbuf,len);
						String[] back_data = backMsg.split("%");
						if (!back_data[4].equals("back")) {
							continue;
						}
						dev_br = back_data[3];
						if (dev_br.equals("retry")) {
							Message msg = new Message();
							msg.obj = "error password";
							mHandler.sendMessage(msg);
							errPassword = true;
						} else {
							String[] parts = dev_br.split("#");
							if (parts[0].equals("confirm") && !parts[1].equals("failed")) {
								confirmData = dev_br; //confirmData代表正确时的指示命令
								getAck = true;
								continue;
							}
							confirmTimes++;
							if (confirmTimes <= 2) {
								continue;
							}
						}
					} catch (IOException ee) {
						repeat_time++;
						if (repeat_time <= 2) {
							continue;
						}
					}
					break;
				}
				if(getAck && !is3GOK) {
					getAck = false;
					confirmTimes=0;
					while(!getAck && !errPassword) {
						try {
							InetAddress address = InetAddress.getByName(dev_ip);
							String udp_cmd= "lan_phone%"+dev_mac+"%"+dev_word+"%"+dev_br+"%brmode";
							byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
							DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length, address, Integer.valueOf(dev_port));
							cmdSocket.send(datapacket);
						} catch (IOException e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.obj = "br_send error";
							mHandler.sendMessage(msg);
						}
						try {
							backbuf = new byte[1024];
							DatagramPacket replyPacket = new DatagramPacket(backbuf, backbuf.length);
							cmdSocket.receive(replyPacket);
							int len = replyPacket.getLength();
							String backMsg =jnic.decode(backbuf,len);
							String[] back_data = backMsg.split("%");
							if (back_data[4].equals("back")) {
								dev_br = back_data[3];
								if (dev_br.equals("retry")) {
									Message msg = new Message();
									msg.obj = "br_error password";
									mHandler.sendMessage(msg);
									errPassword = true;
									break;
								}
								if (!dev_br.equals("open") && !dev_br.equals("close")) {
									dev_br = confirmData;
									confirmTimes++;
									if (confirmTimes > 2) {
										break;
									}
								} else {
									getAck = true;
								}
							}
						} catch (IOException ee) {
							repeat_time++;
							if (repeat_time>2) {
								break;
							}
						}
					}
				}
				// "br_ok" makes the handler show the success dialog; any other result reports
				// "get_state_timeout".
				Message msg = new Message();
				if (getAck) {
					msg.obj = "br_ok";
				} else {
					msg.obj = "get_state_timeout";
				}
				// A run that ends without "open" or "close" restores dev_br from dev_br_globle; a
				// confirmed value becomes the new dev_br_globle.
				if (!dev_br.equals("open") && !dev_br.equals("close")) {
					dev_br = dev_br_globle;
				} else {
					dev_br_globle = dev_br;
				}
				cmdSocket.close();
				mHandler.sendMessage(msg);
				cmdLock = false;
				return;
			}
		}
	  }

	  //刷新设备开关状态
	  private class GetOperationThread extends Thread {
		DatagramSocket cmdSocket;
		String host_ip;
		String sendcmd;

		GetOperationThread(String cmd) {
			sendcmd = cmd;
		}

		/**
		 * Sends sendcmd once per try and takes field 3 as the on/off state when field 4 is "rack";
		 * WAN first, then LAN; the 2000 ms socket timeout means about three silent tries end each
		 * path.
		 */
		public void run() {
			if (db.isOpen() && !opCmdLock) {
				opCmdLock = true;
				int dev_second = 0;
				String TYPE = null;
				Cursor myCursor = db.select();
				boolean getAck = false;
				while(myCursor.moveToNext()){
					if(dev_mac.equals(myCursor.getString(2))) {
						dev_ip = SmartwifiActivity.ip;
						dev_port = myCursor.getString(1);
						dev_state = myCursor.getString(4);
						dev_second = myCursor.getInt(7);
						TYPE = myCursor.getString(5);
						break;
					}
				}
				try {
					cmdSocket = new DatagramSocket();
					cmdSocket.setSoTimeout(2000);
				} catch (SocketException e2) {
					e2.printStackTrace();
				}
				boolean isInet = true;
				if(!isDirectThread) {
					isInet = false;
				}
				int repeat_time = 0;
				byte[] backbuf;
				if(!isInet && GetElectricityService.canConnect){
					try {
						InetAddress x = InetAddress.getByName("server.example");
						host_ip=x.getHostAddress();
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
					}
					getAck = false;
					while(!getAck && host_ip != null) {
						try {
							InetAddress address = InetAddress.getByName(host_ip); //WAN
							String udp_cmd= "wan_phone%"+dev_mac+"%"+dev_word+"%"+sendcmd;
							byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
							DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length, address, 45398);
							cmdSocket.send(datapacket);
						} catch (IOException e) {
							e.printStackTrace();
						}
						backbuf = new byte[1024];
						DatagramPacket backPacket = new DatagramPacket(backbuf, backbuf.length);
						try {
							cmdSocket.receive(backPacket);
							int len = backPacket.getLength();
							String[] back_data = jnic.decode(backbuf,len).split("%");
							if (back_data[4].equals("rack")) {
								dev_state = back_data[3];
								dev_state_globle = dev_state;
								getAck = true;
							}
						} catch (IOException e) {
							repeat_time++;
							if (repeat_time>2) {
								break;
							}
						}
					}
				}
				
				//发送内网命令
				repeat_time = 0;
				// A received reply always leads to a resend, whether or not it matched, so only
				// timeouts count toward the limit of three.
				while(!getAck) {
					try {
						InetAddress address = InetAddress.getByName(dev_ip);
						String udp_cmd= "lan_phone%"+dev_mac+"%"+dev_word+"%"+sendcmd;
						byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
						DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length, address, Integer.valueOf(dev_port));
						cmdSocket.send(datapacket);
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						backbuf = new byte[1024];
						DatagramPacket replyPacket = new DatagramPacket(backbuf, backbuf.length);
						cmdSocket.receive(replyPacket);
						int len = replyPacket.getLength();
						String[] back_data = jnic.decode(backbuf,len).split("%");
						if (back_data.length > 4 && back_data[4].equals("rack")) {
							dev_state = back_data[3];
							dev_state_globle = dev_state;
							getAck = true;
						}
						continue;
					} catch (IOException e) {
						repeat_time++;
						if (repeat_time <= 2) {
							continue;
						}
					}
					break;
				}
				cmdSocket.close();
				Message msg = new Message();
				// On success the new state is saved and read back from the row before "devDone" is
				// posted; if the row cannot be found, the message is posted straight away.
				if (getAck) {
					msg.obj = "devDone";
					if(db.isOpen()) db.update(dev_mac,
							dev_port,
							dev_mac,
							dev_ip,
							dev_state,
							TYPE, dev_word, dev_second);
					Cursor myCursor1 = db.select();
					do {
						if (!myCursor1.moveToNext()) {
							mHandler.sendMessage(msg);
							opCmdLock = false;
							return;
						}
					} while (!dev_mac.equals(myCursor1.getString(2)));
					dev_state = myCursor1.getString(4);
					dev_state_globle = dev_state;
					dev_word = myCursor1.getString(6);
				} else {
					msg.obj = "get_state_timeout";
					// On failure "off" is written into the state column and "get_state_timeout" is
					// reported.
					if(db.isOpen()) db.update(dev_mac,
							dev_port,
							dev_mac,
							dev_ip,
							"off",
							TYPE, dev_word, dev_second);
				}
				mHandler.sendMessage(msg);
				opCmdLock = false;
				return;
			}
		}
	  }

	  //获取设备信息和定时任务列表
	  private class GetThread extends Thread {
		String dev_type;
		boolean errPassword;
		boolean getNum;
		String host_ip;

		/**
		 * Fetches "check#total" (task count, device time and versions, reply tag "tack"), then
		 * walks the tasks with "check#k", whose replies start with "alarm" and name the next task
		 * in field 8; every send and receive is followed by a getBack check so Back can stop the
		 * walk.
		 */
		public void run() {
			if (db.isOpen()) {
				errPassword = false;
				getNum = false;
				int dev_second = 0;
				String cmd = "check#total";
				if (!getCmdLock) {
					getCmdLock = true;
					Cursor myCursor = db.select();
					boolean getAck = false;
					while(myCursor.moveToNext()){
						if(dev_mac.equals(myCursor.getString(2))) {
							dev_ip = SmartwifiActivity.ip;
							dev_port = myCursor.getString(1);
							dev_word = myCursor.getString(6);
							dev_type = myCursor.getString(5);
							dev_second = myCursor.getInt(7);
							break;
						}
					}
					boolean isInet = true;
					if(!isDirectThread) {
						isInet = false;
					}
					int repeat_time = 0;
					int errRetrun;
					byte[] backbuf;
					int listLoop;
					if(!isDirectThread && !isInet && GetElectricityService.canConnect){ //使用中继模式
						try {
							InetAddress x = InetAddress.getByName("server.example");
							host_ip=x.getHostAddress();
						} catch (UnknownHostException e1) {
							e1.printStackTrace();
						}
						errRetrun = 0;
						//获取任务总数和设备版本信息
						while(!getAck && !errPassword && host_ip != null) {
							cmd = "check#total";
							try {
								InetAddress address = InetAddress.getByName(host_ip); //WAN
								String udp_cmd= "wan_phone%"+dev_mac+"%"+dev_word+"%"+cmd+"%timer";
								byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
								DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length, address, 45398);
								getSocket.send(datapacket);
							} catch (IOException e) {
								if (getBack) {
									getCmdLock = false;
									backOk = true;
									return;
								}
								e.printStackTrace();
								Message msg = new Message();
								msg.obj = "send error";
								mHandler.sendMessage(msg);
							}
							backbuf = new byte[1024];
							DatagramPacket backPacket = new DatagramPacket(backbuf, backbuf.length);
							try {
								getSocket.receive(backPacket);
								if (getBack) {
									getCmdLock = false;
									backOk = true;
									return;
								}
								int len = backPacket.getLength();
								String backMsg =jnic.decode(backbuf,len);
								String[] back_data = backMsg.split("%");
								System.out.println("getAll: " + back_data[3]);
								if (!back_data[4].equals("tack")) {
									continue;
								}
								dev_state = back_data[3];
								if (!dev_state.equals("retry")) {
									String[] str = dev_state.split("#");
									if (str[0].equals("check")) {
										// Clamps the count: "check#25" gives min(max(25,0),20)=20
										// and "-3" gives 0.
										listNum = Math.min(Math.max(Integer.parseInt(str[1]), 0), timerList.length);
										getNum = true;
										getAck = true;
									} else {
										errRetrun++;
										if (errRetrun > 2) {
											break;
										}
									}
									hardV = "";
									softV = "";
									deviceTime = "";
									// A reply such as "check#3#T#S#H" has five fields, giving
									// deviceTime T, softV S and hardV H; shorter replies leave all
									// three blank.
									if (str.length > 4) {
										deviceTime = str[2];
										hardV = str[4];
										softV = str[3];
									}
									continue;
								}
								//revise flag in database
								if(db.isOpen()) db.update(dev_mac,
										dev_port,
										dev_mac,
										dev_ip,
										dev_state,
										dev_type, dev_word, dev_second);
								Message msg = new Message();
								msg.obj = "error password";
								mHandler.sendMessage(msg);
								errPassword = true;
							} catch (IOException e) {
								if (getBack) {
									getCmdLock = false;
									backOk = true;
									return;
								}
								repeat_time++;
								if (repeat_time <= 2) {
									continue;
								}
							}
							break;
						}
						//逐条获取定时任务
						if (getAck && !isInet && GetElectricityService.canConnect) {
							getAck = false;
							while(!getAck && !errPassword) {
								listLoop = 1;
								// Linked walk through the tasks: the reply to task k goes into
								// slot k-1, then k becomes field 8 plus 1; a number outside
								// 1..listNum ends the walk with getAck set, and a number above 10
								// is held to slot 9.
								while (listLoop <= listNum) {
									if (getBack) {
										getCmdLock = false;
										backOk = true;
										return;
									}
									cmd = "check#" + Integer.toString(listLoop);
									try {
										InetAddress address = InetAddress.getByName(host_ip); //WAN
										String udp_cmd= "wan_phone%"+dev_mac+"%"+dev_word+"%"+cmd+"%timer";
										byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
										DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length, address, 45398);
										getSocket.send(datapacket);
									} catch (IOException e) {
										if (getBack) {
											getCmdLock = false;
											backOk = true;
											return;
										}
										e.printStackTrace();
										Message msg = new Message();
										msg.obj = "send error";
										mHandler.sendMessage(msg);
									}
									backbuf = new byte[1024];
									DatagramPacket backPacket = new DatagramPacket(backbuf, backbuf.length);
									try {
										getSocket.receive(backPacket);
										int len = backPacket.getLength();
										String backMsg =jnic.decode(backbuf,len);
										String[] back_data = backMsg.split("%");
										System.out.println("alarm: " + back_data[3]);
										if (back_data[3].startsWith("alarm")) {
											if (!back_data[4].equals("tack")) {
												continue;
											}
											dev_state = back_data[3];
											if (dev_state.equals("retry")) {
												if(db.isOpen()) db.update(dev_mac,
														dev_port,
														dev_mac,
														dev_ip,
														dev_state,
														dev_type, dev_word, dev_second);
												Message msg = new Message();
												msg.obj = "error password";
												mHandler.sendMessage(msg);
												errPassword = true;
											} else {
												String[] str = dev_state.split("#");
												if (str.length == 9) {
													if (listLoop > 10) {
														listLoop = 10;
														getAck = true;
													}
													timerList[listLoop - 1] = dev_state;
													listLoop = Integer.valueOf(str[8]) + 1;
													if (listLoop < 1 || listLoop > listNum) {
														listLoop = listNum + 1;
														getAck = true;
													}
													continue;
												}
												errRetrun++;
												if (errRetrun <= 2) {
													continue;
												}
											}
										} else {
											errRetrun++;
											if (errRetrun <= 2) {
												continue;
											}
										}
									} catch (IOException e) {
										if (getBack) {
											getCmdLock = false;
											backOk = true;
											return;
										}
										repeat_time++;
										if (repeat_time <= 2) {
											continue;
										}
									}
									break;
								}
								// Ends the outer loop when retries are used up or there are no
								// tasks.
								if (repeat_time > 2 || errRetrun > 2 || listNum == 0) {
									break;
								}
							}
						}
					}
					
					//发送内网命令
					repeat_time = 0;
					errRetrun = 0;
					boolean is3GOK = true;
					while(!getAck && !errPassword) {
						is3GOK = false;
						try {
							InetAddress address = InetAddress.getByName(dev_ip);
							String udp_cmd= "lan_phone%"+dev_mac+"%"+dev_word+"%"+cmd+"%timer";
							byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
							DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length, address, Integer.valueOf(dev_port));
							getSocket.send(datapacket);
						} catch (IOException e) {
							if (getBack) {
								getCmdLock = false;
								backOk = true;
								return;
							}
							e.printStackTrace();
							Message msg = new Message();
							msg.obj = "send error";
							mHandler.sendMessage(msg);
						}
						try {
							backbuf = new byte[1024];
							DatagramPacket replyPacket = new DatagramPacket(backbuf, backbuf.length);
							getSocket.receive(replyPacket);
							int len = replyPacket.getLength();
							String[] back_data = jnic.decode(backbuf,len).split("%");
							if (getBack) {
								getCmdLock = false;
								backOk = true;
								return;
							}
							if (back_data.length <= 4 || !back_data[4].equals("tack")) {
								continue;
							}
							dev_state = back_data[3];
							if (!dev_state.equals("retry")) {
								String[] str = dev_state.split("#");
								if (str[0].equals("check")) {
									listNum = Math.min(Math.max(Integer.parseInt(str[1]), 0), timerList.length);
									getNum = true;
									getAck = true;
								} else {
									errRetrun++;
									if (errRetrun > 2) {
										break;
									}
								}
								hardV = "";
								softV = "";
								deviceTime = "";
								if (str.length > 4) {
									deviceTime = str[2];
									hardV = str[4];
									softV = str[3];
								}
								continue;
							}
							// myCursor is still on the row matched at the start, so column 7
							// belongs to this device.
							dev_second=myCursor.getInt(7);
							//revise flag in database
							if(db.isOpen()) db.update(dev_mac,
									dev_port,
									dev_mac,
									dev_ip,
									dev_state,
									dev_type, dev_word, dev_second);
							errPassword = true;
							Message msg = new Message();
							msg.obj = "error password";
							mHandler.sendMessage(msg);
						} catch (IOException ee) {
							if (getBack) {
								getCmdLock = false;
								backOk = true;
								return;
							}
							repeat_time++;
							if (repeat_time <= 2) {
								continue;
							}
						}
						break;
					}
					errRetrun = 0;
					if(getAck && !is3GOK) {
						getAck = false;
						while(!getAck && !errPassword) {
							listLoop = 1;
							while (listLoop <= listNum) {
								if (getBack) {
									getCmdLock = false;
									backOk = true;
									return;
								}
								cmd = "check#" + Integer.toString(listLoop);
								try {
									InetAddress address = InetAddress.getByName(dev_ip);
									String udp_cmd= "lan_phone%"+dev_mac+"%"+dev_word+"%"+cmd+"%timer";
									byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
									DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length, address, Integer.valueOf(dev_port));
									getSocket.send(datapacket);
								} catch (IOException e) {
									if (getBack) {
										getCmdLock = false;
										backOk = true;
										return;
									}
									e.printStackTrace();
									Message msg = new Message();
									msg.obj = "send error";
									mHandler.sendMessage(msg);
								}
								try {
									backbuf = new byte[1024];
									DatagramPacket replyPacket = new DatagramPacket(backbuf, backbuf.length);
									getSocket.receive(replyPacket);
									if (getBack) {
										getCmdLock = false;
										backOk = true;
										return;
									}
									int len = replyPacket.getLength();
									String[] back_data = jnic.decode(backbuf,len).split("%");
									if (back_data[3].startsWith("alarm")) {
										if (!back_data[4].equals("tack")) {
											continue;
										}
										dev_state = back_data[3];
										if (dev_state.equals("retry")) {
											dev_second=myCursor.getInt(7);
											if(db.isOpen()) db.update(dev_mac,
													dev_port,
													dev_mac,
													dev_ip,
													dev_state,
													dev_type, dev_word, dev_second);
											Message msg = new Message();
											msg.obj = "error password";
											mHandler.sendMessage(msg);
											errPassword = true;
										} else {
											String[] str = dev_state.split("#");
											if (str.length == 9) {
												if (listLoop > 10) {
													listLoop = 10;
													getAck = true;
												}
												timerList[listLoop - 1] = dev_state;
												listLoop = Integer.valueOf(str[8]) + 1;
												if (listLoop < 1 || listLoop > listNum) {
													listLoop = listNum + 1;
													getAck = true;
												}
												continue;
											}
											errRetrun++;
											if (errRetrun <= 2) {
												continue;
											}
										}
									} else {
										errRetrun++;
										if (errRetrun <= 2) {
											continue;
										}
									}
								} catch (IOException ee) {
									if (getBack) {
										getCmdLock = false;
										backOk = true;
										return;
									}
									repeat_time++;
									if (repeat_time <= 2) {
										continue;
									}
								}
								break;
							}
							if (repeat_time > 2 || errRetrun > 2 || listNum == 0) {
								break;
							}
						}
					}
					Message msg = new Message();
					// Success means the walk finished, or the count was fetched and is 0;
					// otherwise "err retrun" when bad payloads ran out and "get timeout" when
					// replies stopped.
					if (!getAck && (listNum != 0 || !getNum)) {
						if (errRetrun > 2) {
							msg.obj = "err retrun";
						} else {
							msg.obj = "get timeout";
						}
					} else {
						msg.obj = "get ok";
					}
					myCursor.close();
					mHandler.sendMessage(msg);
					getCmdLock = false;
					backOk = true;
					// dev_state held raw reply payloads during the run, so it goes back to the
					// last confirmed state.
					dev_state = dev_state_globle;
					return;
				}
			}
		}
	  }
	  
	  private class OperationThread extends Thread {
		DatagramSocket cmdSocket;
		boolean errPassword;
		String host_ip;
		String confirmData;
		int confirmTimes;
        String dev_type;
        
  		/**
  		 * Toggle: the command is the opposite of dev_state and is sent with "%request"; the device
  		 * answers "rack" with "confirm#..." and the confirm string is sent back until "open" or
  		 * "close" arrives; WAN first, then LAN, with a 2000 ms timeout and at most three timeouts
  		 * or bad replies.
  		 */
  		public void run() {
  			if (db.isOpen()) {
  				// Set here without checking the flag first; the key is disabled while a toggle
  				// runs.
  				cmdLock = true;
  				errPassword = false;
  				
  				int dev_second = 0;
  				String cmd;
  				if (dev_state.equals("open")) {
  					cmd = "close";
  				} else {
  					cmd = "open";
  				}
  				
        		Cursor myCursor = db.select();
        		boolean getAck = false;
        		while(myCursor.moveToNext()){
        		   if(dev_mac.equals(myCursor.getString(2))) {
        			   dev_ip = SmartwifiActivity.ip;
        			   dev_port = myCursor.getString(1);
        			   dev_word = myCursor.getString(6);
        			   dev_second=myCursor.getInt(7);
        			   dev_type=myCursor.getString(5);
        			   break;
        		   }
        		}
        					
  				try {
  					cmdSocket = new DatagramSocket();
  					cmdSocket.setSoTimeout(2000);
  				} catch (SocketException e1) {
  					e1.printStackTrace();
  				}
  				
  				//直接采用内网连接时不使用中继
  				boolean isInet = true;
  				if(!isDirectThread) {
  					isInet = false;
  				}
  				int repeat_time = 0;
  				confirmTimes=0;
    			if(!isDirectThread && !isInet && GetElectricityService.canConnect){ //使用中继模式
    				try {
    					InetAddress x = InetAddress.getByName("server.example");
    					host_ip=x.getHostAddress();
    				} catch (UnknownHostException e1) {
    					e1.printStackTrace();
    				}
    				
	    			while(!getAck && !errPassword && host_ip != null) {
	    				try {
	    					InetAddress address = InetAddress.getByName(host_ip); //WAN
	    						String udp_cmd= "wan_phone%"+dev_mac+"%"+dev_word+"%"+cmd+"%request";
	    						byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
	    						DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length, address, 45398);
	    						cmdSocket.send(datapacket);
	    					} catch (IOException e) {
	    						e.printStackTrace();
	    						Message msg = new Message();
	    						msg.obj = "send error";
	    						mHandler.sendMessage(msg);
	    				}
	    				try {
    						byte[] backbuf = new byte[1024];
	    					DatagramPacket backPacket = new DatagramPacket(backbuf, backbuf.length);
	    					cmdSocket.receive(backPacket);						
	    					int len = backPacket.getLength();
	    					String backMsg =jnic.decode(backbuf,len);
	    					String[] back_data = backMsg.split("%");
	    	    			if (back_data[4].equals("rack")) {
	    	    				dev_state = back_data[3];
	    	    				if (dev_state.equals("retry")) {
	    	    					//revise flag in database P1
        		    				if(db.isOpen()) db.update(dev_mac,
        		    						dev_port,
        		    						dev_mac,
        		    						dev_ip,
        		    						dev_state,
        		    						dev_type, dev_word, dev_second);
	    	    					Message msg = new Message();
		  	  						msg.obj = "error password";
		  	  						mHandler.sendMessage(msg);
		  	  						errPassword = true;
	    	    				} else {
	    	    					String[] parts = dev_state.split("#");
	    	    					// A payload that is not a confirm without "failed" is counted,
	    	    					// and the third such payload ends the WAN attempt.
	    	    					if (!(parts[0].equals("confirm") && !(parts[1].equals("failed")))) {
	    	    						confirmTimes++;
	    	    						if (confirmTimes > 2) {
	    	    							break;
	    	    						}
	    	    						continue;
	    	    					} else {
	    	    						confirmData = dev_state; //confirmData代表正确时的指示命令
	    	    						getAck = true;
	    	    					}
	    	    				}
	    	    			}	    	    			
	    				} catch (IOException e) {
	    					repeat_time++;
		    				if (repeat_time>2) {
		    					break;
		    				}
	    					continue;
	    				}					
	    			}
	    			if(getAck) {
	    				getAck = false;
	    				confirmTimes=0;
	    				while(!getAck && !errPassword) {
	    					try {
	    						InetAddress address = InetAddress.getByName(host_ip); //WAN
	    						String udp_cmd= "wan_phone%"+dev_mac+"%"+dev_word+"%"+dev_state+"%request";
	    						byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
	    						DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length, address, 45398);
	    						cmdSocket.send(datapacket);
	    					} catch (IOException e) {
	    						e.printStackTrace();
	    						Message msg = new Message();
	    						msg.obj = "send error";
	    						mHandler.sendMessage(msg);
	    					}
	    					try {
								byte[] backbuf = new byte[1024];
	    						DatagramPacket backPacket = new DatagramPacket(backbuf, backbuf.length);
	    						cmdSocket.receive(backPacket);						
	    						int len = backPacket.getLength();
	    						String backMsg =jnic.decode(backbuf,len);
	    						String[] back_data = backMsg.split("%");
	    						if (back_data[4].equals("rack")) {
	    							dev_state = back_data[3];
	    							if (dev_state.equals("retry")) {
	    								//revise flag in database P2
	    								if(db.isOpen()) db.update(dev_mac,
	    		    							  					dev_port,
	    		    							  					dev_mac,
	    		    							  					dev_ip,
	    		    							  					dev_state,
	    		    							  					dev_type, dev_word, dev_second);
	    								Message msg = new Message();
	    								msg.obj = "error password";
	    								mHandler.sendMessage(msg);
	    								errPassword = true;
	    								break;
	    							} else {
	    								// Any payload other than "open" or "close" puts the
	    								// confirm string back into dev_state, so the next send
	    								// repeats it.
	    								if (!(dev_state.equals("open") || dev_state.equals("close"))) {
	    									dev_state = confirmData;
	    									confirmTimes++;
	    	    	    					if (confirmTimes > 2) {
	    	    	    						break;
	    	    	    					}
	    	    	    					continue;
	    								} else {
	    									getAck = true;
	    								}
	    							}
	    						}
	    					} catch (IOException e) {
		    					repeat_time++;
			    				if (repeat_time>2) {
			    					break;
			    				}
		    					continue;
	    					}					
	    				}
	    			}
    			}
    			
    			//发送内网命令，记录是否收到返回的数据
    			repeat_time = 0;
    			confirmTimes=0;
    			boolean is3GOK = true;
    			while(!getAck && !errPassword) {
    				is3GOK = false;
    				try {
    					InetAddress address = InetAddress.getByName(dev_ip);
    					String udp_cmd= "lan_phone%"+dev_mac+"%"+dev_word+"%"+cmd+"%request";
    					byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
    					DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length, address, Integer.valueOf(dev_port));
    					cmdSocket.send(datapacket);
    					
    				} catch (IOException e) {
    					e.printStackTrace();
    					Message msg = new Message();
    					msg.obj = "send error";
    					mHandler.sendMessage(msg);
    				}
    				try {    					
						byte[] backbuf = new byte[1024];
    					DatagramPacket replyPacket = new DatagramPacket(backbuf, backbuf.length);
    					cmdSocket.receive(replyPacket);
    					int len = replyPacket.getLength();
    					String backMsg =jnic.decode(backbuf,len);
    					String[] back_data = backMsg.split("%");
    	    			if (back_data[4].equals("rack")) {
    	    				dev_state = back_data[3];
    	    				if (dev_state.equals("retry")) {
    		    				dev_second=myCursor.getInt(7);
    	    					//revise flag in database P3
    	    					if(db.isOpen()) db.update(dev_mac,
    	    							  					dev_port,
    	    							  					dev_mac,
    	    							  					dev_ip,
    	    							  					dev_state,
    	    							  					dev_type, dev_word, dev_second);
    	    					Message msg = new Message();
  	  							msg.obj = "error password";
  	  							mHandler.sendMessage(msg);
  	  							errPassword = true;
    	    				} else {
    	    					String[] parts = dev_state.split("#");
    	    					if (!(parts[0].equals("confirm") && !(parts[1].equals("failed")))) {
    	    						confirmTimes++;
    	    						if (confirmTimes > 2) {
    	    							break;
    	    						}
    	    						continue;
    	    					} else {
    	    						confirmData = dev_state; //confirmData代表正确时的指示命令
    	    						getAck = true;
    	    					}
    	    				}
    	    			} else {
    	    				confirmTimes++;
    	    				if (confirmTimes > 2) {
    	    					break;
    	    				}
    	    				continue;
    	    			}
    				}catch (IOException ee) {
    					repeat_time++;
	    				if (repeat_time>2) {
	    					break;
	    				}
    					continue;
    				}    			
    			}
    			if(getAck && !is3GOK) {
    				getAck = false;
    				confirmTimes=0;
    				while(!getAck && !errPassword) {
    					try {
    						InetAddress address = InetAddress.getByName(dev_ip);
    						String udp_cmd= "lan_phone%"+dev_mac+"%"+dev_word+"%"+dev_state+"%request";
    						byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
    						DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length, address, Integer.valueOf(dev_port));
    						cmdSocket.send(datapacket);
    					} catch (IOException e) {
    						e.printStackTrace();
    						Message msg = new Message();
    						msg.obj = "send error";
    						mHandler.sendMessage(msg);
    					}
    					try {
    						byte[] backbuf = new byte[1024];
    						DatagramPacket replyPacket = new DatagramPacket(backbuf, backbuf.length);
    						cmdSocket.receive(replyPacket);
    						int len = replyPacket.getLength();
    						String backMsg =jnic.decode(backbuf,len);
    						String[] back_data = backMsg.split("%");
    						if (back_data[4].equals("rack")) {
    							dev_state = back_data[3];
    							if (dev_state.equals("retry")) {
    								dev_second=myCursor.getInt(7);
    								//revise flag in database P4
    								if(db.isOpen()) db.update(dev_mac,
    										dev_port,
    										dev_mac,
    										dev_ip,
    										dev_state,
    										dev_type, dev_word, dev_second);
    								Message msg = new Message();
    								msg.obj = "error password";
    								mHandler.sendMessage(msg);
    								errPassword = true;
    								break;
    							}
    							if (!(dev_state.equals("open") || dev_state.equals("close"))) {
    								dev_state = confirmData;
    								confirmTimes++;
    								if (confirmTimes > 2) {
    									break;
    								}
    							} else {
    								getAck = true;
    							}
    						} else {
    							confirmTimes++;
    							if (confirmTimes > 2) {
    								break;
    							}
    						}
    					} catch (IOException ee) {
    						repeat_time++;
    						if (repeat_time>2) {
    							break;
    						}
    					}
    				}
    			}
    			// "ok" makes the handler repaint from dev_state and save it; "timeout" repaints
    			// from dev_state_globle.
    			Message msg = new Message();
    			if (getAck) {
    				msg.obj = "ok";
    			} else {
    				msg.obj = "timeout";
    			}
    			// Only "open" or "close" is kept; any leftover confirm string or "retry" falls
    			// back to the last confirmed state.
    			if (!dev_state.equals("open") && !dev_state.equals("close")) {
    				dev_state = dev_state_globle;
    			} else {
    				dev_state_globle = dev_state;
    			}
    			cmdSocket.close();
    			myCursor.close();
    			mHandler.sendMessage(msg);
    			cmdLock = false;
    			return;
  			}
  			// With the database closed nothing is sent, and "timeout" is posted so the handler
  			// enables the key again.
  			Message msg = new Message();
  			msg.obj = "timeout";
  			if (cmdSocket != null) cmdSocket.close();
  			mHandler.sendMessage(msg);
  			cmdLock = false;
  		}
	  }
}

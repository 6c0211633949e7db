/*
 * Lets the user list, add, edit and delete a device's timer tasks, or set its single delay task,
 * and sends every change to the device over UDP. onCreate reads the device and the current task
 * strings from the launching intent, then shows either the timer list (timerlist, newTimeSet) or
 * the delay form (delay_set). Saving builds '#'-separated command strings (genCmd for timers) and
 * hands them to an OperationThread, which sends them in order and posts 'cmd done' or 'cmd error'
 * to mHandler on the UI thread. The handler then updates timerTaskList and listNum and redraws or
 * finishes. All screens share the fields below, so which fields hold valid values depends on the
 * screen being shown.
 */
package hangzhou.kankun;

import adapt.ResourceUtil;
import adapt.TimerAdapt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import custom.CustomDialog2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * One activity swaps three layouts with setContentView instead of starting new activities, so
 * views found for one screen are stale once another is shown; every screen method finds its views
 * again and sets isRootPage for the back key.
 */
public class DeviceTaskActivity extends Activity {
	//临时配置命令字符串
	String bufCmd;
	
	Button timerBack;//定时器列表
	Button timerAdd;
	ListView timerList;
	
	Button timeSetBack;//定时器设置界面
	Button timeSetOk;
	Button delayBack;//延时设置界面
	Button delayOk;
	TextView closeTime;
	TextView openTime;
	
	//用于显示所有定时任务的列表
	ArrayList<HashMap<String, Object>> listItem_task=null;
	/**
	 * Adapter for timerList over listItem_task; timerListUpdate rebuilds that list with one map
	 * per non-delay task, keyed image, state, repeat, OnTime and OffTime, then notifies this
	 * adapter.
	 */
	TimerAdapt listItemAdapter_task=null;
	
	//组选择按钮（单选）
	RadioGroup group1;
	RadioGroup group2;
	/**
	 * Guard used while one RadioGroup clears the other: clearCheck fires the other group's
	 * listener, and this flag makes that nested call do nothing, so the choice just made is not
	 * undone.
	 */
	boolean isClearCheck;//是否清除选择
	
	boolean isFast;
	String checkMinute;
	WheelMain wheelMain;//选择时间后获取值
	boolean delay_others;//选择其他
	EditText delayInput;//延时时间输入
	TextView delayText;//延时时间文字
	/**
	 * Delay length in minutes as a decimal string; delay_set resets it to "5", and a blank or
	 * "nosel" value stops the save with a prompt instead of sending.
	 */
	String delay_time="nosel";//获取不同选择条件下延时时间
	CheckBox cBox;
	CheckBox cBoxTimeEn;
	/**
	 * Mirrors the delay checkbox; decides whether the delay command carries 'y' or 'n' in field 2.
	 */
	boolean delay_enable;//延时使能
	
	Calendar c;
	int nHour;
	int nMinute;
	
	
	DBManager db_dev;//从数据库中获取的设备信息
	String dev_ip;
	String dev_mac;
	String dev_port;
	String dev_state;
	String dev_type;
	String dev_word;
	/**
	 * Device state from the intent, kept apart from dev_state because sendCmd overwrites dev_state
	 * with reply payloads; delayOk compares it with "open" to choose which time slot the delay
	 * time fills.
	 */
	String dev_state_globle;//保存最开始进入时的设备状态，用于判断延时命令：应该是 打开还是关闭
	
	/**
	 * Config string of the entry being edited or deleted; the list click loops also use it as
	 * scratch while searching, then assign the chosen entry, so read it only after that
	 * assignment.
	 */
	String configStr;//最新的定时任务配置或者要所要删除的定时任务配置字符串
	/**
	 * True while editing an existing entry (set by a list tap), false for a new one; it decides
	 * whether saving first unsets the old config and whether mHandler replaces the slot at
	 * groupIndex or appends.
	 */
	boolean new_task_cfg=false;
	
	WifiJniC jnic;
	/**
	 * The one UDP socket used for all sends; the 2000 ms receive timeout set in onCreate is what
	 * bounds every reply wait in sendCmd.
	 */
	DatagramSocket sendSocket;
	
	String week="";
	String showMessage;
	boolean isTimeEn=false;
	/**
	 * Set when a reply carries the state "retry"; no shown code clears it, so afterwards sendCmd
	 * skips every loop and returns false for the life of the activity.
	 */
	boolean errPassword=false;
	
	//延时相关数据
	String taskType;//任务类型delay or timer
	/**
	 * Number of live entries in timerTaskList, delay entry included; slots at or beyond it are
	 * ignored even if they still hold a string.
	 */
	int listNum;//当前所有定时任务的个数
	/**
	 * Fixed capacity of 12 task strings. Fields by '#' index: 1 id (1023 marks the delay entry), 2
	 * enabled y/n, 3 on time, 4 on enabled, 5 off time, 6 off enabled, 7 repeat codes or "0".
	 */
	String[] timerTaskList=new String[12];//定时任务
	
	//设置定时器界面
	Button weekB1;
	Button weekB2;
	Button weekB3;
	Button weekB4;
	Button weekB5;
	Button weekB6;
	Button weekB7;
	TextView barTitle;
	/**
	 * Index 0 is Sunday through 6 Saturday, so index + 1 equals Calendar.DAY_OF_WEEK; genCmd
	 * writes index + 1 into the repeat field and the list tap reads it back the same way.
	 */
	boolean[] repeatDay=new boolean[7];
	
	/**
	 * Written as 'y' or 'n' into field 4 of the command; when false the on time is still sent but
	 * marked off.
	 */
	boolean openEnable=true;//开始时间使能
	/**
	 * On and off times in 24-hour form, set from a stored entry, from the defaults of a new task
	 * or from the pickers; genCmd turns them into full timestamps.
	 */
	int onHour;
	int onMinute;
	int offHour;
	int offMinute;
	Button openTimeEn;
	Button closeTimeEn;
	/**
	 * Same as openEnable for the off slot, written into field 6.
	 */
	boolean closeEnable=true;//结束时间使能
	int setOnHour;
	int setOnMinute;
	int setOffHour;
	int setOffMinute;
	boolean onModeEn;//开关模式使能
	boolean offModeEn;
	boolean onModeEnSql;
	boolean offModeEnSql;
	boolean[] dateRepeat;
	boolean[] dateRepeatSql;
	String[] timeSel;
	String[] dateSel;
	ListView lvTimeRepeat;
	
	//显示等待Dialog
	ProgressDialog myDialog;
	
	//数据库操作标志位
	int groupIndex;//操作所选组
	String dateText;             //周期			
	
	//修改显示的定时任务数据
	int task_index;
	
	OperationThread opThread;
	/**
	 * Created in onCreate on the UI thread; each OperationThread run posts exactly one message to
	 * it, carrying the result text.
	 */
	private Handler mHandler = null;
	
	/**
	 * From the intent; when false, a successful send only shows the time warning built from isFast
	 * and checkMinute and leaves timerTaskList untouched.
	 */
	boolean timeCheckOk;
	
	boolean sendingTimer=false;
	
	/**
	 * True when timerTaskList already holds the delay entry (id 1023); delay_set sets it and
	 * groupIndex while scanning, and mHandler then overwrites that slot instead of appending.
	 */
	boolean isExistDelay=false;
	
	/**
	 * True on the list and delay screens, false on the timer form; onKeyDown finishes the activity
	 * from a root page and returns to the list otherwise.
	 */
	boolean isRootPage=true;//判断当前用户位置：返回键
	
	/**
	 * Set by taskDelete so that the next "cmd done" removes the entry at groupIndex instead of
	 * adding or replacing one.
	 */
	boolean isDeleting=false;//标记当前用户正在执行删除操作
	
	/**
	 * Set by every "cmd done"; the OK button of showDialog clears it and, only when the time check
	 * failed, leaves the screen.
	 */
	boolean setting=false;//判断设备正在设置中
	
	/**
	 * Shown only when there are no timer rows to list; timerlist hides it and timerListUpdate
	 * decides.
	 */
	ImageView timerListTitle;//定时器列表标题
	
	ResourceUtil util=new ResourceUtil();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Localized button and title texts are cached in util so dialogs built later, including
        // from listeners, reuse them.
        util.setOk(getResources().getString(R.string.ok));
        util.setCancel(getResources().getString(R.string.cancel));
        util.setHint(getResources().getString(R.string.title_alert));
        
        week=getResources().getString(R.string.week);
    	
    	//获取上一个页面的设备信息
    	Bundle bundle=this.getIntent().getExtras();
    	dev_mac=bundle.getString("mac");
    	// The IP comes from the static SmartwifiActivity.ip rather than from the extras; sendCmd
    	// reads it again before each send.
    	dev_ip=SmartwifiActivity.ip;
    	dev_port=bundle.getString("port");//当前端口
    	dev_state=bundle.getString("state");//当前状态
    	taskType=bundle.getString("type");
    	// The caller passes num plus the task strings under keys "0" to num-1; num must not exceed
    	// 12, the size of timerTaskList.
    	listNum=bundle.getInt("num");
    	// Snapshot taken before any send can change dev_state.
    	dev_state_globle=dev_state;
    	for(int i=0;i<listNum;i++){
    		timerTaskList[i]=bundle.getString(Integer.toString(i));
    	}
    	timeCheckOk=bundle.getBoolean("check");
    	isFast=bundle.getBoolean("fast");
    	checkMinute=bundle.getString("minute");
    	
    	listItem_task=new ArrayList<HashMap<String,Object>>();
    	ListView l=(ListView) findViewById(R.layout.timer_list_items);
    	listItemAdapter_task=new TimerAdapt(this,listItem_task,l);
    	try {
			// If creating the socket fails, sendSocket stays null and only the stack trace is
			// printed.
			sendSocket=new DatagramSocket();//建立套接口
			sendSocket.setSoTimeout(2000);
		} catch (SocketException e) {
			e.printStackTrace();
		}
    	
    	// Opened here and closed in onDestroy; sendCmd reads the device row from it on each send.
    	db_dev=new DBManager(DeviceTaskActivity.this);
    	jnic=new WifiJniC();
    	
		//默认使能开关
		onModeEn=true;
		offModeEn=true;
		
		timeSel=new String[]{"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};
		dateSel=new String[]{"日,","一,","二,","三,","四,","五,","六"};
		dateRepeat=new boolean[7];
		dateRepeatSql=new boolean[7];
    	
    	// Runs on the UI thread after each OperationThread finishes. "cmd error" dismisses the
    	// spinner, shows a timeout toast and sets result code 1, but stays on the current screen.
    	// "cmd done" sets setting, then either shows the time warning (timeCheckOk false) or
    	// records the change in timerTaskList and redraws or finishes.
    	mHandler = new Handler() {
            public void handleMessage(Message msg) {
            	if(msg.obj.toString().equals("cmd error")){
            		if(myDialog!=null)
            			myDialog.dismiss();
            		Toast.makeText(DeviceTaskActivity.this, getResources().getString(R.string.networkTimeout),
                			Toast.LENGTH_SHORT).show();//toast
            		
            		Intent intent = new Intent();
        			DeviceTaskActivity.this.setResult(1, intent);
            	}
            	
            	if(msg.obj.toString().equals("cmd done")){
            		setting=true;
            		if(!timeCheckOk){
            			if(isFast){
            				showDialog(getResources().getString(R.string.fastTimeBefore)+checkMinute+getResources().getString(R.string.fastTimeEnd), util.getHint(), 
                    				util.getOk(), null);
            			}
            			else{
            				showDialog(getResources().getString(R.string.fastTimeBefore)+checkMinute+getResources().getString(R.string.fastTimeEnd), util.getHint(), 
                    				util.getOk(), null);
            			}
            		}
            		else if(timeCheckOk){
            			// Delay screen: stores bufCmd plus "#" and the slot number, either over
            			// the known delay slot or appended, then returns RESULT_OK to the caller.
            			if(taskType.equals("delay")){
                			if(isExistDelay){
                				timerTaskList[groupIndex]=bufCmd+"#"+Integer.toString(groupIndex);
                			}
                			else{
                				timerTaskList[listNum]=bufCmd+"#"+Integer.toString(listNum);
                    			listNum++;
                			}
                			if(myDialog!=null)
            		    		myDialog.dismiss();
                			
                			Intent intent = new Intent();
                			DeviceTaskActivity.this.setResult(RESULT_OK, intent);
                			DeviceTaskActivity.this.finish();
                		}
                		else if(isDeleting){
                			isDeleting=false;
                			// Shift later entries down one slot. Example: listNum 4, groupIndex 1:
                			// slots 2 and 3 move to 1 and 2 and listNum becomes 3; slot 3 keeps
                			// its old string but lies outside listNum.
                			if(groupIndex!=listNum-1){
                    			for(int i=groupIndex;i<listNum-1;i++){
                    				timerTaskList[i]=timerTaskList[i+1];
                    			}
                    			listNum=listNum-1;
                    		}
                    		else{
                    			timerTaskList[groupIndex]=null;
                    			listNum=listNum-1;
                    		}
                			timerlist();
                		}
                		else{
                			// New task: append at listNum; edited task: overwrite the slot the tap
                			// chose. Either way the stored string ends with "#" and its slot
                			// number.
                			if(!new_task_cfg){
                				timerTaskList[listNum]=bufCmd+"#"+Integer.toString(listNum);
                				listNum++;
                			}
                			else{
                				timerTaskList[groupIndex]=bufCmd+"#"+Integer.toString(groupIndex);
                			}
                			timerlist();
                		}
            		}
            	}
            }
        };
        
        // The caller picks the screen with the "type" extra; anything other than "delay" opens the
        // timer list.
        if(taskType.equals("delay")){
			delay_set();
		}
		else{
			timerlist();
		}
    }
	
	/**
	 * Shows the timer list screen and rebinds all its views and listeners, because setContentView
	 * replaced whatever layout was shown before.
	 */
	public void timerlist(){
		setContentView(R.layout.timerlist);
		isRootPage=true;
		
		timerBack=(Button) findViewById(R.id.timer_back);
		timerAdd=(Button) findViewById(R.id.timer_new);
    	timerList=(ListView) this.findViewById(R.id.ListView04);
    	timerListTitle=(ImageView) findViewById(R.id.timertask_title);
    	timerListTitle.setVisibility(View.GONE);
		
    	timerListUpdate();
    	
    	timerAdd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// At most 9 tasks can be added through this button, below the 12 slots of
				// timerTaskList.
				if(listNum < 9)
				{
					//添加新任务
					new_task_cfg=false;
					newTimeSet(true); 
				}
				else
				{
					showDialog(getResources().getString(R.string.mostTimetask), util.getHint(), 
        				util.getOk(), null);
				}
			}
		});
    	
    	timerBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(myDialog!=null)
    		    	myDialog.dismiss();
				
				Intent intent = new Intent();
				DeviceTaskActivity.this.setResult(RESULT_OK, intent);
				DeviceTaskActivity.this.finish();
			}
		});
    	
    	//单击listview中的一项后，弹出相应的更新定时器界面
    	timerList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
					View view,
					int position,
					long id) {
				
				// The list omits the delay entry, so list positions must be mapped back to array
				// slots. j becomes the delay entry's slot, or listNum if there is none. Example:
				// slots [A, delay, B]; j is 1, tapping row 1 (B) gives position 2.
				int j;
				for(j=0;j<listNum;j++){
					configStr=timerTaskList[j];
					String [] data=configStr.split("#");
					if(data[1].equals("1023"))
						break;
				}
				if(position>=j)position=position+1;
				// Clamp so the mapped position never exceeds the last live slot.
				if(position >=listNum)
					position=listNum-1;
				
				groupIndex=position;
				configStr=timerTaskList[position];
				String [] data=configStr.split("#");
				
				// Marks the form as an edit, so saving unsets the old config first and mHandler
				// overwrites groupIndex.
				new_task_cfg=true;
				
				// Loads the form state from the stored fields: 2 enabled, 4 and 6 slot enables, 3
				// and 5 timestamps read back as hour and minute through showTime.
				if(data[2].equals("n"))isTimeEn=false;
				else isTimeEn=true;
				openEnable=data[4].equals("y");
				closeEnable=data[6].equals("y");
				String []ontimer=showTime(data[3]).split(":");
				onHour=Integer.valueOf(ontimer[0]);
				onMinute=Integer.valueOf(ontimer[1]);
				String []offtimer=showTime(data[5]).split(":");
				offHour=Integer.valueOf(offtimer[0]);
				offMinute=Integer.valueOf(offtimer[1]);
				// Repeat codes 1 to 7 set repeatDay[0] to [6]. A one-shot task stores "0", which
				// matches no code and leaves every day cleared.
				String [] re=data[7].split(",");
				
				for(int i=0;i<7;i++)repeatDay[i]=false;
				for(int i=0;i<re.length;i++){
					if(Integer.valueOf(re[i])==1)repeatDay[0]=true;
					if(Integer.valueOf(re[i])==2)repeatDay[1]=true;
					if(Integer.valueOf(re[i])==3)repeatDay[2]=true;
					if(Integer.valueOf(re[i])==4)repeatDay[3]=true;
					if(Integer.valueOf(re[i])==5)repeatDay[4]=true;
					if(Integer.valueOf(re[i])==6)repeatDay[5]=true;
					if(Integer.valueOf(re[i])==7)repeatDay[6]=true;
				}
				
				newTimeSet(false);
			}
		});
    	
    	//长按listview中的一项后，弹出询问是否删除的提示框
    	timerList.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Without a network the delete prompt is not shown at all; returning true consumes
				// the long press.
				if(NetStateUtil.isNetworkConnected(DeviceTaskActivity.this) == false){
        			AlertUtil.nomalAlert(util.getHint(), 
        					getResources().getString(R.string.networkTimeout), DeviceTaskActivity.this);
        			return true;
        		}else{
        			
        			// Same slot mapping as the tap handler, skipping the delay entry.
        			int j;
        			for(j=0;j<listNum;j++){
        				configStr=timerTaskList[j];
        				String [] data=configStr.split("#");
        				if(data[1].equals("1023"))
        					break;
        			}
        			if(position>=j)position=position+1;
        			if(position >=listNum)
        				position=listNum-1;
        			
        			// Stored in a field because the delete button's callback runs later, after
        			// this method has returned.
        			task_index=position;
        			configStr=timerTaskList[position];
        			
        			CustomDialog2.Builder builder = new CustomDialog2.Builder(DeviceTaskActivity.this);
    				builder.setMessage(getResources().getString(R.string.deleteTask));
    				builder.setTitle(getResources().getString(R.string.title_alert));
    				builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() 
    				{
    					public void onClick(DialogInterface dialog, int which) 
    					{
    						dialog.dismiss();
    						//发送unset命令
    						taskDelete(task_index);
        					// Redraws from the still unchanged array; the row disappears only when
        					// "cmd done" later calls timerlist.
        					timerListUpdate();
    					}
    				});
    				builder.setNegativeButton(util.getCancel(), new DialogInterface.OnClickListener() 
    				{
    					public void onClick(DialogInterface dialog, int which) 
    					{
    						dialog.dismiss();
    					}
    				});
    				builder.create().show();
    				return true;
        		}
			}
		});
    	// Clears any spinner left from a save that brought the user back to this screen.
    	if(myDialog!=null)
			myDialog.dismiss();
	}
	
	/**
	 * Shows a spinner that cannot be cancelled and sends one unset command. Setting isDeleting and
	 * groupIndex after start() is still in time, because mHandler runs on this same UI thread and
	 * cannot process the result until this method returns.
	 */
	public void taskDelete(int index){
		myDialog = new ProgressDialog(DeviceTaskActivity.this);//等待对话框
        myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		}); 
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        myDialog.setTitle(getResources().getString(R.string.pleaseWait));
        myDialog.setMessage(getResources().getString(R.string.deleting));
        myDialog.setMax(100);
        myDialog.setIndeterminate(true);
        myDialog.setCancelable(false);//在不出结果前，对话框不会消失
        myDialog.show();
       
        String []temp=configStr.split("#");
        // Rebuilds the entry from fields 0–7 and ends it with "unset", dropping the stored "#" and
        // slot number.
        String unsetCmd=temp[0]+"#"+temp[1]+"#"+temp[2]+"#"+temp[3]+"#"+temp[4]+"#"+temp[5]+"#"+temp[6]+"#"+temp[7]+"#unset";
    	String[] sendcmd=new String[2];
    	sendcmd[0]=unsetCmd+"%timer";
        // Only sendcmd[0] is sent because length is 1; run appends "%timer" once more to it.
        opThread =  new OperationThread(sendcmd,1);
		opThread.start();
		
		isDeleting=true;
		groupIndex=index;
	}
	
	/**
	 * Extracts HH:mm from a "yyyy-MM-dd-HH:mm:ss" stamp: splitting on '-' puts "08:30:00" at index
	 * 3, and splitting that on ':' gives "08:30". A stamp with a different number of '-' breaks
	 * the index.
	 */
	public String showTime(String time){
		String []timeDate=time.split("-");
		String []timeTime=timeDate[3].split(":");
		return timeTime[0]+":"+timeTime[1];
	}
	
	/**
	 * Turns repeat codes into display text: codes 2–7 become digits 1–6 and code 1 becomes 7,
	 * joined with "、" after the week prefix. Example: "2,4,1" gives week + "1、3、7"; all seven
	 * codes give the everyday text instead.
	 */
	public String dateChange(String repeat){
		String fs = "none";
		String[] strDate;
		if(!repeat.equals(0)){
			strDate=repeat.split(",");
			fs=week;
			for(int i=0;i<strDate.length;i++){
				if(strDate[i].equals("2"))
					fs=fs+"1";
				else if(strDate[i].equals("3"))
					fs=fs+"2";
				else if(strDate[i].equals("4"))
				    fs=fs+"3";
				else if(strDate[i].equals("5"))
				    fs=fs+"4";
				else if(strDate[i].equals("6"))
				    fs=fs+"5";
				else if(strDate[i].equals("7"))
				    fs=fs+"6";
				else if(strDate[i].equals("1"))
				    fs=fs+"7";
				if(i<strDate.length-1)
				    fs=fs+"、";
			}
			if(strDate.length==7)
				fs=getResources().getString(R.string.everyday);
		}
		return fs;
	}
	
	/**
	 * Rebuilds the visible rows from timerTaskList, skipping the delay entry, and shows the
	 * empty-list title when no row is added.
	 */
	public void timerListUpdate(){
		boolean noList=true;
		
		listItem_task.clear();
		// Stops at the first null slot as well as at listNum.
		for(int i=0;i<listNum&&timerTaskList[i]!=null;i++){
			String [] listArray=timerTaskList[i].split("#");
			if(!listArray[1].equals("1023")){//若不是延时器
				noList=false;
				HashMap<String, Object> map=new HashMap<String, Object>();
				// Disabled tasks get the unclock image and the raw state "n"; only enabled tasks
				// get a readable state.
				if(listArray[2].equals("n")){
					map.put("image", R.drawable.unclock);
					map.put("state","n");
				}
				else{
					map.put("image", R.drawable.clock);
					// An enabled repeating task always shows as opened; only a one-shot task
					// (repeat "0") can show completed.
					if(!listArray[7].equals("0")){
						map.put("state", getResources().getString(R.string.opened));//定时器任务状态：开启
					}
					else{
						// Plain string comparison works here because both sides use the same
						// zero-padded "yyyy-MM-dd-HH:mm:ss" pattern, whose text order matches time
						// order.
						SimpleDateFormat fmt=new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
				        java.util.Date cur = new java.util.Date(System.currentTimeMillis());
				        String str = fmt.format(cur);
				        String completed=getResources().getString(R.string.completed);
				        // A one-shot task is completed once every enabled slot's time has passed;
				        // with both slots disabled it falls through to opened.
				        if((str.compareTo(listArray[3])>=0)&&(str.compareTo(listArray[5])>=0)&&(listArray[4].equals("y"))&&(listArray[6].equals("y")))
				        	map.put("state",completed);//完成
				        else if((str.compareTo(listArray[3])>=0)&&(listArray[4].equals("y"))&&(listArray[6].equals("n")))
				        	map.put("state",completed);//完成
				        else if((str.compareTo(listArray[5])>=0)&&(listArray[4].equals("n"))&&(listArray[6].equals("y")))
				        	map.put("state",completed);//完成
				        else 
				        	map.put("state", getResources().getString(R.string.opened));
					}
				}
				if(listArray[7].equals("0")){
					map.put("repeat", getResources().getString(R.string.repeat)+" "+" "+getResources().getString(R.string.never));//重复	 从不
				}
								
				else{
					map.put("repeat", dateChange(listArray[7]));//更改重复
				}
				// A disabled slot shows "-- : --" instead of its time.
				if(listArray[4].equals("y"))
					map.put("OnTime", showTime(listArray[3]));
				else
					map.put("OnTime", "-- : --");//开始时间
				if(listArray[6].equals("y"))
					map.put("OffTime", showTime(listArray[5]));
				else
					map.put("OffTime", "-- : --");//结束时间
				listItem_task.add(map);
			}
		}
		
		// Re-setting the adapter is needed because timerlist inflates a new ListView each time the
		// list screen is shown.
		timerList.setAdapter(listItemAdapter_task);
		timerList.invalidateViews();
		listItemAdapter_task.notifyDataSetChanged();
		
		if(noList)
			timerListTitle.setVisibility(View.VISIBLE);
		else
			timerListTitle.setVisibility(View.GONE);
	}
	
	public void timerListUpdate_bak(){
		String opened=getResources().getString(R.string.opened);//开启
		String notOpened=getResources().getString(R.string.notOpened);//已停止
		
		listItem_task.clear();
		for(int i=0;i<2;i++){
			HashMap<String, Object> map=new HashMap<String, Object>();
			if(i==0){
				map.put("image", R.drawable.clock);
				map.put("state",opened);
				map.put("repeat","周一、二、三、四、五、六 ");//重复
				map.put("OnTime", " 15:56 ");
				map.put("OffTime", " 21:06 ");
			}
			else{
				map.put("image", R.drawable.unclock);
				map.put("state",notOpened);
				map.put("repeat", getResources().getString(R.string.everyday));
				map.put("OnTime", " 08:56 ");
				map.put("OffTime", " 21:06 ");
			}
			listItem_task.add(map);
		}
		timerList.setAdapter(listItemAdapter_task);
		timerList.invalidateViews();
		listItemAdapter_task.notifyDataSetChanged();
	}
	
	//新建或修改定时任务时，进入此界面
	public void newTimeSet(boolean isNew){
		// Builds the timer form. isNew is true only from the add button and then starts both slots
		// enabled; for an edit, the tap handler has already loaded isTimeEn, the slot enables, the
		// times and repeatDay.
		setContentView(R.layout.timerset);
		isRootPage=false;
		
		timeSetBack=(Button) findViewById(R.id.timerset_back);
		timeSetOk=(Button) findViewById(R.id.timerset_ok);
		openTimeEn=(Button) findViewById(R.id.open_time_en);
		closeTimeEn=(Button) findViewById(R.id.close_time_en);
		
		if(isNew){
			openEnable=true;
			closeEnable=true;
		}
		
		weekB1=(Button) findViewById(R.id.day1);
		weekB2=(Button) findViewById(R.id.day2);
		weekB3=(Button) findViewById(R.id.day3);
		weekB4=(Button) findViewById(R.id.day4);
		weekB5=(Button) findViewById(R.id.day5);
		weekB6=(Button) findViewById(R.id.day6);
		weekB7=(Button) findViewById(R.id.day7);
		
		barTitle=(TextView) findViewById(R.id.timerset_title);
		openTime=(TextView) findViewById(R.id.open_time);
		closeTime=(TextView) findViewById(R.id.close_time);
		cBoxTimeEn=(CheckBox) findViewById(R.id.timeset_en);
		// Only writes isTimeEn; genCmd reads it when the form is saved.
		cBoxTimeEn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(buttonView.getId()==R.id.timeset_en){
					if(isChecked){
						isTimeEn=true;
					}
					else{
						isTimeEn=false;
					}
				}
				else{
					isTimeEn=false;
				}
			}
		});
		
		// Returns to the list without sending anything; the edited fields keep their values until
		// the next form load.
		timeSetBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				timerlist();
			}
		});
		
		// Save: with a network, shows a spinner and starts a thread with one or two commands; the
		// result arrives in mHandler.
		timeSetOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(NetStateUtil.isNetworkConnected(DeviceTaskActivity.this) == false){
        			AlertUtil.nomalAlert(util.getHint(), 
        					getResources().getString(R.string.networkTimeout), DeviceTaskActivity.this);
        		}else{
        			myDialog = new ProgressDialog(DeviceTaskActivity.this);//等待对话框
        	        myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        				public void onCancel(DialogInterface dialog) {
        				}
        			}); 
        	        myDialog.setCanceledOnTouchOutside(false);
        	        myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	        myDialog.setTitle(getResources().getString(R.string.pleaseWait));
        	        myDialog.setMessage(getResources().getString(R.string.saving));
        	        myDialog.setMax(100);
        	        myDialog.setIndeterminate(true);
        	        myDialog.setCancelable(false);//在不出结果前，对话框不会消失
        	        myDialog.show();
        	        
        	        String[] setCmd=new String[2];
        	        int len=0;
        	        bufCmd=genCmd();
        	        // For an edit the old config is unset first, then the new one is set, in that
        	        // order in one thread; if the unset fails, run stops before sending the set.
        	        if(new_task_cfg){
            			String []temp=configStr.split("#");
            			String unsetCmd=temp[0]+"#"+temp[1]+"#"+temp[2]+"#"+temp[3]+"#"+temp[4]+"#"+temp[5]+"#"+temp[6]+"#"+temp[7]+"#unset";
            			setCmd[len]=unsetCmd;
            			len=len+1;
            		}
            		// The set command becomes "alarm#id#…#repeat#set%timer", and run appends
            		// "%timer" again when sending.
            		setCmd[len]=bufCmd+"set%timer";
            		len=len+1;
                    opThread =  new OperationThread(setCmd,len);
        			opThread.start();
        		}
			}
		});
		
		// weekB1 to weekB6 toggle repeatDay[1] to [6] (Monday to Saturday) and weekB7 toggles
		// repeatDay[0] (Sunday), matching the 1 = Sunday numbering used by genCmd.
		weekB1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(repeatDay[1]==false){
					repeatDay[1]=true;
					weekB1.setBackgroundResource(R.drawable.day1_pressed);
				}
				else{
					repeatDay[1]=false;
					weekB1.setBackgroundResource(R.drawable.day1);
				}
			}
		});
		weekB2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(repeatDay[2]==false){
					repeatDay[2]=true;
					weekB2.setBackgroundResource(R.drawable.day2_pressed);
				}
				else{
					repeatDay[2]=false;
					weekB2.setBackgroundResource(R.drawable.day2);
				}
			}
		});
		weekB3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(repeatDay[3]==false){
					repeatDay[3]=true;
					weekB3.setBackgroundResource(R.drawable.day3_pressed);
				}
				else{
					repeatDay[3]=false;
					weekB3.setBackgroundResource(R.drawable.day3);
				}
			}
		});
		weekB4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(repeatDay[4]==false){
					repeatDay[4]=true;
					weekB4.setBackgroundResource(R.drawable.day4_pressed);
				}
				else{
					repeatDay[4]=false;
					weekB4.setBackgroundResource(R.drawable.day4);
				}
			}
		});
		weekB5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(repeatDay[5]==false){
					repeatDay[5]=true;
					weekB5.setBackgroundResource(R.drawable.day5_pressed);
				}
				else{
					repeatDay[5]=false;
					weekB5.setBackgroundResource(R.drawable.day5);
				}
			}
		});
		weekB6.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(repeatDay[6]==false){
					repeatDay[6]=true;
					weekB6.setBackgroundResource(R.drawable.day6_pressed);
				}
				else{
					repeatDay[6]=false;
					weekB6.setBackgroundResource(R.drawable.day6);
				}
			}
		});
		weekB7.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(repeatDay[0]==false){
					repeatDay[0]=true;
					weekB7.setBackgroundResource(R.drawable.day7_pressed);
				}
				else{
					repeatDay[0]=false;
					weekB7.setBackgroundResource(R.drawable.day7);
				}
			}
		});
		
		// Toggling a slot also greys its time text (153,153,153) or turns it green (46,153,57), so
		// the colour always reflects openEnable.
		openTimeEn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(openEnable){
					openEnable=false;
					openTimeEn.setBackgroundResource(R.drawable.checkbox_unpressed);
					openTime.setTextColor(Color.rgb(153, 153, 153));
				}
				else{
					openEnable=true;
					openTimeEn.setBackgroundResource(R.drawable.checkbox_pressed);
					openTime.setTextColor(Color.rgb(46, 153, 57));
				}
			}
		});
		
		closeTimeEn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(closeEnable){
					closeEnable=false;
					closeTimeEn.setBackgroundResource(R.drawable.checkbox_unpressed);
					closeTime.setTextColor(Color.rgb(153, 153, 153));
				}
				else{
					closeEnable=true;
					closeTimeEn.setBackgroundResource(R.drawable.checkbox_pressed);
					closeTime.setTextColor(Color.rgb(46, 153, 57));
				}
			}
		});
		
		// Local calendar for the defaults of a new task, separate from the field c used by
		// delayOk.
		Calendar c = Calendar.getInstance();//初始化日历对象，用于获取当前系统时间
    	c.setTimeInMillis(System.currentTimeMillis());//设置.TimeInMillis属性为从1970 年1 月1 日至现在的毫秒数
		
		// Opens a picker for the on time. It starts at the stored on time when editing, or at now
		// plus 2 minutes for a new task.
		openTime.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");//日期格式
		    	Calendar calendar = Calendar.getInstance();
		    	calendar.setTimeInMillis(System.currentTimeMillis());
		    	LayoutInflater inflater=LayoutInflater.from(DeviceTaskActivity.this);
		    	final View timepickerview = inflater.inflate(R.layout.timepicker, null);
				ScreenInfo screenInfo = new ScreenInfo(DeviceTaskActivity.this);
				wheelMain = new WheelMain(timepickerview,true);
				wheelMain.screenheight = screenInfo.getHeight();
				String time  = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH)+1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
				int mHour, mMinute;
				
				if(new_task_cfg){
					mHour=onHour;
					mMinute=onMinute;
				}
				else {
		        	calendar.setTimeInMillis(System.currentTimeMillis());
		        	calendar.add(Calendar.MINUTE,2);
		        	mHour=calendar.get(Calendar.HOUR_OF_DAY);//获取当前小时
			        mMinute = calendar.get(Calendar.MINUTE);//获取分钟
				}
				        
				// Only year, month and day of today are passed to the picker; its hour and minute
				// are the ones chosen above.
				if (JudgeDate.isDate(time, "yyyy-MM-dd")) 
				{
					try 
					{
						calendar.setTime(dateFormat.parse(time));
					} 
					catch (ParseException e) 
					{
						e.printStackTrace();
					}
				}
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				wheelMain.initDateTimePicker(year,month,day,mHour,mMinute);
				CustomDialog2.Builder builder = new CustomDialog2.Builder(DeviceTaskActivity.this);
				builder.setContentView(timepickerview);
				builder.setTitle(getResources().getString(R.string.selectTime));
				
				builder.setPositiveButton(util.getOk(), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						// Expects the picker text to hold the time after the first space as H:M;
						// only hour and minute are kept.
						String [] tempDate=wheelMain.getTime().split(" ");
						String []tempTime=tempDate[1].split(":");
						onHour=Integer.valueOf(tempTime[0]);
						onMinute=Integer.valueOf(tempTime[1]);
						
						String sH,sM;
						// Values under 10 get a leading "0", others a leading space, so 9:05 is
						// shown as "09:05".
						if(onHour<10)sH="0"+onHour;
						else sH=" "+onHour;
						if(onMinute<10)sM="0"+onMinute;
						else sM=" "+onMinute;
						
						openTime.setText(sH+":"+sM);
					}
				});
				builder.setNegativeButton(util.getCancel(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		
		// Same as the on-time picker, but a new task starts at now plus 10 minutes and the result
		// goes to offHour and offMinute.
		closeTime.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");//日期格式
		    	Calendar calendar = Calendar.getInstance();
		    	calendar.setTimeInMillis(System.currentTimeMillis());
		    	LayoutInflater inflater=LayoutInflater.from(DeviceTaskActivity.this);
		    	final View timepickerview = inflater.inflate(R.layout.timepicker, null);
				ScreenInfo screenInfo = new ScreenInfo(DeviceTaskActivity.this);
				wheelMain = new WheelMain(timepickerview,true);
				wheelMain.screenheight = screenInfo.getHeight();
				String time  = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH)+1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
				int mHour, mMinute;
				
				if(new_task_cfg){
					mHour=offHour;
					mMinute=offMinute;
				}
				else {
		        	calendar.setTimeInMillis(System.currentTimeMillis());
		        	calendar.add(Calendar.MINUTE,10);
		        	mHour=calendar.get(Calendar.HOUR_OF_DAY);//获取当前小时
			        mMinute = calendar.get(Calendar.MINUTE);//获取分钟
				}
				        
				if (JudgeDate.isDate(time, "yyyy-MM-dd")) 
				{
					try 
					{
						calendar.setTime(dateFormat.parse(time));
					} 
					catch (ParseException e) 
					{
						e.printStackTrace();
					}
				}
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				wheelMain.initDateTimePicker(year,month,day,mHour,mMinute);
				CustomDialog2.Builder builder = new CustomDialog2.Builder(DeviceTaskActivity.this);
				builder.setContentView(timepickerview);
				builder.setTitle(getResources().getString(R.string.selectTime));
				
				builder.setPositiveButton(util.getOk(), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						String [] tempDate=wheelMain.getTime().split(" ");
						String []tempTime=tempDate[1].split(":");
						offHour=Integer.valueOf(tempTime[0]);
						offMinute=Integer.valueOf(tempTime[1]);
						
						String sH,sM;
						if(offHour<10)sH="0"+offHour;
						else sH=" "+offHour;
						if(offMinute<10)sM="0"+offMinute;
						else sM=" "+offMinute;
						
						closeTime.setText(sH+":"+sM);
					}
				});
				builder.setNegativeButton(util.getCancel(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		
		// New task: clear the days and the enable box, then default on to now + 2 minutes and off
		// to 8 minutes after that, now + 10 in all; the calendar also rolls past midnight.
		if(!new_task_cfg){
			for(int i=0;i<7;i++)repeatDay[i]=false;
			cBoxTimeEn.setChecked(false);
			barTitle.setText(getResources().getString(R.string.newTask));//新建任务
			weekB1.setBackgroundResource(R.drawable.day1);
			weekB2.setBackgroundResource(R.drawable.day2);
			weekB3.setBackgroundResource(R.drawable.day3);
			weekB4.setBackgroundResource(R.drawable.day4);
			weekB5.setBackgroundResource(R.drawable.day5);
			weekB6.setBackgroundResource(R.drawable.day6);
			weekB7.setBackgroundResource(R.drawable.day7);
			openTimeEn.setBackgroundResource(R.drawable.checkbox_pressed);
			closeTimeEn.setBackgroundResource(R.drawable.checkbox_pressed);
			openTime.setTextColor(Color.rgb(46, 153, 57));
			closeTime.setTextColor(Color.rgb(46, 153, 57));
			
	        c.add(Calendar.MINUTE, 2);
			onHour=c.get(Calendar.HOUR_OF_DAY);//获取当前小时
	        onMinute = c.get(Calendar.MINUTE);//获取分钟
	        
	        c.add(Calendar.MINUTE, 8);
	        offHour=c.get(Calendar.HOUR_OF_DAY);//获取当前小时
	        offMinute = c.get(Calendar.MINUTE);//获取分钟
	        
	        String sHour,sMinute;
	        if(onHour<10)sHour="0"+onHour;
	        else sHour=" "+onHour;
	        if(onMinute<10)sMinute="0"+onMinute;
	        else sMinute=" "+onMinute;
	        openTime.setText(sHour+":"+sMinute);
	        
	        if(offHour<10)sHour="0"+offHour;
	        else sHour=" "+offHour;
	        if(offMinute<10)sMinute="0"+offMinute;
	        else sMinute=" "+offMinute;
	        closeTime.setText(sHour+":"+sMinute);
	        isTimeEn=false;
		}
		else{
			// Edit: restore the checkbox, day buttons, slot enables and times from the values the
			// tap handler loaded.
			if(isTimeEn)cBoxTimeEn.setChecked(true);
			else cBoxTimeEn.setChecked(false);
			barTitle.setText(getResources().getString(R.string.updateTask));//修改任务
			
			if(repeatDay[1])weekB1.setBackgroundResource(R.drawable.day1_pressed);
			else weekB1.setBackgroundResource(R.drawable.day1);
			if(repeatDay[2])weekB2.setBackgroundResource(R.drawable.day2_pressed);
			else weekB2.setBackgroundResource(R.drawable.day2);
			if(repeatDay[3])weekB3.setBackgroundResource(R.drawable.day3_pressed);
			else weekB3.setBackgroundResource(R.drawable.day3);
			if(repeatDay[4])weekB4.setBackgroundResource(R.drawable.day4_pressed);
			else weekB4.setBackgroundResource(R.drawable.day4);
			if(repeatDay[5])weekB5.setBackgroundResource(R.drawable.day5_pressed);
			else weekB5.setBackgroundResource(R.drawable.day5);
			if(repeatDay[6])weekB6.setBackgroundResource(R.drawable.day6_pressed);
			else weekB6.setBackgroundResource(R.drawable.day6);
			if(repeatDay[0])weekB7.setBackgroundResource(R.drawable.day7_pressed);
			else weekB7.setBackgroundResource(R.drawable.day7);
			
			if(openEnable){
				openTimeEn.setBackgroundResource(R.drawable.checkbox_pressed);
				openTime.setTextColor(Color.rgb(46, 153, 57));
			}
			else{
				openTimeEn.setBackgroundResource(R.drawable.checkbox_unpressed);
				openTime.setTextColor(Color.rgb(153, 153, 153));
			}
			if(closeEnable){
				closeTimeEn.setBackgroundResource(R.drawable.checkbox_pressed);
				closeTime.setTextColor(Color.rgb(46, 153, 57));
			}
			else{
				closeTimeEn.setBackgroundResource(R.drawable.checkbox_unpressed);
				closeTime.setTextColor(Color.rgb(153, 153, 153));
			}
			
			String sHour,sMinute;
	        if(onHour<10)sHour="0"+onHour;
	        else sHour=" "+onHour;
	        if(onMinute<10)sMinute="0"+onMinute;
	        else sMinute=" "+onMinute;
	        openTime.setText(sHour+":"+sMinute);

			if(offHour<10)sHour="0"+offHour;
	        else sHour=" "+offHour;
	        if(offMinute<10)sMinute="0"+offMinute;
	        else sMinute=" "+offMinute;
	        closeTime.setText(sHour+":"+sMinute);
		}
	}
	
	/**
	 * Any touch not handled by a view hides the soft keyboard opened for the custom delay input.
	 */
	public boolean onTouchEvent(MotionEvent event) { 
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
	    if (delayInput != null) 
	    	imm.hideSoftInputFromWindow(delayInput.getWindowToken(), 0); 
	    return super.onTouchEvent(event); 
	}
	
	/**
	 * Shows the delay form. Its preset buttons are split across two RadioGroups that must stay
	 * mutually exclusive. If an entry with id 1023 exists, the end of this method restores its
	 * enable state and remaining minutes.
	 */
	public void delay_set(){//延时器界面设置
		setContentView(R.layout.delay);
		isRootPage=true;
		
		delayBack=(Button) findViewById(R.id.delay_back);
		delayOk=(Button) findViewById(R.id.delay_ok);
		delayText=(TextView) findViewById(R.id.delay_other_title);
		delayInput=(EditText) findViewById(R.id.delay_other_input);
		group1=(RadioGroup) findViewById(R.id.radioGroup1);
		group2=(RadioGroup) findViewById(R.id.radioGroup2);
		
		// The custom input and its label appear only while the "other" button of group1 is
		// checked.
		delayText.setVisibility(EditText.INVISIBLE);
		delayInput.setVisibility(EditText.INVISIBLE);
		delay_others=false;
		delay_enable=false;
		isClearCheck=false;
		delay_time="5";
		
		// Each preset maps to a minute string: delay_1 "5", delay_5 "30", delay_10 "90";
		// delay_other1 instead shows the input, which delayOk reads at save time.
		group1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(isClearCheck==false){
					delayText.setVisibility(EditText.INVISIBLE);
					delayInput.setVisibility(EditText.INVISIBLE);
					isClearCheck=true;
					group2.clearCheck();
					isClearCheck=false;
					
					delay_others=false;
					if(checkedId==R.id.delay_1){
						delay_time="5";
					}
					else if(checkedId==R.id.delay_5){
						delay_time="30";
					}
					else if(checkedId==R.id.delay_10){
						delay_time="90";
					}
					else if(checkedId==R.id.delay_other1){
						delay_others=true;
						delayText.setVisibility(EditText.VISIBLE);
						delayInput.setVisibility(EditText.VISIBLE);
					}
				}
			}
		});
		
		// Group2 presets: delay_30 "10", delay_60 "60", delay_90 "120". Checking one clears group1
		// under the isClearCheck guard.
		group2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(isClearCheck==false){
					delayText.setVisibility(EditText.INVISIBLE);
					delayInput.setVisibility(EditText.INVISIBLE);
					isClearCheck=true;
					group1.clearCheck();
					isClearCheck=false;
					if(checkedId==R.id.delay_30){
						delay_time="10";
					}
					else if(checkedId==R.id.delay_60){
						delay_time="60";
					}
					else if(checkedId==R.id.delay_90){
						delay_time="120";
					}
				}
			}
		});
		
		cBox = (CheckBox)findViewById(R.id.delay_en);
		cBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(buttonView.getId()==R.id.delay_en){
					if(isChecked){
						delay_enable=true;
					}
					else{
						delay_enable=false;
					}
				}
				else{
					delay_enable=false;
				}
			}
		});

		delayOk=(Button) findViewById(R.id.delay_ok);
		delayBack=(Button) findViewById(R.id.delay_back);
		
		// Save: unsets any existing delay entry, computes the target time from now plus the delay,
		// then sends either an enabled or a disabled delay command. With nothing to send it just
		// finishes with RESULT_OK.
		delayOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(NetStateUtil.isNetworkConnected(DeviceTaskActivity.this) == false){
        			AlertUtil.nomalAlert(util.getHint(), 
        					getResources().getString(R.string.networkTimeout), DeviceTaskActivity.this);
        		}else{
        			myDialog = new ProgressDialog(DeviceTaskActivity.this);//等待对话框
        	        myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        				public void onCancel(DialogInterface dialog) {
        				}
        			}); 
        	        myDialog.setCanceledOnTouchOutside(false);
        	        myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	        myDialog.setTitle(getResources().getString(R.string.pleaseWait));
        	        myDialog.setMessage(getResources().getString(R.string.saving));
        	        myDialog.setMax(100);
        	        myDialog.setIndeterminate(true);
        	        myDialog.setCancelable(false);//在不出结果前，对话框不会消失
        	        myDialog.show();
        	        
        	        String[] cmd=new String[2];
        	        int cmd_num=0;
        	        int index=0;
        			
        	        // When a delay entry exists, cmd[0] is a fixed unset for id 1023 and index
        	        // remembers its slot, so the new command can replace it.
        	        for(int i=0;i<listNum;i++){
        	        	String []array=timerTaskList[i].split("#");
        	        	if(array[1].equals("1023")){//存在延时器
        	        		cmd[cmd_num]="alarm#1023#y#2013#y#2013#y#0#unset";
        	        		cmd_num=cmd_num+1;
        	        		index=i;
        	        		break;
        	        	}
        	        }
        	        // The custom input is read only when "other" is checked; it must be an integer
        	        // string, since Integer.valueOf parses it below.
        	        if(group1.getCheckedRadioButtonId()==R.id.delay_other1){
        	        	delay_time=delayInput.getText().toString();
        	        }
        	        c = Calendar.getInstance();//初始化日历对象，用于获取当前系统时间
        	        c.setTimeInMillis(System.currentTimeMillis());//设置.TimeInMillis属性为从1970 年1 月1 日至现在的毫秒数
        	        
        	        int nHour=c.get(Calendar.HOUR_OF_DAY);//获取当前小时
        	        int nMinute = c.get(Calendar.MINUTE);//获取分钟

        	        // With no delay chosen, the user is prompted and nothing is sent.
        	        if(delay_time.equals("nosel")||delay_time.equals("")){
        	        	showDialog(getResources().getString(R.string.setDelayTime), util.getHint(), util.getOk(), null);
        	        	myDialog.dismiss();
        	        }
        	        else{
        	        	// Adds whole hours and leftover minutes separately. Example: now 10:50,
        	        	// delay 90: hour 11, minute 50+30 = 80, which exceeds 60, giving 12:20.
        	        	nHour = nHour + (Integer.valueOf(delay_time)/60);
        	        	nMinute = nMinute + (Integer.valueOf(delay_time)%60);
        	        	if(nMinute>60){
        	        		nMinute=nMinute-60;
        	        		nHour=nHour+1;
        	        	}
        	        	if(nHour>24){
        	        		nHour=nHour-24;
        	        		c.add(Calendar.DATE,1);
        	        	}
        	        	
        	        	c.set(Calendar.HOUR_OF_DAY, nHour);
						c.set(Calendar.MINUTE, nMinute);
						
						SimpleDateFormat fmt=new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
				        java.util.Date cur = c.getTime();
				        String str = fmt.format(cur);
						
        	        	// Enabled delay. If the device was open, the target time goes into the off
        	        	// slot with the on slot marked 'n'; otherwise it goes into the on slot.
        	        	// Field 3 or 5 then holds the delay minutes instead of a timestamp.
        	        	if(delay_enable){
        	        		cmd[cmd_num]="alarm#1023#y#";
        					if(dev_state_globle.equals("open")){
        						cmd[cmd_num]=cmd[cmd_num]+delay_time+"#n#"+str+"#y#0#set";
        					}
        					else{
        						cmd[cmd_num]=cmd[cmd_num]+str+"#y#"+delay_time+"#n#0#set";
        					}
        					// cmd_num 1 means an unset was queued, so the old slot is overwritten;
        					// otherwise the command is appended and the new slot number is
        					// remembered in groupIndex.
        					if(cmd_num==1){
        						timerTaskList[index]=cmd[1];
        						
        					}
        					else{
        						timerTaskList[listNum]=cmd[cmd_num];
        						isExistDelay=true;
        						groupIndex=listNum;
        						listNum=listNum+1;
        					}
        					cmd_num=cmd_num+1;
        				}
        				else if(cmd_num==1&&(!delay_enable)){
        					cmd[cmd_num]="alarm#1023#n#";
        					if(dev_state_globle.equals("open")){
        						cmd[cmd_num]=cmd[cmd_num]+delay_time+"#n#"+str+"#y#0#set";
        					}
        					else{
        						cmd[cmd_num]=cmd[cmd_num]+str+"#y#"+delay_time+"#n#0#set";
        						bufCmd=cmd[cmd_num]+str+"#y#"+delay_time+"#n#0#set";
        					}
        					timerTaskList[index]=cmd[1];
        					cmd_num=cmd_num+1;
        				}
        				
        				// cmd_num is 0 only when there was no existing entry and the delay is
        				// disabled.
        				if(cmd_num>0){
        					opThread= new OperationThread(cmd,cmd_num);
        					opThread.start();
        				}
        				else{
        					if(myDialog!=null)
                	    		myDialog.dismiss();
                			Intent intent = new Intent();
                			DeviceTaskActivity.this.setResult(RESULT_OK, intent);
                			DeviceTaskActivity.this.finish();
        				}
        	        }
        		}
			}
		});
		
		delayBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(myDialog!=null)
    		    	myDialog.dismiss();
				
				Intent intent = new Intent();
				DeviceTaskActivity.this.setResult(RESULT_OK, intent);
				DeviceTaskActivity.this.finish();
			}
		});

		// Scans for the delay entry after all listeners are set, so checking "other" below runs
		// group1's listener and shows the input.
		isExistDelay=false;
		
		for(int i=0;i<listNum;i++){
			if(timerTaskList[i]!=null){
				String [] array=timerTaskList[i].split("#");
				SimpleDateFormat fmt=new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
		        java.util.Date cur = new java.util.Date(System.currentTimeMillis());
		        long curt=cur.getTime();//当前时间的毫秒数
		        String dtime=fmt.format(cur);
			    if(array[1].equals("1023")){//存在延时器
			    	isExistDelay=true;
	        	    groupIndex=i;
			    	if(array[2].equals("y")){
			    		cBox.setChecked(true);
			    		delay_enable=true;
			    	}
			    	else{
			    		cBox.setChecked(false);
			    		delay_enable=false;
			    	}
			    	java.util.Date set;
				    long setT;
			    	// The off slot wins when both are enabled; with neither enabled dtime stays
			    	// "now", which leaves the input at "0".
			    	if(array[4].equals("y"))dtime=array[3];
			    	if(array[6].equals("y"))dtime=array[5];
				    try {
						set=fmt.parse(dtime);
						setT=set.getTime();
						delayText.setVisibility(EditText.VISIBLE);
		        	    delayInput.setVisibility(EditText.VISIBLE);
		        	    delayInput.setText("0");//初始值应是0
		        	    group1.clearCheck();
		        	    group1.check(R.id.delay_other1);
		        	    // Shows the whole minutes left until the stored time. Example: 25.5
		        	    // minutes ahead shows 25, under one minute shows 0, and a past time keeps
		        	    // "0".
		        	    if(curt<setT){
		        	    	if(((setT-curt)/60000)<1)
		        	    		delayInput.setText("0");
		        	    	else{
		        	    		int dTime=(int)((setT-curt)/60000);
			        	    	delayInput.setText(Integer.toString(dTime));//剩余的分钟数
		        	    	}
		        	    }
					} catch (ParseException e) {
						e.printStackTrace();
					}
				    break;
				}
			}
		}
	}
	
	/**
	 * Custom alert dialog. After a successful send whose time check failed (setting set by
	 * mHandler), OK finishes the delay screen or returns to the timer list; otherwise it only
	 * closes.
	 */
	private void showDialog(String msg,String title,String positive,String negative) 
	{
		CustomDialog2.Builder builder = new CustomDialog2.Builder(DeviceTaskActivity.this);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(setting){
					setting=false;
					if(!timeCheckOk){
						if(taskType.equals("delay")){
		        			Intent intent = new Intent();
		        			DeviceTaskActivity.this.setResult(RESULT_OK, intent);
		        			DeviceTaskActivity.this.finish();
		        		}
		        		else{
		        			timerlist();
		        		}
	        		}
				}
			}
		});
		
		builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Builds "alarm#id#en#onTime#y|n#offTime#y|n#repeat#" from the form fields. The id is random
	 * in 0–1022, so it never equals the delay id 1023. It is redrawn until no stored entry uses
	 * it.
	 */
	public String genCmd(){
		int id = 0;
		int diffn = 0;
		int n=7;
		int index=0;
		String repeatCmd="";
		
		//获得0-1022之间的随机数
		id = (int) Math.round(Math.random()*(1022));   
		
		//将该随机数与已有定时任务的id进行比较，重复则重新生成，不重复退出
		if(listNum!=0){
			// On a collision the scan restarts at slot 0 with a new id, so the loop ends only
			// after one full pass without a match.
			do
			{
				String [] data=timerTaskList[index].split("#");
				
				if(Integer.toString(id).equals(data[1]))
				{
					index=0;
					id = (int) Math.round(Math.random()*(1022));  
				}
				else
				{
					index=index+1;
				}
			}while(index!=listNum);
		}
		else{
			id = (int) Math.round(Math.random()*(1022));  
		}
		
		//获得今日星期几
		Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(System.currentTimeMillis());       
        // Calendar numbering, 1 Sunday to 7 Saturday, the same as repeatDay index + 1.
        int mDay = cal.get(Calendar.DAY_OF_WEEK);//结果是 1-7
		//比较选中的（一栏中可以选择多天）哪天离当天最近
        for(int i=0;i<7;i++){
        	if(repeatDay[i]){
        		if(repeatCmd.equals(""))
        			repeatCmd=Integer.toString(i+1);
        		else
        			repeatCmd=repeatCmd+","+Integer.toString(i+1);	
        		// Days until each chosen weekday, keeping the smallest in n. Example: today
        		// Wednesday (4), Monday chosen (2): 2 + 7 − 4 = 5. Choosing today gives 0, even if
        		// the time has already passed.
        		if(mDay==i+1){
        			diffn=0;
        		}
        		else if(mDay<i+1){
        			diffn=i+1-mDay;
    			}
        		else{
        			diffn=i+1+7-mDay;
    			}
        		if(n>diffn)
    				n=diffn;
        	}
        }
        //n，表示当前时间开始，重复中的哪天离得最近
        SimpleDateFormat fmt=new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        java.util.Date cur = new java.util.Date(System.currentTimeMillis());
        long curt=cur.getTime();//当前时间的毫秒数
        String onTimeStr,offTimeStr;
        // n still 7 means no day was chosen: a one-shot task with repeat "0". Its on time moves to
        // tomorrow if today's on time has already passed.
        if(n==7){
			repeatCmd="0";
			
			cur.setHours(onHour);
			cur.setMinutes(onMinute);
			cal.set(Calendar.HOUR_OF_DAY, onHour);
			cal.set(Calendar.MINUTE, onMinute);
			long onl=cur.getTime();
			if(curt>onl){
				cal.add(Calendar.DATE,1);
				onTimeStr=fmt.format(cal.getTime());
			}
			else{
				onTimeStr=fmt.format(cal.getTime());
			}
			cur.setHours(offHour);
			cur.setMinutes(offMinute);
			cal.set(Calendar.HOUR_OF_DAY, offHour);
			cal.set(Calendar.MINUTE, offMinute);
			long offl=cur.getTime();
			// Puts the off time at its next occurrence. If it has passed today, add a day unless
			// the on time already moved cal to tomorrow; if it is still ahead, undo that move with
			// −1.
			if(curt>offl){
				if(curt<onl){
					cal.add(Calendar.DATE,1);
					offTimeStr=fmt.format(cal.getTime());
				}
				else{
					cal.add(Calendar.DATE,0);
					offTimeStr=fmt.format(cal.getTime());
				}
			}
			else{
				if(curt>onl)
					cal.add(Calendar.DATE,-1);
				offTimeStr=fmt.format(cal.getTime());
			}
		}
        else{
        	// Repeating task: both times go on the nearest chosen day, n days from today.
        	cal.add(Calendar.DATE,n);
        	cal.set(Calendar.HOUR_OF_DAY, onHour);
			cal.set(Calendar.MINUTE, onMinute);
			onTimeStr=fmt.format(cal.getTime());
			cal.set(Calendar.HOUR_OF_DAY, offHour);
			cal.set(Calendar.MINUTE, offMinute);
			offTimeStr=fmt.format(cal.getTime());
        }
        // Field order matches what the list screen parses: id, enabled, on time, on enabled, off
        // time, off enabled, repeat. The trailing '#' lets callers add "set" directly.
        String cmd="alarm#";
		cmd=cmd+Integer.toString(id)+"#";
		if(isTimeEn)
			cmd=cmd+"y#";
		else
			cmd=cmd+"n#";
		if(openEnable)
			cmd=cmd+onTimeStr+"#y#";
		else
			cmd=cmd+onTimeStr+"#n#";
		if(closeEnable)
			cmd=cmd+offTimeStr+"#y#";
		else
			cmd=cmd+offTimeStr+"#n#";
		return cmd+repeatCmd+"#";
	}
	
	/**
	 * Back on a root page finishes with RESULT_OK; on the timer form it returns to the list. Both
	 * cases return false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(myDialog!=null)
	    	myDialog.dismiss();
		
        if(keyCode == KeyEvent.KEYCODE_BACK){ 
			if(isRootPage){
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				this.finish();
			}
			else{
				if(myDialog!=null)
	        		myDialog.dismiss();
				
				timerlist();
			}
			return false;
		}
		else return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Releases the database and socket; a running OperationThread would then fail its next send or
	 * receive.
	 */
	protected void onDestroy() {
        super.onDestroy();
        if(db_dev!=null)db_dev.close();
        if(sendSocket!=null)sendSocket.close();
        if(myDialog!=null)
        	myDialog.dismiss();
    }
	
	/**
	 * Background sender: sends its commands in order, stops at the first failure, and posts a
	 * single result to mHandler.
	 */
	private class OperationThread extends Thread
	{
		String cmd[];
		int length;
		
		OperationThread(String[] cmd, int length){
			this.cmd=cmd;
			this.length=length;
		}
		
		/**
		 * msg.obj is "cmd error" at the first failed command; "cmd done" only when the last
		 * command sent succeeded.
		 */
		public void run() 
		{
			boolean result=false;
			
			Message msg=new Message();
			for(int i=0;i<length;i++){
				// Every command gets "%timer" appended here, on top of any suffix the caller
				// added.
				result=sendCmd(cmd[i]+"%timer") ;
				if(!result){
					msg.obj ="cmd error" ;
					break;
				}
			}
			if(result)msg.obj ="cmd done" ;
            mHandler.sendMessage(msg);
		}
		
		/**
		 * Sends one command and waits for the device's reply handshake. It tries the relay route
		 * if the device was last seen more than 15 seconds ago and
		 * GetElectricityService.canConnect allows it, then the LAN route if no ack was received.
		 * Each route sends the command, waits for a confirm or uack reply, then echoes the confirm
		 * payload until a reply starting with "alarm" arrives. Returns whether the final ack came.
		 */
		public boolean sendCmd(String cmd){
			if(db_dev.isOpen()){
				byte []buf ;
				int length;
				String host_ip = null;
				InetAddress address ;
				String confirmData="",dp_cmd="";
				DatagramPacket datapacket ;
				DatagramPacket replyPacket ;
				
				java.util.Date curDate = new java.util.Date();
			    // Current time in whole seconds, compared with the last-seen seconds stored for
			    // the device.
			    int nowSecond=(int) (curDate.getTime()/1000);
			    int dev_second=0;
				Cursor myCursor=db_dev.select();
				boolean getAck=false;
				
				// Column use in the device row: 1 port, 2 mac, 5 type, 6 word, 7 last-seen
				// seconds. Without a matching row dev_second stays 0, so the relay route is tried.
				while(myCursor.moveToNext()){
    				if(dev_mac.equals(myCursor.getString(2))){
    					dev_ip=SmartwifiActivity.ip;
    					dev_port=myCursor.getString(1);
    					dev_second=myCursor.getInt(7);
    					dev_word=myCursor.getString(6);
    					dev_type=myCursor.getString(5);
    					break;
    				}
    			}
				
				boolean noConnect=false;
				if(nowSecond-dev_second>15){
		    		noConnect=true;
		    	}
				int repeat_time = 0;
				int confirmTimes = 0;
				
				//设备不在局域网内时，经服务器转发
				if(noConnect&&GetElectricityService.canConnect){
					try {
						InetAddress x = InetAddress.getByName("relay.example");
						host_ip = x.getHostAddress();
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
					}
					// Stops on ack, on "retry", or on the third receive timeout; a failed send
					// closes the cursor and returns false at once.
					while((!getAck)&&(!errPassword)&&(host_ip!=null)){
						try{
							address =InetAddress.getByName(host_ip);
					    	dp_cmd="wan_phone%"+dev_mac+"%"+dev_word+"%"+cmd;
					    	buf = jnic.encode(dp_cmd, dp_cmd.length());
					    	datapacket = new  DatagramPacket(buf,buf.length,address,45398);
					    	sendSocket.send(datapacket);
					    }catch (IOException e) {
							e.printStackTrace();
							myCursor.close();
							return false;
						}
		    			
		    			byte[] backbuf = new byte[1024];
						DatagramPacket backPacket = new DatagramPacket(backbuf,backbuf.length);
						
						try{
							sendSocket.receive(backPacket);
							length=backPacket.getLength();
							String strVector = jnic.decode(backbuf, length);
							String[] strBack = strVector.split("%");
							// Replies are '%'-separated. Field 4 "tack" carries a state in field
							// 3: "retry" stores it and sets errPassword; "confirm#…" is kept in
							// confirmData and echoed back. Field 4 "uack" is an ack on its own,
							// with its text saved in showMessage.
							if(strBack.length>4){
								if(strBack[4].equals("tack")){
									dev_state=strBack[3];
									if(dev_state.equals("retry")){
										db_dev.update(dev_mac, dev_port, dev_mac, dev_ip, dev_state , dev_type, dev_word,dev_second);
										errPassword=true;
										break;
									}
									if(dev_state.split("#")[0].equals("confirm")){
										getAck=true;
										confirmData=dev_state;
									}
								}
								if(strBack[4].equals("uack")){
									getAck=true;
									showMessage=strBack[3];
								}
							}
						}catch (IOException e){
							// Counts receive timeouts; the third one ends the loop. The count is
							// shared with the confirm phase that follows.
							if((++repeat_time)>2)break;
						}
					}
					
					//收到确认后，再发送确认内容
					if(getAck){
						// Confirm phase: sends the received confirm payload plus "%timer" and
						// waits for a "tack" whose state starts with "alarm".
						getAck=false;
						while((!getAck)&&(!errPassword)){
							try{
								address =InetAddress.getByName(host_ip);
						    	dp_cmd="wan_phone%"+dev_mac+"%"+dev_word+"%"+dev_state+"%timer";
						    	buf = jnic.encode(dp_cmd, dp_cmd.length());
						    	datapacket = new  DatagramPacket(buf,buf.length,address,45398);
						    	sendSocket.send(datapacket);
						    }catch (IOException e) {
								e.printStackTrace();
							}
			    			
			    			byte[] backbuf = new byte[1024];
							DatagramPacket backPacket = new DatagramPacket(backbuf,backbuf.length);
							
							try{
								sendSocket.receive(backPacket);
								length=backPacket.getLength();
								String strVector = jnic.decode(backbuf, length);
								String[] strBack = strVector.split("%");
								if(strBack.length>4&&strBack[4].equals("tack")){
									dev_state=strBack[3];
									if(dev_state.equals("retry")){
										db_dev.update(dev_mac, dev_port, dev_mac, dev_ip, dev_state , dev_type, dev_word,dev_second);
										errPassword=true;
										break;
									}
									if(dev_state.split("#")[0].equals("alarm")){
										getAck=true;
									}
									else{
										// Any other state resets the payload to confirmData so the
										// same confirm is sent again; three such replies end the
										// loop without an ack.
										dev_state=confirmData;
										confirmTimes++;
										if(confirmTimes > 2){
											break;
										}
									}
								}
							}catch (IOException e){
								if((++repeat_time)>2)break;
							}
						}
					}
				}
				
				// is3GOK stays true only when the relay route already acked, because the LAN loop
				// clears it on its first pass; that skips the LAN confirm phase.
				boolean is3GOK=true;
				repeat_time=0;
				// LAN route: the same exchange sent directly to dev_ip and dev_port with a
				// "lan_phone" prefix. The timeout count starts again at 0 here.
				while((!getAck)&&(!errPassword)){
					is3GOK=false;
		    		try{
			    		address =InetAddress.getByName(dev_ip);
				    	dp_cmd="lan_phone%"+dev_mac+"%"+dev_word+"%"+cmd;
				    	buf = jnic.encode(dp_cmd, dp_cmd.length());
				    	datapacket = new  DatagramPacket(buf,buf.length,address,Integer.valueOf(dev_port));
				    	sendSocket.send(datapacket);
				    	
				    }catch (IOException e) {
						e.printStackTrace();
					}
		    	
					try{
			    		byte[] backbuf = new byte[1024];
						replyPacket = new DatagramPacket(backbuf,backbuf.length);
						sendSocket.receive(replyPacket);
						length=replyPacket.getLength();
						String strVector = jnic.decode(backbuf, length);
						String[] strBack = strVector.split("%");
						
						if(strBack.length>4){
							if(strBack[4].equals("tack")){
								dev_state=strBack[3];
								if(dev_state.equals("retry")){
									// Reads column 7 from the row the cursor stopped on while
									// searching above.
									dev_second=myCursor.getInt(7);
									db_dev.update(dev_mac, dev_port, dev_mac, dev_ip, dev_state , dev_type, dev_word,dev_second);
									errPassword=true;
									break;
								}
								if(dev_state.split("#")[0].equals("confirm")){
									getAck=true;
									confirmData=dev_state;
								}
							}
							if(strBack[4].equals("uack")){
								getAck=true;
								showMessage=strBack[3];
							}
						}
					}catch (IOException e){
						if((++repeat_time)>2)break;
					}
				}
				
				//收到确认后，再发送确认内容
				if(getAck&&(!is3GOK)){
					// LAN confirm phase: the same echo-until-"alarm" rule as the relay confirm
					// phase, with a new limit of three mismatches.
					getAck=false;
					confirmTimes=0;
					while(getAck==false&&errPassword==false)
		    		{
						try {
				    		address =InetAddress.getByName(dev_ip);
					    	dp_cmd="lan_phone%"+dev_mac+"%"+dev_word+"%"+dev_state+"%timer";
					    	buf = jnic.encode(dp_cmd, dp_cmd.length());
					    	datapacket = new  DatagramPacket(buf,buf.length,address,Integer.valueOf(dev_port));
					    	sendSocket.send(datapacket);
					    } catch (IOException e) {
							e.printStackTrace();
						}
		    			
					    try{
				    		byte[] backbuf = new byte[1024];
							replyPacket = new DatagramPacket(backbuf,backbuf.length);
							sendSocket.receive(replyPacket);
							length=replyPacket.getLength();
							String strVector = jnic.decode(backbuf, length);
							String[] strBack = strVector.split("%");
							if(strBack.length>4&&strBack[4].equals("tack")){
								dev_state=strBack[3];
								if(dev_state.equals("retry"))
								{
									dev_second=myCursor.getInt(7);
									db_dev.update(dev_mac, dev_port, dev_mac, dev_ip, dev_state , dev_type, dev_word,dev_second);
									errPassword=true;
									break;
								}
								if(dev_state.split("#")[0].equals("alarm")){
									getAck=true;
								}
								else{
									dev_state=confirmData;
									confirmTimes++;
					    			if(confirmTimes > 2){
					    				break;
					    			}
								}
							}
						}catch (IOException e){
							if((++repeat_time)>2)break;
						}
		    		}
				}
				// The result is the ack flag of whichever route ran last; "retry" or exhausted
				// timeouts leave it false.
				myCursor.close();
				return getAck;
			}
			// With the database closed, no packet is sent and the command counts as failed.
			return false;
		}
	}
}

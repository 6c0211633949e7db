/*
 * Watches the phone's battery while the service runs and switches a smart plug off over UDP once
 * charging is no longer needed. onStart copies the plug's address, password and mode from the
 * Intent extras, builds a Handler, then protect_device registers a battery receiver. On each
 * battery report above 98 percent, the receiver starts an OperationThread that sends "close".
 * While isProtect is set, it shows a dialog the first time it sees charging, or it cancels
 * protection and stops the service when charging has ended. OperationThread posts "ok" or
 * "timeout" to the Handler, which stops the service on success and starts another close attempt
 * otherwise.
 */
package hangzhou.kankun;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ProtectService extends Service {
	
    private static final String TAG="ServiceDemo";
	static String dev_mac;
 	static boolean isProtect;
	static boolean isFirst = true;
	/**
	 * Gates the charging-ended branch: that branch clears this flag on its first run, so later
	 * non-charging reports do nothing until the flag is set true again.
	 */
	static boolean isActionForClick = true;
	/**
	 * True until the success dialog has been shown for a charging report; reset to true when
	 * charging ends, so each protection session shows it once.
	 */
	static boolean isInfo = true;
	public static final String ACTION = "hangzhou.kankun.ProtectService";
	/**
	 * Each OperationThread run creates a new socket here and closes it at the end; cmdLock keeps
	 * two runs from using it at once.
	 */
	DatagramSocket cmdSocket;
	BroadcastReceiver mbatteryReceiver;
	private Handler mHandler =null;
	WifiJniC jnic =new WifiJniC();
	/**
	 * Set by an OperationThread under the service's monitor so that a second thread started during
	 * a run returns at once; cleared after that run's socket is closed.
	 */
	volatile boolean cmdLock =false;
	/**
	 * Read from the "direct" extra; when true the cloud exchange is skipped and only the LAN steps
	 * run.
	 */
	boolean isDirectThread = false;
	/**
	 * Plug details copied from the extras in onStart; during an exchange dev_state is overwritten
	 * with the state field of each accepted reply.
	 */
	String dev_word,dev_state;
	String dev_ip, dev_port,dev_br,dev_type;
    /**
     * Returning null means the service can only be started, not bound.
     */
    public IBinder onBind(Intent intent) {
        Log.v(TAG,"ServiceDemo onBind");
        return null;
    }

    // 只在服务创建时调用一次
    public void onCreate() {
        Log.v(TAG,"ServiceDemo onCreate");
        super.onCreate();
    }

    /**
     * A null Intent stops the service at once. Otherwise the Handler is rebuilt on every start,
     * the extras replace the stored plug details, and protect_device is called last because the
     * close command reads those fields.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    	
    	if(intent ==null){
    		this.stopSelf();
    	}else{
    		// Created on the thread that runs onStart, so handleMessage runs there too. "ok" ends
    		// protection and stops the service, while any other result (only "timeout" is sent)
    		// starts a new close attempt, so attempts repeat until one succeeds.
    		mHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					String state = msg.obj.toString();
					if (state.equals("ok")) {
						isProtect = false;
						ProtectService.this.stopSelf();
					}else{
						OperationThread op = new OperationThread("close");
						op.start();										
					}
				}
    		}; 
    		
    		dev_mac = intent.getStringExtra("mac");
    		dev_state = intent.getStringExtra("state");
    		isDirectThread = intent.getBooleanExtra("direct", false);
         	dev_br =intent.getStringExtra("dev_br");
        	dev_ip = intent.getStringExtra("dev_ip");
        	dev_word = intent.getStringExtra("dev_word");
        	dev_port = intent.getStringExtra("dev_port");
        	dev_type = intent.getStringExtra("dev_type");       	
	        Log.v(TAG,"ServiceDemo onStart");
	        super.onStart(intent, startId);
	        protect_device();

    	}


    }
    
    /**
     * Broadcasts the string resource id itself, not its text, in the "msg" extra; the broadcast is
     * sent from a short-lived thread.
     */
    public void sendMsg(final int code){
    	new Thread(){
    		public void run(){
    			Intent it = new Intent();
				it.putExtra("msg", code);
				it.setAction("android.intent.action.protectmsg");
				sendBroadcast(it);
    		}
    	}.start();
    	
    }
    
    /**
     * The receiver is built once per service instance but registered on every call.
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state arrives right
     * after registering. Exceptions from registering are swallowed.
     */
    public void protect_device(){
    	try {
            if (mbatteryReceiver == null){
                mbatteryReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// When extras are missing, level defaults to 0 and scale to 100, so the
						// report reads as 0 percent.
						final int level = intent.getIntExtra("level", 0);
						final int scale = intent.getIntExtra("scale", 100);
						// Integer percent: level 49 of scale 50 gives 49*100/50 = 98, which is not
						// above 98, while 50 of 50 gives 100 and triggers the close below.
						DeviceActivity.showNowElectricity.setText(getResources().getString(R.string.batteryLevel)+"："+level*100/scale+"%");
					    // Above 98 percent the plug is switched off on every such report, whether
					    // or not protection is on; cmdLock drops threads started while one is
					    // already running.
					    if (level*100/scale > 98){
							// 若达到最高点
							// 断电
							OperationThread op = new OperationThread("close");
							op.start();	
							DeviceActivity.button_protect.setChecked(false);
					    }else if (isProtect){
							int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
							// An unknown status is treated the same as charging.
							if(status == BatteryManager.BATTERY_STATUS_UNKNOWN||status == BatteryManager.BATTERY_STATUS_CHARGING){
						        if(isInfo){
						        	Intent m = new Intent();
									String info = getResources().getString(R.string.setSuccess);
									m.putExtra("img",info);
									m.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						            m.setClass(ProtectService.this,ShowDialogActivity.class);
						            startActivity(m);
						            sendMsg(R.string.setSuccess);
									isInfo = false;
						         }
								Log.v("========是否充电：","====在充电");		
							}else {
								// Any other status, such as discharging, full or not charging,
								// counts as charging having ended. Protection then ends only once:
								// the flags are reset for the next session, the user is told, and
								// stopSelf leads to onDestroy, which unregisters this receiver.
								if (isActionForClick) {
									isFirst = true;
									isInfo = true;
									isActionForClick = false;
			                        try {
			                        	// 取消保护状态
			                        	isProtect = false;
			                			DeviceActivity.button_protect.setChecked(false);
			                			Intent m = new Intent();
										String info = getResources().getString(R.string.chargeProtectionMessage);
										m.putExtra("img",info);
										m.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							            m.setClass(ProtectService.this,ShowDialogActivity.class);
							            startActivity(m);
							            ProtectService.this.sendMsg(R.string.chargeProtectionMessage);
					            		ProtectService.this.stopSelf();
			                        } catch (Exception e) {
			                                e.printStackTrace();
			                        }
		                        }
							}
							
					    }
					}
                };
            }
            registerReceiver(mbatteryReceiver, 
                           new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	} catch (Exception e){}

    }
    /**
     * Only logs; the default implementation then calls onStart, where the start-up work is done.
     */
    public int onStartCommand(Intent intent, int flags, int startId)

    {

    	
        Log.v(TAG,"ServiceDemo onStartCommand");

        return super.onStartCommand(intent, flags, startId);

    }

    @Override

    public void onDestroy() {

        super.onDestroy();



        // Unregistering stops further battery reports, so no new close commands start after the
        // service is destroyed.
        if (mbatteryReceiver != null)

            unregisterReceiver(mbatteryReceiver);

    }
    
	/**
	 * Runs one close exchange over UDP, first through the cloud host unless direct mode is set,
	 * then over the LAN when the cloud did not close it. The command is always "close";
	 * deviceState is only stored.
	 */
	private class OperationThread extends Thread {
		String deviceState;
		String  host_ip;
		/**
		 * Counts replies in the current step that neither finish nor abort it; a step gives up
		 * after more than 10.
		 */
		int confirmTimes;
		/**
		 * The "confirm#X" state taken from the first step's reply, sent back as the command of the
		 * second step.
		 */
		String confirmData;
		/**
		 * Set only by a "retry" reply in the second LAN step; it ends every remaining loop.
		 */
		boolean errPassword;
		public OperationThread(String deviceState) {
			this.deviceState = deviceState;
		}

		@Override
		public void run() {
			// The check and the set of cmdLock happen under one monitor, so only one thread can
			// pass. A thread that finds the lock set returns without sending or posting a result,
			// so the Handler gets nothing from it.
			synchronized (ProtectService.this) {
				if(cmdLock)return ;
				cmdLock =true;
			}
			errPassword =false;
			
			String cmd = "close";
			Log.v("=====cmd=====", cmd);
			boolean getAck = false;
			
			try {
				cmdSocket = new DatagramSocket();
				// Each receive waits at most 3 seconds; a timeout counts as one failed try.
				cmdSocket.setSoTimeout(3000);
			} catch (SocketException e) {
				e.printStackTrace();
			}
			// repeat_time counts receive failures and is shared by both cloud steps; more than 10
			// ends a step. It is reset before the LAN steps but not between them.
			int  repeat_time = 0;
			confirmTimes =0;
			if (!isDirectThread) {
				try {
					// If the name does not resolve, host_ip stays null, the cloud loop never runs,
					// and the exchange falls through to the LAN path.
					InetAddress x = InetAddress.getByName("cloud.example");
					host_ip = x.getHostAddress();
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				}

				while (!getAck&&!errPassword&&host_ip!=null) {
					try {
						InetAddress address = InetAddress.getByName(host_ip);

						// Fields are joined by '%': channel, mac, password, command, "request". A
						// reply uses the same layout, with the state in field 3 and "rack" in
						// field 4.
						String udp_cmd = "wan_phone%" + dev_mac + "%" + dev_word
								+ "%" + cmd + "%" + "request";
						byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
						DatagramPacket datapacket = new DatagramPacket(
								cmd_buf, cmd_buf.length, address, 45398);
						cmdSocket.send(datapacket);
						Log.d("TAG", udp_cmd.replace("%" + dev_word + "%", "%***%"));
					} catch (IOException e) {
						e.printStackTrace();
					}
					byte[] backbuf = new byte[1024];
					DatagramPacket backPacket = new DatagramPacket(backbuf,
							backbuf.length);
					try {

						cmdSocket.receive(backPacket);
						int len = backPacket.getLength();
						String backMsg = jnic.decode(backbuf, len);
						String[] back_data = backMsg.split("%");
						Log.d("TAG", backMsg);
						// Replies without "rack" in field 4 are ignored and the request is sent
						// again. A state of "retry" ends the step without success, and "confirm#X"
						// with X not "failed" is kept and moves on to the second step. Any other
						// state, including a bare "confirm", counts toward the limit. For example,
						// a reply ending "%confirm#X%rack" sets confirmData to "confirm#X".
						if (back_data.length > 4 && back_data[4].equals("rack")) {
							dev_state = back_data[3];
							if (!dev_state.equals("retry")) {
								String[] stateParts = dev_state.split("#");
								if (stateParts.length > 1 && stateParts[0].equals("confirm") && !stateParts[1].equals("failed")) {
									confirmData = dev_state;
									Log.d("TAG","confirmDate is " + confirmData);
									getAck = true;
									break;
								}else{
									confirmTimes++;
									if(confirmTimes > 10)break;
								}
								
							} else
								break;
						}
					} catch (IOException e) {
						repeat_time++;
					}
					if (repeat_time > 10)
						break;
				}
				
				// Second cloud step: the stored confirm state is sent as the command until the
				// plug reports "open" or "close", and either one counts as done. Other non-retry
				// states restore dev_state to confirmData so the same command is sent again;
				// "retry" ends the step and leaves the LAN path to try.
				if (getAck) {
					getAck = false;					
					confirmTimes = 0;
					
					while (!getAck&&!errPassword) {
						try {
							InetAddress address = InetAddress.getByName(host_ip);

							String udp_cmd = "wan_phone%" + dev_mac + "%" + dev_word
									+ "%" + dev_state + "%"
									+ "request";
							byte[] cmd_buf = jnic.encode(udp_cmd,
									udp_cmd.length());
							DatagramPacket datapacket = new DatagramPacket(
									cmd_buf, cmd_buf.length, address, 45398);
							cmdSocket.send(datapacket);
							Log.d("TAG", udp_cmd.replace("%" + dev_word + "%", "%***%"));
						} catch (IOException e) {
							e.printStackTrace();
						}
						byte[] backbuf = new byte[1024];
						DatagramPacket backPacket = new DatagramPacket(backbuf,
								backbuf.length);
						try {
							cmdSocket.receive(backPacket);
							int len = backPacket.getLength();
							String backMsg = jnic.decode(backbuf, len);
							String[] back_data = backMsg.split("%");
							Log.d("TAG", backMsg);
							if (back_data.length > 4 && back_data[4].equals("rack")) {
								dev_state = back_data[3];
								if (dev_state.equals("retry")) {
									break;
								}else if(dev_state.equals("open")||dev_state.equals("close")){
									getAck = true;
									break;
								}else{
									//confirm
									dev_state = confirmData;
									confirmTimes++;
									if(confirmTimes > 10)break;
								}
							}
						} catch (IOException e) {
							repeat_time++;
						}
						if (repeat_time > 10)
							break;
					}
				}
			}

			// When the cloud exchange has succeeded, getAck stays true and both LAN steps are
			// skipped.
			boolean wanAck = getAck;
			// The LAN path gets its own budget of failures and replies.
			repeat_time =0;
			confirmTimes =0;

			// First LAN step: the same exchange as the first cloud step, sent as "lan_phone" to
			// dev_ip and dev_port. It runs in direct mode or whenever the cloud did not finish,
			// and it starts over from "close" even if the cloud got as far as a confirm.
			while (!getAck&&!errPassword) {
				try {

					InetAddress address = InetAddress.getByName(dev_ip);
					String udp_cmd = "lan_phone%" + dev_mac + "%" + dev_word + "%"
							+ cmd + "%" + "request";
					byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
					DatagramPacket datapacket = new DatagramPacket(cmd_buf,
							cmd_buf.length, address,
							Integer.valueOf(dev_port).intValue());
					cmdSocket.send(datapacket);
					Log.d("TAG", udp_cmd.replace("%" + dev_word + "%", "%***%"));
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					byte[] backbuf = new byte[1024];
					DatagramPacket datapacket = new DatagramPacket(backbuf,
							backbuf.length);
					cmdSocket.receive(datapacket);
					int len = datapacket.getLength();
					String backMsg = jnic.decode(backbuf, len);
					String[] back_data = backMsg.split("%");
					Log.d("TAG", backMsg);
					if (back_data.length > 4 && back_data[4].equals("rack")) {
						dev_state = back_data[3];
						if (!dev_state.equals("retry")) {
							String[] stateParts = dev_state.split("#");
							if (stateParts.length > 1 && stateParts[0].equals("confirm") && !stateParts[1].equals("failed")) {
								confirmData = dev_state;
								Log.d("TAG", "confirmDate is " + confirmData);
								getAck = true;
								break;
							}else{
								confirmTimes++;
								if(confirmTimes > 10)break;
							}
						} else{
							break;
						}
					}
				} catch (IOException e1) {
					repeat_time++;
				}
				if (repeat_time > 10)
					break;
			}
			// Runs only when the first LAN step, not the cloud, set getAck. Unlike the cloud step,
			// a "retry" reply here also sets errPassword.
			if (getAck && !wanAck) {
				getAck = false;
				confirmTimes = 0;
				while (!getAck&&!errPassword) {
					try {
						InetAddress address = InetAddress
								.getByName(dev_ip);
						String udp_cmd = "lan_phone%" + dev_mac + "%" + dev_word
								+ "%" + dev_state + "%" + "request";
						byte[] cmd_buf = jnic
								.encode(udp_cmd, udp_cmd.length());
						DatagramPacket datapacket = new DatagramPacket(
								cmd_buf, cmd_buf.length, address,
								Integer.valueOf(dev_port)
										.intValue());
						cmdSocket.send(datapacket);
						Log.d("TAG", udp_cmd.replace("%" + dev_word + "%", "%***%"));
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						byte[] backbuf = new byte[1024];
						DatagramPacket datapacket = new DatagramPacket(
								backbuf, backbuf.length);
						cmdSocket.receive(datapacket);

						int len = datapacket.getLength();
						String backMsg = jnic.decode(backbuf, len);
						Log.d("TAG", backMsg);
						String[] back_data = backMsg.split("%");
						if (back_data.length > 4 && back_data[4].equals("rack")) {
							dev_state = back_data[3];
							if (dev_state.equals("retry")) {
								errPassword = true;
								break;
							} else if (dev_state.equals("open")
									|| dev_state.equals("close")) {
								getAck = true;
								break;
							} else {
								//confirm
								dev_state = confirmData;
								Log.d("TAG", "confirm data is " + confirmData);
								confirmTimes++;
								if (confirmTimes > 10) {
									break;
								}
							}
							
						}
					} catch (IOException e) {
						repeat_time++;
					}
					if (repeat_time > 10)
						break;
				}
			}

			// "ok" is posted only after a second step received "open" or "close"; any other
			// outcome posts "timeout", which makes the Handler start another attempt.
			Message msg = new Message();
			if (getAck)
				msg.obj = "ok";
			else
				msg.obj = "timeout";
			mHandler.sendMessage(msg);
			cmdSocket.close();
			// Releasing the lock after the socket is closed lets the next OperationThread open its
			// own.
			cmdLock =false;
		}
	}
 
}

/*
 * Runs a bound service that hands clients an ISmartPlugService binder for reading and toggling
 * plugs stored in a local database. Each binder call finds the row by MAC, builds a message joined
 * with "%", encodes it with jnic and sends it by UDP to port 45398 on a resolved host, then
 * decodes the reply and reads field 3 as the state when field 4 is "rack". A status check is one
 * request and one reply. A switch is a two-step handshake: first request open or close and get a
 * "confirm#..." token, then send that token back and get back "open" or "close". cmdSocket and the
 * dev_* fields are shared by all calls.
 */
package service.aidl;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import hangzhou.kankun.DBManager;
import hangzhou.kankun.WifiAdmin;
import hangzhou.kankun.WifiJniC;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import service.model.PlugInfo;

public class SmartPlugService extends Service {

	/**
	 * Opened in onCreate and closed in onDestroy. switchPlug and getPlugState use it, while
	 * getPlugList opens and closes its own DBManager.
	 */
	private DBManager db;
	/**
	 * Reassigned to a fresh socket on each network call and closed on every return path of the
	 * binder methods.
	 */
	private DatagramSocket cmdSocket;
	private WifiJniC jnic;
	private WifiAdmin wifiAdmin;
	private String dev_mac;
	/**
	 * getPlugState resets this to "close" before each query, so a missing or malformed reply
	 * counts as closed.
	 */
	private String result = "open";
	private String dev_ip;
	private String dev_port;
	String host_ip;
	private String dev_word;
	String dev_type;
	String confirmData;


	private void Log(String msg) {
		Log.d("AidlService", "------ " + msg + "------");
	}

	public SmartPlugService() {
		// Created in the constructor, so the encoder is ready before onCreate.
		jnic = new WifiJniC();
	}

	@Override
	public void onCreate() {
		Log("service create");
		db = new DBManager(this.getBaseContext());
		wifiAdmin = new WifiAdmin(this.getBaseContext());
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log("service start id=" + startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log("service on bind");
		return mBinder;
	}

	@Override
	public void onDestroy() {
		Log("service on destroy");
		db.close();
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log("service on unbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		Log("service on rebind");
		super.onRebind(intent);
	}

	/**
	 * Returned from onBind. The public methods are synchronized on this Stub, so concurrent binder
	 * threads run them one at a time over the shared fields and socket.
	 */
	private ISmartPlugService.Stub mBinder = new ISmartPlugService.Stub() {

		@Override
		public synchronized List<PlugInfo> getPlugList() throws RemoteException {
			// Column 5 is split on "%". Rows whose first part is "newDevice", and rows with a null
			// value, are skipped. The second part, up to its first "_", becomes the name, and any
			// "_" suffix sets isDirect to 1. For example, "x%Desk_y" gives the name Desk and
			// isDirect 1.
			List<PlugInfo> list = new ArrayList<PlugInfo>();
			DBManager db = new DBManager(getBaseContext());
			Cursor myCursor = db.select();
			while (myCursor.moveToNext()) {
				String state = myCursor.getString(5);
				if (state != null) {
					String[] arrayState = state.split("%");
					if (!arrayState[0].equals("newDevice")) {
						PlugInfo pi = new PlugInfo();
						pi.setPlugMac(myCursor.getString(2));
						String[] arrayName = arrayState[1].split("_");
						pi.setPlugName(arrayName[0]);
						if (arrayName.length > 1) {
							pi.setIsDirect(1);
						} else {
							pi.setIsDirect(0);
						}
						// Each listed plug costs its own status query, which can block for up to
						// the 3-second receive timeout.
						pi.setPlugStatue(getPlugState(myCursor.getString(2)));
						list.add(pi);
					}
				}
			}
			myCursor.close();
			db.close();
			return list;
		}

		@Override
		public synchronized int switchPlug(String plugMac) throws RemoteException {
			System.out.println("mac:" + plugMac);
			int statue = getPlugState(plugMac);
			if (statue != -1) {
				statue = switchPlug(plugMac, statue);
			} else {
				statue = -1;
			}
			return statue;
		}

		@Override
		public synchronized int getPlugStatus(String plugMac) throws RemoteException {
			return getPlugState(plugMac);
		}

		// Takes the lowest byte as the first octet and replaces the last octet with 255. For
		// example, 0x0A01A8C0 gives 192.168.1.255.
		public String intToIp(int i) {
			return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
					+ "." + "255";
		}


		public int switchPlug(String dev_mac, int flag) {
			String dev_ip = "";
			String dev_port = "";
			String dev_word = "";
			String dev_type = "";
			String confirmData = "";
			String dev_state = "open";
			boolean getAck = false;
			boolean errPassword = false;
			int dev_second = 0;
			String cmd = "open";
			// A flag of 1 sends "close", and any other value sends "open".
			if (flag == 1) {
				cmd = "close";
			}
			if (db.isOpen()) {
				Cursor myCursor = db.select();
				boolean found = false;
				while (myCursor.moveToNext()) {
					// Row layout as used here: column 1 is the port, 2 the MAC, 5 the type string,
					// 6 the word sent in requests, and 7 a stored int. These values are written
					// back unchanged by db.update.
					if (dev_mac.equals(myCursor.getString(2))) {
						int wifiIp = wifiAdmin.getIPAddress();
						dev_ip = intToIp(wifiIp);
						dev_port = myCursor.getString(1);
						dev_word = myCursor.getString(6);
						dev_second = myCursor.getInt(7);
						dev_type = myCursor.getString(5);
						// A null type is treated as empty, so split gives one element and the plug
						// is handled as not direct.
						String[] arrayName = (dev_type == null ? "" : dev_type).split("_");
						if(arrayName.length>1) {
							myCursor.close();
							return -1; // 直连插座，不再处理
						}
						found = true;
						break;

					}
				}
				myCursor.close();
				if (!found)
					return -1;
				try {
					cmdSocket = new DatagramSocket();
					// With the timeout set, receive throws an IOException after 3 s with no reply,
					// and repeat_time counts that as a failure.
					cmdSocket.setSoTimeout(3000);
				} catch (SocketException e) {
					e.printStackTrace();
					return -1;
				}
				int repeat_time = 0;
				int confirmTimes = 0;
				String host_ip;
				try {
					InetAddress x = InetAddress.getByName("plugcloud.example");
					host_ip = x.getHostAddress();
				} catch (UnknownHostException e) {
					e.printStackTrace();
					cmdSocket.close();
					return -1;
				}
				// Step one resends the request on every pass. It stops on a confirm token or
				// "retry", after more than 2 unusable replies (confirmTimes), or after more than 2
				// receive failures (repeat_time).
				while (!getAck && !errPassword) {

					try {
						InetAddress address = InetAddress.getByName(host_ip);
						String udp_cmd = "wan_phone%" + dev_mac + "%" + dev_word + "%"
								+ cmd + "%" + "request";
						byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
						DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length,
								address, 45398);

						cmdSocket.send(datapacket);

					} catch (IOException e) {
						e.printStackTrace();
						cmdSocket.close();
						return -1;
					}

					byte[] backbuf = new byte[1024];
					DatagramPacket backPacket = new DatagramPacket(backbuf, backbuf.length);
					try {
						cmdSocket.receive(backPacket);
						int len = backPacket.getLength();
						String backMsg = jnic.decode(backbuf, len);
						System.out.println("open message1: " + backMsg);
						String[] back_data = backMsg.split("%");
						// The length check keeps index 4 in range. A short reply or one without
						// "rack" only counts toward confirmTimes.
						if (back_data.length < 5 || !back_data[4].equals("rack")) {
							if (++confirmTimes > 2)
								break;
							continue;
						}
						dev_state = back_data[3];
						// "retry" stores that state into the plug's row and ends both steps, so
						// the caller gets -1.
						if (dev_state.equals("retry")) {
							if (db.isOpen()) {
								db.update(dev_mac, dev_port, dev_mac, dev_ip,
										dev_state, dev_type, dev_word, dev_second);
							}
							errPassword = true;
							break;
						} else {
							String[] confirm_ack = dev_state.split("#");
							// The token must split on "#" into at least two parts, with "confirm"
							// first and a second part other than "failed". The whole string is
							// kept so it can be echoed back.
							if (confirm_ack.length > 1 && confirm_ack[0].equals("confirm")
									&& !confirm_ack[1].equals("failed")) {
								confirmData = dev_state;
								getAck = true;
								break;
							} else {
								confirmTimes++;
								if (confirmTimes > 2)
									break;
							}
						}
					} catch (IOException e) {
						repeat_time++;
						if (repeat_time > 2)
							break;
					}
				}
				// Step two resets confirmTimes, but repeat_time carries over, so receive failures
				// across both steps share one limit of 3.
				if (getAck) {
					getAck = false;
					confirmTimes = 0;
					while (!getAck && !errPassword) {
						try {
							InetAddress address = InetAddress.getByName(host_ip);
							// Here dev_state holds the confirm token, which is sent in place of
							// the open or close command.
							String udp_cmd = "wan_phone%" + dev_mac + "%"
									+ dev_word + "%" + dev_state + "%request";
							byte[]  cmd_buf = jnic.encode(udp_cmd, udp_cmd
									.length());
							DatagramPacket datapacket = new DatagramPacket(cmd_buf,
									cmd_buf.length, address, 45398);

							cmdSocket.send(datapacket);
						} catch (IOException e) {
							e.printStackTrace();
							cmdSocket.close();
							return -1;
						}
						byte[] backbuf = new byte[1024];
						DatagramPacket backPacket = new DatagramPacket(backbuf,
								backbuf.length);
						try {
							cmdSocket.receive(backPacket);
							int len = backPacket.getLength();
							String backMsg = jnic.decode(backbuf, len);
							System.out.println("open message2: " + backMsg);
							String[] back_data = backMsg.split("%");
							if (back_data.length > 4 && back_data[4].equals("rack")) {
								dev_state = back_data[3];
								if (dev_state.equals("retry")) {
									if (db.isOpen()) {
										db.update(dev_mac, dev_port, dev_mac,
												dev_ip, dev_state, dev_type,
												dev_word, dev_second);
									}
									errPassword = true;
									break;
								}
								if (dev_state.equals("open")
										|| dev_state.equals("close")) {
									getAck = true;
									cmdSocket.close();
									// A reply of "open" maps to 1 and "close" maps to 0, matching
									// the values getPlugState returns.
									if (dev_state.equals("open"))
										return 1;
									else if (dev_state.equals("close"))
										return 0;
									else
										return -1;
								} else {
									// Any other state restores the token, so the next pass resends
									// the same confirmation.
									dev_state = confirmData;
									confirmTimes++;
									if (confirmTimes > 2)
										break;
								}
							} else if (++confirmTimes > 2) {
								break;
							}
						} catch (IOException e) {
							repeat_time++;
							if (repeat_time > 2)
								break;
						}
					}
					if (errPassword) {
						cmdSocket.close();
						return -1;
					}
				}
				cmdSocket.close();
			}
			// Reached when the database is closed or either step runs out of tries.
			return -1;
		}

		// Overwrites the service's dev_* fields and result. It returns 0 for an unknown MAC
		// (switchPlug returns -1 there), -1 for a direct plug or a socket, lookup or receive
		// failure, and 1 only for an "open" reply.
		private int getPlugState(String mac) {

			dev_mac = mac;
			result = "close";
			String sendcmd = "check%request";
			int statue = 0;
			Cursor myCursor = db.select();
			boolean found = false;
			while (myCursor.moveToNext()) {
				if (dev_mac.equals(myCursor.getString(2))) {
					int wifiIp = wifiAdmin.getIPAddress();
					dev_ip = intToIp(wifiIp);
					dev_port = myCursor.getString(1);
					dev_word = myCursor.getString(6);
					dev_type = myCursor.getString(5);
					String[] arrayName = (dev_type == null ? "" : dev_type).split("_");
					if(arrayName.length>1) {
						myCursor.close();
						return -1; // 直连插座，不再处理
					}
					found = true;
					break;
				}
			}
			myCursor.close();
			if (!found) {
				return 0;
			}
			try {
				cmdSocket = new DatagramSocket();
				cmdSocket.setSoTimeout(3000);
			} catch (SocketException e) {
				e.printStackTrace();
				return -1;
			}
			boolean isInet = true;
			String wifiname = wifiAdmin.getSSID();
			// When the SSID starts with this prefix, no query is sent and result stays "close", so
			// the method returns 0.
			if (!wifiname.startsWith("0K_SP3_"))
				isInet = false;
			if (!isInet) {
				try {
					InetAddress x = InetAddress.getByName("plugcloud.example");
					host_ip = x.getHostAddress();
				} catch (UnknownHostException e) {
					e.printStackTrace();
					cmdSocket.close();
					return -1;
				}
				boolean getAck = false;
				// Only one request is sent, with no retries. A timeout returns -1 instead of a
				// state.
				if (!getAck) {
					try {
						InetAddress address = InetAddress.getByName(host_ip);
						String udp_cmd = "wan_phone%" + dev_mac + "%"
								+ dev_word + "%" + sendcmd;
						byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
						DatagramPacket datapacket = new DatagramPacket(cmd_buf,
								cmd_buf.length, address, 45398);

						cmdSocket.send(datapacket);

					} catch (IOException e) {
						e.printStackTrace();
						cmdSocket.close();
						return -1;
					}

					byte[] backbuf = new byte[1024];
					DatagramPacket backPacket = new DatagramPacket(backbuf,
							backbuf.length);
					try {
						cmdSocket.receive(backPacket);
						int len = backPacket.getLength();
						String backMsg = jnic.decode(backbuf, len);
						System.out.println("operation Thread: " + backMsg);
						String[] back_data = backMsg.split("%");
						if (back_data.length > 4 && back_data[4].equals("rack")) {
							result = back_data[3];
						}
					} catch (IOException e) {
						e.printStackTrace();
						cmdSocket.close();
						return -1;
					}

				}

			}
			cmdSocket.close();

			if (result.equals("open"))
				statue = 1;
			else
				statue = 0;
			return statue;
		}
	};


	/**
	 * Runs the same two-step switch exchange on its own thread with a 2-second timeout, and
	 * reports no result. Its own dev_* fields hide the service's fields, but it shares cmdSocket
	 * with the binder methods.
	 */
	private class OperationThread extends Thread {

		private String dev_mac;
		private String dev_ip;
		private String dev_port;
		String host_ip;
		private String dev_word;
		private int flag = 0;
		private String dev_state = "open";
		String dev_type;
		String confirmData;
		int confirmTimes;
		boolean errPassword;

		public OperationThread(String mac, int flag) {
			this.dev_mac = mac;
			this.flag = flag;
		}

		public String intToIp(int i) {

			return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
					+ "." + "255";

		}

		@Override
		public void run() {
			if (db.isOpen()) {
				Cursor myCursor = db.select();
				String cmd = "open";
				if (flag == 1)
					cmd = "close";
				boolean getAck = false;
				errPassword = false;
				int dev_second = 0;

				boolean found = false;
				while (myCursor.moveToNext()) {
					if (dev_mac.equals(myCursor.getString(2))) {
						int wifiIp = wifiAdmin.getIPAddress();
						dev_ip = intToIp(wifiIp);
						dev_port = myCursor.getString(1);
						dev_word = myCursor.getString(6);
						dev_second = myCursor.getInt(7);
						dev_type = myCursor.getString(5);
						String[] arrayName = dev_type.split("_");
						if(arrayName.length>1)
							return; // 直连插座，不再处理
						found = true;
						break;
					}
				}
				if (!found)
					return;
				try {
					cmdSocket = new DatagramSocket();
					cmdSocket.setSoTimeout(2000);
				} catch (SocketException e) {
					e.printStackTrace();
				}
				int repeat_time = 0;
				confirmTimes = 0;
				try {
					InetAddress x = InetAddress.getByName("plugcloud.example");
					host_ip = x.getHostAddress();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				while (!getAck && !errPassword) {

					try {
						InetAddress address = InetAddress.getByName(host_ip);
						String udp_cmd = "wan_phone%" + dev_mac + "%" + dev_word + "%"
								+ cmd + "%" + "request";
						byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
						DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length,
								address, 45398);

						cmdSocket.send(datapacket);

					} catch (IOException e) {
						e.printStackTrace();
						return;
					}

					byte[] backbuf = new byte[1024];
					DatagramPacket backPacket = new DatagramPacket(backbuf, backbuf.length);
					try {
						cmdSocket.receive(backPacket);
						int len = backPacket.getLength();
						String backMsg = jnic.decode(backbuf, len);
						System.out.println("open message1: " + backMsg);
						String[] back_data = backMsg.split("%");
						// Unlike the binder version, a reply without "rack" goes straight back to
						// resending and does not count toward confirmTimes.
						if (!back_data[4].equals("rack"))
							continue;
						dev_state = back_data[3];
						if (dev_state.equals("retry")) {
							if (db.isOpen()) {
								db.update(dev_mac, dev_port, dev_mac, dev_ip,
										dev_state, dev_type, dev_word, dev_second);
							}
							errPassword = true;
							break;
						} else {
							String[] confirm_ack = dev_state.split("#");
							if (confirm_ack[0].equals("confirm")
									&& !confirm_ack[1].equals("failed")) {
								confirmData = dev_state;
								getAck = true;
								break;
							} else {
								confirmTimes++;
								if (confirmTimes > 2)
									break;
							}
						}
					} catch (IOException e) {
						repeat_time++;
						if (repeat_time > 2)
							break;
					}
				}
				if (getAck) {
					getAck = false;
					confirmTimes = 0;
					while (!getAck && !errPassword) {
						try {
							InetAddress address = InetAddress.getByName(host_ip);
							String udp_cmd = "wan_phone%" + dev_mac + "%"
									+ dev_word + "%" + dev_state + "%request";
							byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd
									.length());
							DatagramPacket datapacket = new DatagramPacket(
									cmd_buf, cmd_buf.length, address, 45398);
							cmdSocket.send(datapacket);
						} catch (IOException e) {
							e.printStackTrace();
							return;
						}
						byte[] backbuf = new byte[1024];
						DatagramPacket backPacket = new DatagramPacket(backbuf,
								backbuf.length);
						try {
							cmdSocket.receive(backPacket);
							int len = backPacket.getLength();
							String backMsg = jnic.decode(backbuf, len);
							System.out.println("open message2: " + backMsg);
							String[] back_data = backMsg.split("%");
							if (back_data[4].equals("rack")) {
								dev_state = back_data[3];
								if (dev_state.equals("retry")) {
									if (db.isOpen()) {
										db.update(dev_mac, dev_port, dev_mac,
												dev_ip, dev_state,
												dev_type, dev_word,
												dev_second);
									}
									errPassword = true;
									break;
								}
								// An "open" or "close" reply ends the loop through getAck. The
								// thread does not close the socket on this path.
								if (dev_state.equals("open")
										|| dev_state.equals("close")) {
									getAck = true;
								} else {
									dev_state = confirmData;
									confirmTimes++;
									if (confirmTimes > 2)
										break;
								}
							}
						} catch (IOException e) {
							repeat_time++;
							if (repeat_time > 2)
								break;
						}
					}
				}
				// Reset so the field does not keep this run's count after the exchange ends.
				confirmTimes = 0;
			}
		}

	}

}

/*
 * Lists the plugs stored through DBManager, rediscovers them with a UDP broadcast scan on every
 * resume or refresh tap, and opens DeviceActivity for a tapped row. The scan runs on its own
 * thread and writes each answering plug to the database through save. It records brmode replies in
 * brmodes, then posts to mHandler, whose handleMessage reloads the list on the main thread. The
 * static ip is the broadcast address derived in onCreate, and every packet passes through WifiJniC
 * in both directions.
 */
package hangzhou.kankun;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Main screen: the saved plugs, a LAN scan that saves the plugs that answer, and a tap that opens
 * one.
 */
public class SmartwifiActivity extends Activity {
	//局域网广播地址，所有插座都在此地址上，各用自己的端口
	static String ip;
	/**
	 * The scan query goes to the broadcast address on this port. Replies are accepted from any
	 * sender address and port.
	 */
	static final int PLUG_PORT = 27431;
	/**
	 * How long the scan keeps collecting replies after sending its query, in milliseconds.
	 */
	static final int SCAN_MILLIS = 1500;
	/**
	 * Row icons, chosen by the digit after 'p' in the stored type: "p1" picks index 0 and "p6"
	 * picks index 5.
	 */
	private static final int[] ICONS = {R.drawable.device3, R.drawable.device1, R.drawable.device5,
			R.drawable.device4, R.drawable.device2, R.drawable.device6};

	private DBManager db;
	private ListView deviceList;
	/**
	 * Rows for the SimpleAdapter, rebuilt by loadList. The click listener indexes it by position,
	 * so it must match what the adapter shows.
	 */
	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	private WifiJniC jnic = new WifiJniC();
	//各插座的中继情况（open/close），点击时作为 dev_br 传给 DeviceActivity
	private Map<String, String> brmodes = new ConcurrentHashMap<String, String>();
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there. The scan thread only
	 * posts an empty message to it.
	 */
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		db = new DBManager(this);
		// The Wi-Fi address is turned into a ".255" address; see intToIp for the byte order.
		ip = intToIp(new WifiAdmin(this).getIPAddress());
		startService(new Intent(this, GetElectricityService.class));

		deviceList = (ListView) findViewById(R.id.ListView01);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> item = listItem.get(position);
				Intent intent = new Intent();
				intent.setClass(SmartwifiActivity.this, DeviceActivity.class);
				intent.putExtra("mac", (String) item.get("mac"));
				intent.putExtra("state", (String) item.get("state"));
				// direct is true when the type has a '_' suffix; for example, "p1%Lamp_x" splits
				// into two parts.
				intent.putExtra("direct", ((String) item.get("type")).split("_").length > 1);
				// dev_br is added only when some scan since onCreate got a brmode reply from this
				// plug. brmodes is never cleared.
				if (brmodes.containsKey(item.get("mac"))) {
					intent.putExtra("dev_br", brmodes.get(item.get("mac")));
				}
				startActivityForResult(intent, 1);
			}
		});
		Button refresh = (Button) findViewById(R.id.device_refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scan();
			}
		});
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				loadList();
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadList();
		// Shows the stored rows at once, then scans. The finished scan reloads the list again
		// through mHandler.
		scan();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}

	public String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + "255";
	}

	/**
	 * Rebuilds listItem from every database row and sets a new adapter. It touches deviceList, so
	 * it must run on the main thread. Columns used: 2 is the mac, 4 the state, 5 the type.
	 */
	public void loadList() {
		listItem.clear();
		Cursor myCursor = db.select();
		while (myCursor.moveToNext()) {
			String type = myCursor.getString(5);
			// The type is "pN%name", optionally followed by '_' and more. The part before '_' is
			// split on '%' into the icon code and the name.
			String[] name = type.split("_")[0].split("%");
			String state = myCursor.getString(4);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("mac", myCursor.getString(2));
			map.put("state", state);
			map.put("type", type);
			// No digit, or a digit outside 1..6, falls back to index 0; for example, "p9" gives 8,
			// which is out of range, so the first icon is used.
			int icon = name[0].length() > 1 ? name[0].charAt(1) - '1' : 0;
			map.put("ItemImage", ICONS[icon >= 0 && icon < ICONS.length ? icon : 0]);
			// A type without a '%' part shows the default smartPlug string as its title.
			map.put("ItemTitle", name.length > 1 ? name[1] : getResources().getString(R.string.smartPlug));
			// Only "open" and "close" are translated. Any other state, such as "retry", is shown
			// as stored.
			if ("open".equals(state)) {
				map.put("ItemState", getResources().getString(R.string.open));
			} else if ("close".equals(state)) {
				map.put("ItemState", getResources().getString(R.string.close));
			} else {
				map.put("ItemState", state);
			}
			listItem.add(map);
		}
		myCursor.close();
		deviceList.setAdapter(new SimpleAdapter(this, listItem, R.layout.list_items,
				new String[] {"ItemImage", "ItemTitle", "ItemState"},
				new int[] {R.id.ItemImage, R.id.ItemTitle, R.id.ItemState}));
	}

	/* 向广播地址发送查找命令，收集一段时间内的回复并保存，并向每个插座查询其中继情况 */
	public void scan() {
		// All network work runs on a new thread with its own socket. Overlapping scans share only
		// the database and brmodes.
		new Thread() {
			public void run() {
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					socket.setBroadcast(true);
					String udp_cmd = "lan_phone%all%%check%request";
					byte[] cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
					socket.send(new DatagramPacket(cmd_buf, cmd_buf.length, InetAddress.getByName(ip), PLUG_PORT));
					// Replies are read until SCAN_MILLIS have passed since sending. The timeout
					// shrinks to the remaining time on each round, so the loop ends near the
					// deadline.
					long end = System.currentTimeMillis() + SCAN_MILLIS;
					long left;
					while ((left = end - System.currentTimeMillis()) > 0) {
						// When nothing arrives in time, receive throws SocketTimeoutException, an
						// IOException, which ends the loop through the catch below.
						socket.setSoTimeout((int) left);
						byte[] backbuf = new byte[1024];
						DatagramPacket backPacket = new DatagramPacket(backbuf, backbuf.length);
						socket.receive(backPacket);
						// decode returns "" for bytes that do not decrypt. That splits into one
						// field and fails both length checks.
						String[] back_data = jnic.decode(backbuf, backPacket.getLength()).split("%");
						// A "rack" reply answers the query with the fields lan_device, mac, word,
						// state and rack. The plug is saved with the sender's address and port,
						// then asked for its brmode at that same socket address.
						if (back_data.length > 4 && back_data[0].equals("lan_device") && back_data[4].equals("rack")) {
							save(back_data[1], back_data[2], back_data[3],
									backPacket.getAddress().getHostAddress(), Integer.toString(backPacket.getPort()));
							String br_cmd = "lan_phone%" + back_data[1] + "%" + back_data[2] + "%check%brmode";
							byte[] br_buf = jnic.encode(br_cmd, br_cmd.length());
							socket.send(new DatagramPacket(br_buf, br_buf.length, backPacket.getSocketAddress()));
						} else if (back_data.length > 4 && back_data[0].equals("lan_device") && back_data[4].equals("back")) {
							brmodes.put(back_data[1], back_data[3]);
						}
					}
				} catch (IOException e) {
					// 超时：扫描结束
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				// Reached after the timeout or any I/O error, so the list is reloaded on the main
				// thread in those cases too.
				mHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Upserts by mac. An existing row keeps its type from column 5 but gets the new port, address,
	 * state, word and time. A new row gets the type "p1%" plus the default name.
	 */
	private void save(String mac, String word, String state, String dev_ip, String dev_port) {
		// Seconds since the epoch, truncated to an int.
		int now = (int) (System.currentTimeMillis() / 1000);
		Cursor myCursor = db.select();
		while (myCursor.moveToNext()) {
			if (mac.equals(myCursor.getString(2))) {
				db.update(mac, dev_port, mac, dev_ip, state, myCursor.getString(5), word, now);
				myCursor.close();
				return;
			}
		}
		myCursor.close();
		db.insert(dev_port, mac, dev_ip, state, "p1%" + getResources().getString(R.string.smartPlug), word, now);
	}
}

/*
 * Stand-in for other machines: the Wi-Fi smart plugs on the LAN and their cloud relay.
 * Several plugs share one UDP socket at a loopback address and port; the relay listens on UDP
 * 45398 (at 127.0.0.1, where the cloud names point) and hands each wan_phone packet to the plug
 * with that mac, answering as wan_device. Packets go through the app's own WifiJniC.
 */
package stubs;

import hangzhou.kankun.WifiJniC;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlugStandIn {
	public static final int RELAY_PORT = 45398;

	/** One plug: its mac, password, switch state, brmode, alarms, clock and versions. */
	public static class Plug {
		public final String mac;
		public volatile String password;
		public volatile String state;
		public volatile String brmode = "close";
		/** Alarms as the plug lists them: alarm#id#y|n#on#y|n#off#y|n#repeat. */
		public final List<String> alarms = new CopyOnWriteArrayList<String>();
		public volatile long clockOffsetMillis = 0;
		public volatile String softVersion = "1.0.3";
		public volatile String hardVersion = "2.1";
		/** A silent plug answers nothing. */
		public volatile boolean silent = false;
		/** Every command it got, as "lan:" or "wan:" plus the command. */
		public final List<String> received = new CopyOnWriteArrayList<String>();
		private final Map<String, String> pending = new ConcurrentHashMap<String, String>();

		public Plug(String mac, String password, String state) {
			this.mac = mac;
			this.password = password;
			this.state = state;
		}

		String clock() {
			return new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date(System.currentTimeMillis() + clockOffsetMillis));
		}

		/* Answers one command of one kind with "state%ack". */
		synchronized String answer(String word, String command, String kind) {
			String ack = kind.equals("timer") ? "tack" : kind.equals("brmode") ? "back" : "rack";
			if (!password.equals(word)) {
				return "retry%" + ack;
			}
			if (command.startsWith("confirm#")) {
				String todo = pending.get(command);
				if (todo == null) {
					return "confirm#failed%" + ack;
				}
				return apply(todo, kind) + "%" + ack;
			}
			if (kind.equals("timer")) {
				if (command.equals("check#total")) {
					return "check#" + alarms.size() + "#" + clock() + "#" + softVersion + "#" + hardVersion + "%tack";
				}
				if (command.startsWith("check#")) {
					int k = Integer.parseInt(command.substring(6));
					if (k < 1 || k > alarms.size()) {
						return "check#failed%tack";
					}
					return alarms.get(k - 1) + "#" + k + "%tack";
				}
				if (command.startsWith("alarm#") && (command.endsWith("#set") || command.endsWith("#unset"))) {
					return confirm(command) + "%tack";
				}
				return "confirm#failed%tack";
			}
			if (command.equals("check")) {
				return (kind.equals("brmode") ? brmode : state) + "%" + ack;
			}
			if (command.equals("open") || command.equals("close")) {
				return confirm(kind + ":" + command) + "%" + ack;
			}
			return "confirm#failed%" + ack;
		}

		private String confirm(String todo) {
			String token = "confirm#" + (100000 + new Random().nextInt(900000));
			pending.put(token, todo);
			return token;
		}

		private String apply(String todo, String kind) {
			if (todo.startsWith("request:")) {
				state = todo.substring(8);
				return state;
			}
			if (todo.startsWith("brmode:")) {
				brmode = todo.substring(7);
				return brmode;
			}
			String alarm = todo.substring(0, todo.lastIndexOf('#'));
			String id = alarm.split("#")[1];
			int index = -1;
			for (int i = 0; i < alarms.size(); i++) {
				if (alarms.get(i).split("#")[1].equals(id)) {
					index = i;
				}
			}
			if (todo.endsWith("#unset")) {
				if (index >= 0) {
					alarms.remove(index);
				}
			} else if (index >= 0) {
				alarms.set(index, alarm);
			} else {
				alarms.add(alarm);
			}
			return alarm;
		}
	}

	private final WifiJniC jnic = new WifiJniC();
	private final List<Plug> plugs = new CopyOnWriteArrayList<Plug>();
	private final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
	private final String lanAddress;
	private final int lanPort;

	public PlugStandIn(String lanAddress, int lanPort) {
		this.lanAddress = lanAddress;
		this.lanPort = lanPort;
	}

	public Plug add(Plug plug) {
		plugs.add(plug);
		return plug;
	}

	public Plug plug(String mac) {
		for (Plug p : plugs) {
			if (p.mac.equals(mac)) {
				return p;
			}
		}
		return null;
	}

	public void start() throws IOException {
		serve(new InetSocketAddress(InetAddress.getByName(lanAddress), lanPort), "lan");
		serve(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), RELAY_PORT), "wan");
	}

	public void stop() {
		for (DatagramSocket s : sockets) {
			s.close();
		}
	}

	private void serve(SocketAddress at, final String side) throws IOException {
		final DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(at);
		sockets.add(socket);
		Thread t = new Thread("plug-" + side) {
			public void run() {
				byte[] buf = new byte[1024];
				while (!socket.isClosed()) {
					try {
						DatagramPacket in = new DatagramPacket(buf, buf.length);
						socket.receive(in);
						String[] p = jnic.decode(buf, in.getLength()).split("%");
						if (p.length < 5 || !p[0].equals(side + "_phone")) {
							continue;
						}
						for (Plug plug : plugs) {
							if (plug.silent || !(plug.mac.equals(p[1]) || (side.equals("lan") && p[1].equals("all")))) {
								continue;
							}
							plug.received.add(side + ":" + p[3]);
							String reply = side + "_device%" + plug.mac + "%" + plug.password + "%"
									+ (p[1].equals("all") ? plug.state + "%rack" : plug.answer(p[2], p[3], p[4]));
							byte[] out = jnic.encode(reply, reply.length());
							socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
						}
					} catch (IOException e) {
						// closed
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}

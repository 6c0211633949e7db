/*
 * Stand-in for the app's update server (another machine): serves /android/ver.json with the
 * version code it is given, and /android/Smartwifi.apk, over HTTP on port 8081 at 127.0.0.1,
 * where update.example points.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class UpdateServer {
	public static final int PORT = 8081;
	/** The apk's bytes: a placeholder file of this size. */
	public static final int APK_SIZE = 64 * 1024;
	private final HttpServer server;

	public UpdateServer(final int verCode) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/android/ver.json", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				send(ex, ("{\"verCode\":\"" + verCode + "\",\"verName\":\"1." + verCode + "\"}").getBytes("UTF-8"));
			}
		});
		server.createContext("/android/Smartwifi.apk", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] apk = new byte[APK_SIZE];
				for (int i = 0; i < apk.length; i++) {
					apk[i] = (byte) i;
				}
				send(ex, apk);
			}
		});
	}

	private static void send(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}

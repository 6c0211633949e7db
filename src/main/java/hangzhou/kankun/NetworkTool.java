/*
 * Performs a blocking HTTP GET on the calling thread with a new DefaultHttpClient for each call.
 * The body is returned decoded as UTF-8.
 */
package hangzhou.kankun;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NetworkTool {
	/* HTTP GET 的内容，失败时抛出异常 */
	public static String getContent(String url) throws Exception {
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = client.execute(new HttpGet(url));
		int code = response.getStatusLine().getStatusCode();
		// Only exactly 200 counts as success; for example, 204 or a redirect left unfollowed
		// throws with the code and URL.
		if (code != 200) {
			throw new Exception("HTTP " + code + " " + url);
		}
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}

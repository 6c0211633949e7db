/*
 * Downloads an image on a new background thread for each call and passes the result to the
 * callback on the main thread. Any failure, such as a bad URL, an I/O error or undecodable data,
 * reaches the callback as a null drawable.
 */
package adapt;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

/* 在后台线程加载图片，在主线程回调 */
public class AsyncImageLoader {
	/**
	 * Bound to the main looper, so callbacks run on the UI thread whichever thread called
	 * loadDrawable.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public void loadDrawable(final String imageUrl, final ImageCallback callback) {
		new Thread() {
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
	}

	private static Drawable loadImageFromUrl(String url) {
		try {
			InputStream is = new URL(url).openStream();
			try {
				return Drawable.createFromStream(is, "src");
			} finally {
				is.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}

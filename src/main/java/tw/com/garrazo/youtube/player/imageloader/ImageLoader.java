/*
 * Shows remote pictures in ImageViews using a memory map, a file cache and a pool of three
 * threads. DisplayImage records the url wanted for the view and shows a memory hit at once.
 * Otherwise it queues getBitmap, which downloads the picture into the cache folder if needed and
 * decodes the file. The decoded picture is kept in memory and posted to the main thread, where it
 * is applied only if the view still wants that url.
 */
package tw.com.garrazo.youtube.player.imageloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.util.LogUtil;

/**
 * Loads pictures off the main thread, keeping them in memory and in a cache folder. Each view
 * remembers the last url asked for it, so a late picture for an older url is dropped.
 */
public class ImageLoader {
	private static ImageLoader imageLoader = null;

	public static ImageLoader getInstance(Context context) {
		if (imageLoader == null) {
			imageLoader = new ImageLoader(context);
		}
		return imageLoader;
	}

	private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let views that are gone be collected without being removed here.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executor = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());
	private File cacheDir;

	private ImageLoader(Context context) {
		// The external cache is used if the context has one, else the internal cache.
		File root = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
		cacheDir = new File(new File(root, Const.DIR_ROOT), Const.DIR_CACHE);
	}

	/**
	 * A null url just clears the view.
	 */
	public void DisplayImage(final String url, final ImageView imageView) {
		imageViews.put(imageView, url);
		Bitmap bitmap = url == null ? null : memoryCache.get(url);
		// Shows the memory hit, or clears the old picture while the new one loads.
		imageView.setImageBitmap(bitmap);
		if (url == null || bitmap != null) {
			return;
		}
		executor.execute(new Runnable() {

			@Override
			public void run() {
				final Bitmap bmp = getBitmap(url);
				// An undecodable or failed download leaves the view cleared and caches nothing.
				if (bmp == null) {
					return;
				}
				memoryCache.put(url, bmp);
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Checked on the main thread after the download, because the view may have
						// been reused for another url meanwhile.
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	public void clearCache() {
		memoryCache.clear();
	}

	private Bitmap getBitmap(String url) {
		// Cache files are named by the url's hash code, so a hit needs no network.
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			if (!file.exists()) {
				cacheDir.mkdirs();
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				InputStream is = connection.getInputStream();
				OutputStream os = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int actual;
				while ((actual = is.read(buffer)) != -1) {
					os.write(buffer, 0, actual);
				}
				os.close();
				is.close();
				connection.disconnect();
			}
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			LogUtil.e(e);
			// A failed or partial download is deleted so it is not decoded on a later call.
			file.delete();
			return null;
		}
	}
}

// Stand-in for a lazy image loading library: fetches a picture over HTTP on a worker thread and
// shows it on the main thread, keeping it in memory and (when asked) as a file in the cache folder.
package com.loadImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader {
	private final Map<String, Bitmap> mMemory = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final File mDir;
	private final boolean mFileCache;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** fileCache：是否把图片也存到 cacheDir/images 下 */
	public ImageLoader(Context context, boolean fileCache) {
		mDir = new File(context.getCacheDir(), "images");
		mFileCache = fileCache;
	}

	public void DisplayImage(final String url, final ImageView view) {
		Bitmap cached = mMemory.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				final Bitmap bmp = load(url);
				if (bmp == null)
					return;	// 取不到就保持原样
				mMemory.put(url, bmp);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						view.setImageBitmap(bmp);
					}
				});
			}
		}.start();
	}

	public void clearCache() {
		mMemory.clear();
		File[] files = mDir.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}

	private Bitmap load(String url) {
		File file = new File(mDir, String.valueOf(url.hashCode()));
		try {
			if (mFileCache && file.exists()) {
				FileInputStream in = new FileInputStream(file);
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				if (bmp != null)
					return bmp;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				bos.write(buf, 0, n);
			in.close();
			conn.disconnect();
			byte[] data = bos.toByteArray();
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bmp != null && mFileCache && (mDir.isDirectory() || mDir.mkdirs())) {
				FileOutputStream out = new FileOutputStream(file);
				out.write(data);
				out.close();
			}
			return bmp;
		} catch (IOException e) {
			return null;
		}
	}
}

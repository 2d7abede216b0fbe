/*
 * Mixed helpers: date text, a location check, photo shrinking, multipart upload and the
 * self-update flow. The update runs across threads: doNewVersionUpdate shows a dialog on the
 * caller's thread, download copies the package on a new thread and reports through the handler by
 * way of copy, and dismissing the dialog and starting the installer are posted back to the
 * handler's thread. newVerCode is shared static state, set from each version notice.
 */
package com.alsalia.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import bralavia.wos.NetworkTool;

public class FileUtils {

	/** 服务器提示的最新版本号，没有新版本时为 0 */
	public static int newVerCode = 0;

	// 登录应答按 "|" 拆分，包头在第 0 项里
	public static String[] myLoginRevSplit(String loginRevStr) {
		return loginRevStr.split("\\|");
	}

	public static String getDate() {
		// Builds a new formatter on each call and gives local time.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// GPS 或网络定位是否打开
	public static boolean isOPen(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// False only when both providers are off.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	// 把照片缩小到长边不超过 800 像素，存为 dst
	public static File compressFile(String src, String dst) throws Exception {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, opts);
		// Doubles the sample size until both sides fit. E.g. 3264x2448: 2 gives 1632, 4 gives 816,
		// 8 gives 408x306. The long side can therefore end well below 800, and powers of two are
		// what the decoder applies exactly.
		int sample = 1;
		while (opts.outWidth / sample > 800 || opts.outHeight / sample > 800) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(src, opts);
		FileOutputStream out = new FileOutputStream(dst);
		// Always written as JPEG at quality 80, whatever the source format.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		bitmap.recycle();
		return new File(dst);
	}

	// 以 multipart/form-data 上传文件，返回服务器应答
	public static String uploadFile(File file, String url) throws Exception {
		// The timestamp makes the boundary differ for each upload.
		String boundary = "----WosFormBoundary" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		// Part header: a single form field named file, carrying the raw file name and declared as
		// image/jpeg, then a blank line before the bytes.
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
				+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		// No handler, so no progress messages; copy closes the file stream itself.
		copy(new FileInputStream(file), out, null, 0);
		// The trailing -- on the boundary ends the multipart body.
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		return NetworkTool.readBody(conn);
	}

	// 复制数据流，每块之后把已复制的字节数以 23 报给 handler（可为 null）
	private static int copy(InputStream in, OutputStream out, Handler handler, int done) throws Exception {
		// done seeds the count reported with each block, and the final total is returned.
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			done += n;
			if (handler != null) {
				// arg1 is the running total of bytes, not the size of the block.
				handler.sendMessage(Message.obtain(handler, WosConstant.GOT_FILE_PROGRESS, done, 0));
			}
		}
		in.close();
		return done;
	}

	/**
	 * 处理服务器的新版本通知 "91|版本名|版本号|安装包地址|"：询问用户，下载时把总长度(22)、
	 * 进度(23)和完成(24)发给 handler，下载完成后提示安装。
	 */
	public static void doNewVersionUpdate(final Context context, String cc, final Handler handler,
			final ProgressDialog pd) {
		// Expects at least four '|'-separated items; a short notice or a non-numeric version
		// throws before any dialog appears.
		final String[] items = cc.split("\\|");
		// Recorded as soon as the notice is parsed, whether or not the user agrees to update.
		newVerCode = Integer.parseInt(items[2]);
		new AlertDialog.Builder(context).setTitle("软件更新")
				.setMessage("发现新版本 " + items[1] + "，是否更新？")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is reset and shown on the click's thread before the download
						// thread starts.
						pd.setTitle("正在下载");
						pd.setMessage("0%");
						pd.show();
						download(context, items[3], handler, pd);
					}
				}).setNegativeButton("暂不更新", null).show();
	}

	private static void download(final Context context, final String url, final Handler handler,
			final ProgressDialog pd) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// arg1 is the server's content length, or -1 when the server does not send
					// one.
					handler.sendMessage(Message.obtain(handler, WosConstant.GOT_FILE_LENGH,
							conn.getContentLength(), 0));
					File dir = context.getExternalFilesDir(null);
					// Falls back to internal storage when external storage is unavailable; the
					// file name is fixed, so each download overwrites the previous package.
					final File apk = new File(dir != null ? dir : context.getFilesDir(), "update.apk");
					FileOutputStream out = new FileOutputStream(apk);
					copy(conn.getInputStream(), out, handler, 0);
					out.close();
					conn.disconnect();
					handler.sendEmptyMessage(WosConstant.GOT_FILE_FINISH);
					// Dismissing the dialog and starting the installer touch the UI, so they are
					// posted to the handler's thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							pd.dismiss();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure the dialog is only dismissed; no finish message is sent.
					handler.post(new Runnable() {
						@Override
						public void run() {
							pd.dismiss();
						}
					});
				}
			}
		}.start();
	}
}

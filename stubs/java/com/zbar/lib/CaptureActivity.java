// Stand-in for the ZBar camera scanner screen: on a device the camera preview delivers the frames;
// here the picture capture.png in the external storage folder is the frame. Its QR code is decoded
// with zxing and the text goes to the screen named by the extra "laiyuan" (what 818, obj the text).
package com.zbar.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tip = new TextView(this);
		tip.setText("扫描中…");
		tip.setGravity(Gravity.CENTER);
		setContentView(tip);

		String text = decode(new File(Environment.getExternalStorageDirectory(), "capture.png"));
		String from = getIntent().getStringExtra("laiyuan");
		Handler target = "login".equals(from) ? bralavia.wos.wos.handler
				: "regJoin".equals(from) ? bralavia.wos.regJoin.handler : null;
		if (text == null)
			Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show();
		else if (target != null)
			target.sendMessage(target.obtainMessage(818, text));
		finish();
	}

	/** 解出图片里的二维码文字，解不出时 null */
	private static String decode(File frame) {
		Bitmap bmp;
		try (FileInputStream in = new FileInputStream(frame)) {
			bmp = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
		if (bmp == null)
			return null;
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(w, h, pixels)))).getText();
		} catch (Exception e) {
			return null;
		}
	}
}

/*
 * Serves the settings screen through public methods that take a View, each either starting another
 * screen or intent, or posting sys_exit or sys_reglogin to the main activity's static handler,
 * which carries out quitting and logging out. Clearing the cache empties menu.txt and removes the
 * cache directory tree and the WebView databases before posting the logout message. A handler
 * created in onCreate turns file length and progress messages into a percentage text.
 */
package bralavia.wos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.alsalia.common.WosConstant;

import java.io.File;
import java.io.FileOutputStream;

public class WosSettingActivity extends Activity implements View.OnClickListener {
	// 更新提示框 可取消
	private ProgressDialog mPar;
	// 返回头部按钮
	private Button mBackbtn;
	// 更新文件总长度
	private int mUpdateSumLengh;
	// 下载递增长度
	private int mDownLoadLengh;
	/**
	 * Created in onCreate, so it runs on the main thread; the total length must arrive before any
	 * progress message.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView();

		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// get UpdateSumLengh
					case WosConstant.GOT_FILE_LENGH :
						mUpdateSumLengh = msg.arg1;
						break;
					// Update downLoad progress
					case WosConstant.GOT_FILE_PROGRESS :
						mDownLoadLengh = msg.arg1;
						// Integer percentage, rounded down: 512000 of 2048000 bytes gives 25; it
						// needs a nonzero total from GOT_FILE_LENGH first.
						int rate = (mDownLoadLengh * 100) / mUpdateSumLengh;

						mPar.setMessage(rate + "%");

						break;
				}
			}
		};
	}

	/**
	 * 显示视图
	 */
	void initView() {

		View v = findViewById(R.id.rl_layout);
		if (WosApplication.getmVersionType() == 2) {
			v.setBackgroundResource(R.drawable.title_bar_bg_2);
		}
		mBackbtn = (Button) findViewById(R.id.btn_back);
		mBackbtn.setOnClickListener(this);

	}

	// 退出
	public void to_quit(View v) {
		Message msg = new Message();
		msg.what = WosConstant.sys_exit;
		// This screen only posts the request; the main activity's static handler acts on it.
		WosMainActivity.mHandler.sendMessage(msg);
	}

	// 清除缓存 并 退出登录功能
	public void to_clear(View v) {
		// 清空 menu.txt
		writeFileData("menu.txt", "");

		// 清除缓存目录和 webview 数据库
		File file = getCacheDir();
		// 子目录连同其中的文件一并删除
		if (file != null && file.exists() && file.isDirectory()) {
			// Each entry goes with its whole subtree first, because File.delete removes a
			// directory only when it is empty.
			for (File item : file.listFiles()) {
				deleteAll(item);
			}
			file.delete();
		}
		// Deleted by name from the app's database directory; a database that does not exist is
		// simply not deleted.
		deleteDatabase("webview.db");
		deleteDatabase("webviewCache.db");

		Message msg = new Message();
		msg.what = WosConstant.sys_reglogin;
		WosMainActivity.mHandler.sendMessage(msg);
	}

	// 删除文件，或目录及其中的一切
	private static void deleteAll(File file) {
		// listFiles returns null for a plain file, which ends the recursion; children are deleted
		// before their parent so its final delete finds it empty.
		File[] items = file.listFiles();
		if (items != null)
			for (File item : items)
				deleteAll(item);
		file.delete();
	}

	public void writeFileData(String fileName, String message) {
		// MODE_PRIVATE replaces earlier contents, so writing "" leaves the file present but empty;
		// try-with-resources closes the stream even when the write throws.
		try (FileOutputStream fout = openFileOutput(fileName, Context.MODE_PRIVATE)) {

			// Encodes with the platform default charset; an exception is only printed, so the
			// caller cannot tell that a write failed.
			byte[] bytes = message.getBytes();
			fout.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 修改密码
	public void to_editpwd(View v) {
		Intent intent = new Intent(this, PasswordFixActivity.class);
		startActivity(intent);
	}

	// 退出登陆
	public void to_relogin(View v) {
		Message msg = new Message();
		msg.what = WosConstant.sys_reglogin;
		WosMainActivity.mHandler.sendMessage(msg);
	}

	// 修改个人信息
	public void to_editInfo(View v) {
		// Both profile actions open logined and differ only in the skip_flag value they pass.
		Intent intent = new Intent(this, logined.class);
		intent.putExtra("skip_flag", 10092);
		startActivity(intent);
	}

	// 修改LOGO
	public void to_editLogo(View v) {
		Intent intent = new Intent(this, logined.class);
		intent.putExtra("skip_flag", 10093);
		startActivity(intent);
	}

	// 分享功能
	public void to_share(View v) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/*");
		intent.putExtra(Intent.EXTRA_TEXT, "嘿！工作竟如此轻松！,m.workapp.example");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, "分享"));
	}

	// 二维码功能
	public void qr_code(View v) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View imgEntryView = factory.inflate(R.layout.ma_dialog, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		ImageView img = (ImageView) imgEntryView.findViewById(R.id.btnma2);
		dialog.setView(imgEntryView); // 自定义dialog
		dialog.show();
		// 点击图片 对话框消失
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});
		// 点击空白 对话框消失
		imgEntryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});
	}

	// 检查更新
	public void check_update(View v) {
		Intent intent = new Intent();
		intent.setClass(this, wifiUpdate.class);
		startActivity(intent);
	}

	// 关于我们
	public void about_us(View v) {
		String downUrl = "http://www.workapp.example/appupdate/app-cloud.apk";

		if (WosApplication.getmVersionType() == 2) {
			downUrl = "http://www.workapp.example/appupdate/app-cloud.apk";
		}
		Uri uri = Uri.parse(downUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back :
				finish();
				break;
		}
	}

	// 将图片保存到指定目录
	void storeInSd(Bitmap bitmap, String dir, String name) {
		// Only the last directory level is created, and dir must end with a separator because name
		// is appended directly: "/sdcard/pics/" and "a.png" give "/sdcard/pics/a.png".
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		File imageFile = new File(dir + name);
		// An existing file is left untouched; the bitmap is written only under a new name, as PNG,
		// for which the quality value 100 is ignored.
		if (!imageFile.exists()) {
			try {
				imageFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(imageFile);
				// 将bitmap压缩为图片
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

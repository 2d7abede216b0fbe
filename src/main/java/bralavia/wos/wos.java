/*
 * Login screen: it fills the form from saved files, may sign in on its own, and otherwise signs in
 * when the button is pressed. login() runs on a worker thread that opens a socket and sends an
 * 'LZ'-framed request built by getSendStr. It reads one reply and stores the socket and streams in
 * the application object so later screens can reuse them. Results reach the UI thread only through
 * the static handler, as FINISH_LOADING with a status in arg1. On success the credentials and the
 * raw reply are written to private files, which initPage reads on the next launch.
 */
package bralavia.wos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.util.Toasts;
import com.alsalia.common.Base64;
import com.alsalia.common.FileUtils;
import com.alsalia.common.UserInfo;
import com.alsalia.common.WosConstant;
import com.zbar.lib.CaptureActivity;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.NumberFormat;

import org.apache.http.util.EncodingUtils;

public class wos extends Activity implements AdapterView.OnItemSelectedListener,
		View.OnClickListener {

	public ProgressDialog pBar;
	public int vercode = 0;
	private EditText mUnitCode;// 单位uid
	private EditText mUserName;// 登录名
	private EditText mUserPwd;// 密码
	private String mUserPwdStr;
	private ArrayAdapter<String> adapter;
	private LinearLayout mLoginPageLayout;
	/**
	 * Static so the login thread and finishStartUi can post to it; onCreate replaces it each time,
	 * so messages reach the newest instance.
	 */
	public static Handler handler; // 设置到ui的缓存（定义一个handler）
	private static final int START_LOADING = 0x0c;// 开始加载新的view
	private static final int FINISH_LOADING = 0x0d;// 加载完成

	private LinearLayout mLoginLoadingBar;
	private static final int START_UI_FINISHED = 0x0b;// ui加载完成
	private LinearLayout mStartUiView;
	private boolean mIsFromRelogin;
	/**
	 * Total update size and bytes received so far, taken from the GOT_FILE_LENGH and
	 * GOT_FILE_PROGRESS messages; the shown percentage divides the second by the first.
	 */
	private int mUpdateSumLengh;
	private int mDownLoadLengh;
	private ProgressDialog mPar;
	/**
	 * 手动登录正常
	 */
	private static int mUserLoginState = 1;

	private static final String PACKAGE_HEAD = "0x4c" + "0x5a";

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Logs disk reads, disk writes and network access made on the thread that sets this policy
		// (here the main thread) without stopping them.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build();
		StrictMode.setThreadPolicy(policy);

		// Leaked SQLite objects are logged and then the process is killed, because of
		// penaltyDeath.
		StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build();
		StrictMode.setVmPolicy(vmPolicy);

		super.onCreate(savedInstanceState);
		// True when this screen is opened for a relogin; initPage then fills the form but does not
		// start automatic sign-in.
		mIsFromRelogin = getIntent().getBooleanExtra("is_from_relogin", false);

		setContentView(R.layout.main_new);

		mLoginPageLayout = (LinearLayout) findViewById(R.id.loginpage);
		// 获取版本号
		vercode = Config.getVerCode(this);

		// Version type 2 gets sunny_color on every label and on the login button; other types keep
		// the layout's colours.
		if (WosApplication.getmVersionType() == 2) {
			// 设置各控件的文字颜色

			TextView unitCodeTv = (TextView) findViewById(R.id.textXid);
			TextView userNameTv = (TextView) findViewById(R.id.textView2);
			TextView pwdTv = (TextView) findViewById(R.id.textView3);
			Button btn = (Button) findViewById(R.id.login_btn);
			TextView expTv = (TextView) findViewById(R.id.exper_tv);
			TextView regTv = (TextView) findViewById(R.id.register_tv);
			TextView shareTv = (TextView) findViewById(R.id.share_tv);
			TextView weima2 = (TextView) findViewById(R.id.weima2_tv);

			unitCodeTv.setTextColor(getResources().getColor(R.color.sunny_color));
			userNameTv.setTextColor(getResources().getColor(R.color.sunny_color));
			pwdTv.setTextColor(getResources().getColor(R.color.sunny_color));
			btn.setTextColor(getResources().getColor(R.color.sunny_color));
			expTv.setTextColor(getResources().getColor(R.color.sunny_color));
			regTv.setTextColor(getResources().getColor(R.color.sunny_color));
			shareTv.setTextColor(getResources().getColor(R.color.sunny_color));
			weima2.setTextColor(getResources().getColor(R.color.sunny_color));

		}

		mStartUiView = (LinearLayout) findViewById(R.id.starup_ui);

		mUnitCode = (EditText) findViewById(R.id.unitCode);
		mUserName = (EditText) findViewById(R.id.userName);
		mUserPwd = (EditText) findViewById(R.id.PWD);

		mLoginLoadingBar = (LinearLayout) findViewById(R.id.login_bar);
		// 下拉群组
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				WosConstant.spinner);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Created on the main thread, so handleMessage runs there; every UI change requested by
		// the login thread goes through it.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// handler接收到消息后就会执行此方法
				switch (msg.what) {

				case START_LOADING:
					mLoginLoadingBar.setVisibility(View.VISIBLE);
					break;

				case FINISH_LOADING:
					mLoginLoadingBar.setVisibility(View.GONE);
					// arg1 is the status set in login(): -1 when no reply was parsed, 7 for
					// first-login completion, otherwise the reply's status field; values such as 1
					// show no toast.
					int flag = msg.arg1;

					switch (flag) {
					case -1:// 登录参数怎么都错，除了服务器挂了，不可能-1
						Toasts.toast(wos.this, "网络不给力！");
						break;
					case 2:
						Toasts.toast(wos.this, "登录信息有误！");
						break;
					case 7:
						Toast.makeText(wos.this, "首次登陆完善资料", 2).show();
						break;
					}

					break;

				// Message 818 copies msg.obj's text into the unit code field, so obj must not be
				// null.
				case 818:
					mUnitCode.setText(msg.obj.toString());
					break;

				case WosConstant.GOT_FILE_LENGH:// 更新文件大小
					mUpdateSumLengh = msg.arg1;
					break;

				case WosConstant.GOT_FILE_PROGRESS:// 更新进度
					// Integer percentage: 512 of 2048 bytes gives 51200 / 2048 = 25, shown as
					// "25%".
					mDownLoadLengh = msg.arg1;

					// 显示进度
					int rate = (mDownLoadLengh * 100) / mUpdateSumLengh;
					mPar.setMessage(new StringBuilder(String.valueOf(rate))
							.append("%").toString());

					break;

				case WosConstant.GOT_FILE_FINISH:// 下载完成
					Toasts.toast(wos.this, "下载完成！");
					break;
				default:
					break;
				}
			}
		};
		// The handler above must exist before initPage, because an automatic login started there
		// posts to it from its own thread.
		button1_onClick();
		initPage();
		finishStartUi();

	}

	void finishStartUi() {

		// Posts START_UI_FINISHED two seconds later; the handler's switch has no case for it, so
		// it reaches default.
		wos.handler.sendEmptyMessageDelayed(START_UI_FINISHED, 2000L);

	}

	public void initPage() {
		// Any exception here (a missing field, a non-numeric id) is swallowed, leaving the form
		// filled but not signed in.
		try {

			// "unit;user;pwd;auto;" splits into 4 parts because Java drops trailing empty strings.
			// A missing file reads as "" (1 part). Any count other than 4 is forced to ";;;;",
			// which skips everything below.
			String loginInfo = readFileData("logininfo.txt");
			if (loginInfo.split(";").length != 4)
				loginInfo = ";;;;";
			if (!loginInfo.equals(";;;;")) {
				// 2，获取本地用户信息
				String loginRevStr = readFileData("userinfo.txt");
				// userinfo.txt holds the raw reply saved by a successful login, so its fields use
				// login()'s indices: 3 user id, 5 name, 6 fix-password flag.
				String[] loginRevStrs = FileUtils.myLoginRevSplit(loginRevStr);
				String[] loginFields = loginInfo.split(";");
				mUnitCode.setText(loginFields[0]);
				mUserName.setText(loginFields[1]);
				// An empty saved password leaves the password field as the layout set it.
				if (!loginFields[2].equals(""))
					mUserPwd.setText(loginFields[2]);

				// 版本不低于最新版本且不是重新登录时，自动登录
				if (FileUtils.newVerCode <= vercode && !mIsFromRelogin) {
					// Runs only when FileUtils.newVerCode is not above this build's vercode and
					// the screen was not opened for relogin. Phone state and isLogin are set to 0
					// here. login() then builds its own UserInfo from the fresh reply.
					UserInfo userInfo = new UserInfo();
					userInfo.setmUserLoginName(loginFields[1]);
					userInfo.setmUserId(Integer.parseInt(loginRevStrs[3]));
					userInfo.setmUstatePhone(0);
					userInfo.setmName(loginRevStrs[5]);
					userInfo.setmIsFixPsw(Integer.parseInt(loginRevStrs[6]));
					userInfo.setmUserPsw(loginFields[2]);
					userInfo.setmUserUnicode(loginFields[0]);

					WosApplication.l_uid = userInfo.getmUserId();// 用户id;
					WosApplication.l_pwd = userInfo.getmUserPsw();// 用户密码;
					WosApplication.intTime = "0";
					WosApplication.isLogin = 0;
					login();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Looks views up by id, so it must run after setContentView; binds login, experience,
	 * register, scan, share and the code dialog.
	 */
	public void button1_onClick() {
		Button btn = (Button) this.findViewById(R.id.login_btn);

		btn.setOnClickListener(new Button.OnClickListener() { // 绑定一个事件响应器
					public void onClick(View v) {
						login();
					}
				});

		RelativeLayout exp_view = (RelativeLayout) this.findViewById(R.id.exper_view);

		exp_view.setOnClickListener(new Button.OnClickListener() { //
					public void onClick(View v) {
						experience();
					}
				});

		RelativeLayout reg_view = (RelativeLayout) this
				.findViewById(R.id.register_view);

		reg_view.setOnClickListener(new Button.OnClickListener() { // 绑定一个事件响应器

					public void onClick(View v) {
						reg();
					}
				});

		ImageView saoyisao = (ImageView) this.findViewById(R.id.saoyisao_btn);

		saoyisao.setOnClickListener(new Button.OnClickListener() { // 绑定一个事件响应器
					public void onClick(View v) {
						saoyisao();
					}
				});

		RelativeLayout share_view = (RelativeLayout) this.findViewById(R.id.share_view);
		share_view.setOnClickListener(new Button.OnClickListener() { // 绑定一个事件响应器

					public void onClick(View v) {

						// Plain-text send intent offered through a chooser titled "分享".
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/*");
						shareIntent.putExtra(Intent.EXTRA_TEXT,
								"嘿！工作竟如此轻松!\nhttp://m.vendor.example");
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
						shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(Intent.createChooser(shareIntent, "分享"));

					}
				});

		RelativeLayout weima2_view = (RelativeLayout) this
				.findViewById(R.id.weima2_view);

		weima2_view.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows ma_dialog; tapping its image or anywhere on its root view cancels it.
				LayoutInflater factory = LayoutInflater.from(wos.this);
				final View imgEntryView = factory.inflate(R.layout.ma_dialog,
						null);

				final AlertDialog dialog = new AlertDialog.Builder(wos.this)
						.create();

				ImageView img = (ImageView) imgEntryView.findViewById(R.id.btnma2);

				dialog.setView(imgEntryView); // 自定义dialog
				dialog.show();

				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});

				imgEntryView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});

			}

		});

	}

	/**
	 * experience, reg and reg2 each start another screen and finish this one, so Back does not
	 * return to the login form.
	 */
	public void experience() {

		Intent intent = new Intent();
		intent.setClass(this, ExperienceActivity.class);
		startActivity(intent);
		this.finish();
	}

	public void reg() {
		Intent intent = new Intent();
		intent.setClass(this, regNew.class);

		startActivity(intent);
		this.finish();
	}

	public void reg2() {
		Intent intent = new Intent();
		intent.setClass(this, regJoin.class);
		startActivity(intent);
		this.finish();
	}

	public void saoyisao() {
		Intent intent = new Intent();
		intent.setClass(this, CaptureActivity.class);
		// Unlike the other launches, this activity is not finished, so it stays under the scanner
		// on the back stack.
		intent.putExtra("laiyuan", "login");
		startActivity(intent);
	}

	/**
	 * Frames any body as 'L','Z', the body's gb2312 byte count padded to at least four digits,
	 * then the body. "100|9|" is 6 bytes and becomes "LZ0006100|9|". The count is in bytes but the
	 * array holds chars, so each Chinese character adds 2 to the count and 1 to the array.
	 */
	public static char[] getSendStr2(String sendStr) {

		String sendBody = sendStr;

		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setMinimumIntegerDigits(4);
		formatter.setGroupingUsed(false);

		String bodyLen = formatter.format(sendBody.getBytes(Charset.forName("gb2312")).length);
		sendBody = bodyLen + sendBody;
		char[] bodyChars = sendBody.toCharArray();
		int bodylen = bodyChars.length;

		char[] sendStrs = new char[bodylen + 2];

		sendStrs[0] = 'L';
		sendStrs[1] = 'Z';

		for (int i = 0; i < bodylen; i++) {

			sendStrs[i + 2] = bodyChars[i];
		}

		return sendStrs;
	}

	// 登录线程
	public void login() {

		// Network work runs off the main thread; the EditText values are read directly from this
		// thread, and the UI is changed only through handler messages.
		new Thread() {
			public void run() {

				// 缓存数据，登录中
				handler.sendEmptyMessage(START_LOADING);
				WosApplication wosApp = (WosApplication) wos.this.getApplication();
				String[] loginRevStrs = null;
				String loginRevStr = "";
				String unitcode = mUnitCode.getText().toString();


				PrintWriter out  ;
				try {

					// The socket, writer and reader go into the application object for reuse; the
					// writer encodes gb2312 and flushes on every println.
					Socket socket = new Socket(WosConstant.SOCKET_IP, WosConstant.SOCKET_PORT);
					wosApp.setmSocket(socket);
					out =  new PrintWriter(
							new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),"gb2312")),
							true);
					wosApp.setmOut(out);


					// The password is sent Base64-encoded from its default-charset bytes.
					mUserPwdStr = Base64.encode(mUserPwd.getText().toString()
							.getBytes());
					char sendS[] = getSendStr(unitcode, mUserName.getText()
							.toString(), mUserPwdStr,"");
					// println writes the framed chars followed by the line separator.
					out.println(sendS);// 发送包体

					DataInputStream serverIn = new DataInputStream(
							socket.getInputStream());
					wosApp.setmServerIn(serverIn);
					byte[] b = new byte[4096];
					// One read of at most 4096 bytes is taken as the whole reply. Unfilled buffer
					// bytes stay zero, and trim() strips them before splitting.
					serverIn.read(b, 0, 4096);

					loginRevStr = new String(b, "gbk").trim();


					loginRevStrs = FileUtils.myLoginRevSplit(loginRevStr);

					// Sends a "100|9|" frame on the same connection once the reply is parsed.
					out.println(getSendStr2("100|9|"));

				} catch (Exception e) {
					// On any failure the socket is closed and loginRevStrs stays null, so the
					// finally block reports -1.
					e.printStackTrace();
					// 出错的连接不再使用，关掉它
					try { wosApp.getmSocket().close(); } catch (Exception ce) {}
				} finally {
					// 这里缓存数据，登录完成了
					Message message = new Message();
					message.what = FINISH_LOADING;
					// The finally block always posts one FINISH_LOADING. Reply field 2 is the
					// status and must parse as an int. "1" signs in, "2" with field 3 "7" opens
					// first-login completion, and other values only show a toast.
					if (loginRevStrs != null) {
						// 正常
						message.arg1 = Integer.parseInt(loginRevStrs[2]);

						if (loginRevStrs[2].equals("1")) {

							// 保存登录信息(开始和结束）
							String wS = unitcode + ";";
							wS = wS + mUserName.getText().toString() + ";";
							wS = wS + mUserPwd.getText().toString() + ";";
							wS = wS + "auto;";
							// logininfo.txt gets "unit;user;pwd;auto;", the 4-part form initPage
							// expects; userinfo.txt keeps the raw reply so its field indices still
							// apply.
							writeFileData("logininfo.txt", wS);
							writeFileData("userinfo.txt", loginRevStr);

							UserInfo userInfo = new UserInfo();
							userInfo.setmUserLoginName(mUserName.getText()
									.toString());
							userInfo.setmUserId(Integer.parseInt(loginRevStrs[3]));
							userInfo.setmUstatePhone(Integer.parseInt(loginRevStrs[4]));
							userInfo.setmName(loginRevStrs[5]);
							userInfo.setmIsFixPsw(Integer.parseInt(loginRevStrs[6]));
							userInfo.setmUserPsw(mUserPwd.getText().toString());
							userInfo.setmUserUnicode(unitcode);
							WosApplication.l_uid = userInfo.getmUserId();// 用户id;
							WosApplication.l_pwd = userInfo.getmUserPsw();// 用户密码;
							WosApplication.intTime = "0";
							WosApplication.isLogin = 1;

							// Reuses the stored writer to send the 102 and 101 frames before
							// moving to the main screen.
							out = wosApp.getmOut();
							out.println(getSendStr2("102|/0"));

							out.println(getSendStr2("101|0|"));

							Intent intent = new Intent();
							intent.setClass(wos.this, WosMainActivity.class);
							intent.putExtra("FLG",1);
							intent.putExtra("user_info", userInfo);
							startActivity(intent);
							wos.this.finish();
						} else if (loginRevStrs[2].equals("2")
								&& loginRevStrs.length > 3
								&& loginRevStrs[3].equals("7")) {// 首次登陆完善资料

							// arg1 is overridden to 7 so the handler shows the first-login toast;
							// regJoin receives "unit;user;pwd;" as its user_info extra instead of
							// a UserInfo.
							message.arg1 = 7;
							Intent intent = new Intent();
							intent.setClass(wos.this, regJoin.class);

							String wS = unitcode + ";";
							wS = wS + mUserName.getText().toString() + ";";
							wS = wS + mUserPwd.getText().toString() + ";";
							intent.putExtra("user_info", wS);
							startActivity(intent);
							wos.this.finish();

						}

					} else {
						// 弹出提示框
						message.arg1 = -1;
					}

					// 缓存数据，登录完成了
					wos.handler.sendMessage(message);

				}

			}
		}.start();

	}

	/**
	 * Replaces the whole private file with the message's default-charset bytes; failures are only
	 * printed, so callers cannot tell that a write failed.
	 */
	public void writeFileData(String fileName, String message) {
		try (FileOutputStream fout = openFileOutput(fileName, MODE_PRIVATE)) {
			byte[] bytes = message.getBytes();
			fout.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the file with one read sized by available() and decodes it as UTF-8; a missing or
	 * unreadable file yields "", which initPage treats as no saved login.
	 */
	public String readFileData(String fileName) {
		String res = "";
		try {
			FileInputStream fin = openFileInput(fileName);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * @param unitCode
	 *            uid号
	 * @param userName
	 *            用户名
	 * @param passwd
	 *            密码
	 * @param myver
	 *            附加字段，登录时传空字符串
	 * @return
	 */
	public static char[] getSendStr(String unitCode, String userName,
			String passwd, String myver) {
		// The body is "100|1|unit|user|pwd|1|2|myver", framed the same way as in getSendStr2. With
		// unit "A", user "b", pwd "cw==" and an empty myver, the body is 19 bytes, giving
		// "LZ0019100|1|A|b|cw==|1|2|" (25 chars).
		String SEPARATOR = "|";
		// 体
		String sendBody = "100" + SEPARATOR + "1" + SEPARATOR + unitCode
				+ SEPARATOR + userName + SEPARATOR + passwd + SEPARATOR + "1"
				+ SEPARATOR + "2" + SEPARATOR + myver;

		// At least four digits and no grouping: 19 becomes "0019", while a body of 10000 bytes or
		// more gives five digits and a longer header.
		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setMinimumIntegerDigits(4);
		formatter.setGroupingUsed(false);

		String bodyLen = formatter.format(sendBody.getBytes(Charset.forName("gb2312")).length);
		sendBody = bodyLen + sendBody;
		char[] bodyChars = sendBody.toCharArray();
		int bodylen = bodyChars.length;

		char[] sendStrs = new char[bodylen + 2];

		sendStrs[0] = 'L';
		sendStrs[1] = 'Z';

		for (int i = 0; i < bodylen; i++) {

			sendStrs[i + 2] = bodyChars[i];
		}

		return sendStrs;
	}

	/**
	 * 分割服务器发来的数据包
	 * 
	 * @param packages
	 * @return
	 */
	public String[] splitPackage(String packages) {
		// split takes a regex, so the pipe is escaped; trailing empty fields are dropped.
		String SEPARATOR = "\\|";
		return packages.split(SEPARATOR);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// Stores the selected position in the static mUserLoginState, which all instances share.
		mUserLoginState = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onClick(View v) {
		// Opens one of two fixed web pages in a browser, depending on which view was tapped.
		switch (v.getId()) {
		case R.id.bralavia_logo:
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse("http://www.vendor.example/");
			intent.setData(content_url);
			startActivity(intent);
			break;
		case R.id.head_middle_img:
			Intent intent1 = new Intent();
			intent1.setAction("android.intent.action.VIEW");
			Uri content_url1 = Uri.parse("http://portal.vendor.example");
			intent1.setData(content_url1);
			startActivity(intent1);
			break;
		}

	}

}

/*
 * Hosts the signed-in portal pages in a WebView. onCreate reads the launch extras, then init
 * builds an autoLogin URL from the encoded credentials, the verType suffix and a page path chosen
 * by the skip_flag extra, and loads it. A loading view covers the WebView until the shared handler
 * receives Load_FINISH. The same handler hides the bottom tab bar when the layout shrinks for the
 * keyboard and shows it again when it grows. File inputs in pages flow through showOptions, an
 * external pick or camera activity, and onActivityResult, which answers the pending mUploadMessage
 * and clears it. Tab taps finish this screen and send a message to WosMainActivity.
 */
package bralavia.wos;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TableLayout;

import com.kenchung.upload.ImageUtil;
import com.kenchung.upload.ReWebChomeClient;
import com.util.Toasts;
import com.alsalia.common.Base64;
import com.alsalia.common.WosConstant;
import com.alsalia.ui.adapter.ResizeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class logined extends MyActivity implements View.OnClickListener, ReWebChomeClient.OpenFileChooserCallBack {
	private WebView web_content;
	private WosApplication mWosApplication;
	/**
	 * Launch selector taken from the skip_flag extra; it is -1 when the extra is absent, and 100
	 * selects the tab-less mode that handler case 6 also checks.
	 */
	private int flag;
	static boolean isResume = false;
	/**
	 * Static handle to the instance started with flag 100; init sets it and onDestroy clears it.
	 */
	public static logined tabmeInstance;
	/**
	 * Appended to every autoLogin URL and empty unless the version type is 2, so it must be set
	 * before init builds any URL.
	 */
	String mLoginType = "";
	String DeviceSN = "";

	private void stopService() {
		Intent i = new Intent(this, smsServevice.class);
		stopService(i);
	}

	private void startService() {
		Intent i = new Intent(this, smsServevice.class);
		startService(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("appdebug", "onCreate");
		try {
			// Thread violations (disk and network on this thread) are only logged, but a leaked
			// SQLite object kills the process through penaltyDeath.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
					.detectNetwork().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
			super.onCreate(savedInstanceState);

			setContentView(R.layout.logined);
			mWosApplication = (WosApplication) this.getApplicationContext();
			if (WosApplication.getmVersionType() == 2)
				mLoginType = "&verType=Gov";
			Intent intent = getIntent();
			// Read before init because the flag 114 URL embeds DeviceSN.
			DeviceSN = intent.getStringExtra("DeviceSN");
			flag = intent.getIntExtra("skip_flag", -1);

			// init needs the content view set and mLoginType, DeviceSN and flag already read, so
			// it must stay after those steps.
			init();


			mBottomTabs = (TableLayout) findViewById(R.id.logined_bottom);
			ResizeLayout root = (ResizeLayout) findViewById(R.id.root_layout);
			root.setOnResizeListener(new ResizeLayout.OnResizeListener() {
				@Override
				public void OnResize(int w, int h, int oldw, int oldh) {
					// 1 when the soft keyboard has shrunk the layout
					int change = 0;
					// Only a drop of more than 100 pixels counts: 1200 to 700 gives change 1,
					// while 1200 to 1150, or any growth, gives 0, which shows the tabs again.
					if (h < oldh)
						if (oldh - h > 100) {
							change = 1;
						}

					// Posted rather than changing views here, so all tab visibility changes run in
					// handler case 6.
					Message msg = new Message();
					msg.what = 6;
					msg.arg1 = change;
					handler.sendMessage(msg);
				}
			});
		} catch (Exception ex) {
			// Any failure during setup shows its message and closes the screen instead of leaving
			// a half-built page.
			Toasts.toast(this, ex.getMessage(), 250);
			finish();
		}
	}

	void goToFirstWebPage() {
		// Steps back one history entry at a time until the WebView reports no earlier page.
		while (this.web_content.canGoBack()) {
			this.web_content.goBack();
		}
	}

	WebView getWebContent() {
		return this.web_content;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("appdebug", "onResume");
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only if it still points here, so a newer instance that
		// registered itself is kept.
		if (tabmeInstance == this)
			tabmeInstance = null;
		super.onDestroy();
	}

	// Double Base64 of "id$password", with '=' escaped for use in the URL
	public String getEncodeUserInfo() {
		// Reads the current user from WosMainActivity's static mUserSelf, which must already be
		// set when any URL is built.
		int UserId = WosMainActivity.mUserSelf.getmUserId();
		String UserPsw = WosMainActivity.mUserSelf.getmUserPsw();

		// The inner result has '=' turned into '%' before the second encoding; the outer padding
		// becomes %25, the URL-encoded form of '%'.
		return Base64.encode((Base64.encode((UserId + "$" + UserPsw).getBytes()).replace("=", "%").trim().getBytes())).replace("=", "%25").trim();
	}

	private void init() {

		// The default target is the menuMe page; every URL goes through autoLogin, with the page
		// path in the E4A568F7F6641 parameter.
		String goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
				+ "&E4A568F7F6641=/3g/menuMe.aspx";

		Intent intent = getIntent();
		String FLG = intent.getStringExtra("FLG");
		// FLG "1" cancels notification id 2 and retargets the default URL to the message page;
		// only flag 100 loads this default.
		if (FLG != null)
			if (FLG.equals("1")) {
				NotificationManager manager;
				manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(2);
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/user/msg.aspx";
			}

		// Version type 2 swaps in the alternate background and tab images; tab_1 gets a different
		// image from the other four.
		if (WosApplication.getmVersionType() == 2) {
			findViewById(R.id.logined_layout).setBackgroundResource(R.drawable.wossy_02_2);
			findViewById(R.id.tab_1).setBackgroundResource(R.drawable.wossy_bottombtn_bg01);
			findViewById(R.id.tab_2).setBackgroundResource(R.drawable.wossy_bottombtn_bg02);
			findViewById(R.id.tab_3).setBackgroundResource(R.drawable.wossy_bottombtn_bg02);
			findViewById(R.id.tab_4).setBackgroundResource(R.drawable.wossy_bottombtn_bg02);
			findViewById(R.id.tab_5).setBackgroundResource(R.drawable.wossy_bottombtn_bg02);
		}

		web_content = (WebView) findViewById(R.id.webView1);
		mLoadingView = findViewById(R.id.loading_view);
		// The WebView stays hidden behind the loading view until the handler receives Load_FINISH.
		web_content.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		// GeoClient also receives the file-chooser calls, so setting it here is what routes page
		// uploads into showOptions.
		web_content.setWebChromeClient(new GeoClient());
		web_content.getSettings().setGeolocationEnabled(true);
		web_content.getSettings().setUseWideViewPort(true);
		web_content.getSettings().setLoadWithOverviewMode(true);
		web_content.getSettings().setBuiltInZoomControls(true);
		web_content.getSettings().setSupportZoom(true);
		web_content.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		web_content.setWebViewClient(new MyWebViewClient(this));
		web_content.getSettings().setJavaScriptEnabled(true);
		// 4.2 以下的系统让网页经反射调用接口对象的任何方法，只在 4.2 起加接口
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			web_content.addJavascriptInterface(new JsOperation(this, handler), "android");

		// Replaces the MyWebViewClient set above; a WebView keeps a single client, so only these
		// two overrides take effect.
		web_content.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean bResult = false;
				// Any URL containing tel: anywhere opens the dialer and returns true; every other
				// URL is loaded again in this view and false is returned. For example, tel:123
				// dials, while an http page stays here.
				if (url.indexOf("tel:") < 0) {
					view.loadUrl(url);
					bResult = false;
				} else {
					bResult = true;
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				}
				return bResult;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Every finished page posts a fresh Load_FINISH two seconds later; repeats only
				// reapply the same visibility.
				logined.this.handler.sendEmptyMessageDelayed(Load_FINISH, 2000);
				super.onPageFinished(view, url);
			}

		});

		web_content.setDownloadListener(new MyWebViewDownLoadListener());

		// Mode 100 shows the default or message page without the bottom bar and registers
		// tabmeInstance; other flags wire the tabs and pick a page below.
		if (flag == 100) {
			web_content.loadUrl(goUrl);
			tabmeInstance = this;
			findViewById(R.id.logined_bottom).setVisibility(View.GONE);

		} else {
			View tab_1 = findViewById(R.id.tab_1);
			tab_1.setOnClickListener(this);
			View tab_2 = findViewById(R.id.tab_2);
			tab_2.setOnClickListener(this);
			View tab_3 = findViewById(R.id.tab_3);
			tab_3.setOnClickListener(this);
			View tab_4 = findViewById(R.id.tab_4);
			tab_4.setOnClickListener(this);
			View tab_5 = findViewById(R.id.tab_5);
			tab_5.setOnClickListener(this);

			// Cases differ only in the page path, and 10 and 117 open the same help page. Any
			// unlisted flag, including -1, loads nothing, so the loading view stays up.
			switch (flag) {
			case 114:
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo="
						+ getEncodeUserInfo()
						+ mLoginType
						+ "&E4A568F7F6641=/3g/attend/QianDao_changeMob_re.aspx$^mob="
						+ DeviceSN + "$$show=1";
				web_content.loadUrl(goUrl);
				break;
			case 1:
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/menuxz.aspx";
				web_content.loadUrl(goUrl);
				break;
			case 2:
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/menuhr.aspx";
				web_content.loadUrl(goUrl);
				break;
			case 3:
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/finance_manage/default.aspx";
				web_content.loadUrl(goUrl);
				break;
			case 4:
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/CRM/index.aspx";
				web_content.loadUrl(goUrl);
				break;
			case 5:
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/menuYeWu.aspx";
				web_content.loadUrl(goUrl);
				break;
			case 6:
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/menuKuGuan.aspx";
				web_content.loadUrl(goUrl);
				break;
			case 7:
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/MenuRongZi.aspx";
				web_content.loadUrl(goUrl);
				break;
			case 8:
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/knowledge/default.aspx";
				web_content.loadUrl(goUrl);
				break;
			case 9:
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/menuTeSe.aspx";
				web_content.loadUrl(goUrl);
				break;
			case 10:
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/user/help.aspx";
				web_content.loadUrl(goUrl);
				break;
			case 10092:
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/user/myinfo.aspx";
				web_content.loadUrl(goUrl);
				break;
			case 10093:
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/unitAdmin/appLogo.aspx";
				web_content.loadUrl(goUrl);
				break;
			case 10098:
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/attend/Qiandao_BuQianList.aspx";
				web_content.loadUrl(goUrl);
				break;
			case 15:
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/attend/QianDao2_PaiMing.aspx";
				web_content.loadUrl(goUrl);
				break;
			case 117:
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/user/help.aspx";
				web_content.loadUrl(goUrl);
				break;
			case 303:
				// skip_flag2 is concatenated as is, so a missing extra becomes the text null in
				// the URL.
				String menuid = getIntent().getStringExtra("skip_flag2");
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/menuGo.aspx" + "$^ac=go$$menuid=" + menuid;
				web_content.loadUrl(goUrl);
				break;
			case 304:
				String menuid2 = getIntent().getStringExtra("skip_flag2");
				goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
						+ "&E4A568F7F6641=/3g/menuGo2.aspx" + "$^ac=go$$menuid=" + menuid2;
				web_content.loadUrl(goUrl);
				break;
			default:
				break;
			}
		}

		((WosApplication) getApplication()).setmWebContet(web_content);
	}

	/**
	 * Loads the android.aspx page through the same autoLogin route and login suffix.
	 */
	private void goIndex() {
		String goUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo=" + getEncodeUserInfo() + mLoginType
				+ "&E4A568F7F6641=/3g/android.aspx";
		web_content.loadUrl(goUrl);
	}

	class GeoClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			// Grants location access to every origin; the false argument means the grant is not
			// remembered for later requests.
			callback.invoke(origin, true, false);
		}

		/**
		 * Each overload stores the callback and opens the source dialog; the accept type and
		 * capture hints are ignored.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			mUploadMessage = uploadMsg;
			showOptions();
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			mUploadMessage = uploadMsg;
			showOptions();
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsgs) {
			mUploadMessage = uploadMsgs;
			showOptions();
		}

		// API 21 起 WebView 走这里：把 Uri[] 的回调接成 mUploadMessage，选完或取消时照样回答，空 Uri 即取消
		@Override
		public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
				FileChooserParams fileChooserParams) {
			mUploadMessage = new ValueCallback<Uri>() {
				@Override
				public void onReceiveValue(Uri uri) {
					filePathCallback.onReceiveValue(uri == null || uri.toString().isEmpty() ? null : new Uri[] { uri });
				}
			};
			showOptions();
			// Returning true tells the WebView that the callback will be answered later, from
			// onActivityResult or the cancel listener.
			return true;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back walks web history first and closes the screen only when none is left; every
			// key, back included, returns false.
			if (web_content.canGoBack()) {
				web_content.goBack();
			} else {
				finish();
			}
		}

		return false;
	}
	
	@Override
	public void getMessage(ChatMsgEntity ChatMsgEntity) {
	}

	/**
	 * Its overrides only defer to the base class, and init replaces this client straight after
	 * setting it.
	 */
	private class MyWebViewClient extends WebViewClient {
		private Context mContext;

		public MyWebViewClient(Context context) {
			mContext = context;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

	}

	/**
	 * Returns a plain image-capture intent with no output location.
	 */
	private Intent createCameraIntent() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");

		return cameraIntent;
	}

	/**
	 * Downsamples so the larger side comes to roughly 90 dp. At density 2, a 3000x2000 image gives
	 * samples 16 and 11, so inSampleSize is 16; a small image gives 0, which decoding treats as 1.
	 */
	private File handleFile(File imageFile) {
		Resources resources = getResources();

		DisplayMetrics dm = resources.getDisplayMetrics();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only width and height, without allocating pixels.
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);
		int imageWidth = opts.outWidth;
		int imageHeight = opts.outHeight;
		System.out.println("  imageWidth = " + imageWidth + " imageHeight = "
				+ imageHeight);

		int widthSample = (int) (imageWidth / (dm.density * 90.0f));
		int heightSample = (int) (imageHeight / (dm.density * 90.0f));
		System.out.println("widthSample = " + widthSample + " heightSample = "
				+ heightSample);

		int newSample = widthSample > heightSample ? widthSample : heightSample;
		opts.inSampleSize = newSample;
		opts.inJustDecodeBounds = false;

		Bitmap newBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);
		System.out.println("newBitmap.size = "
				+ (newBitmap.getRowBytes() * newBitmap.getHeight()));
		// Writes upload.png beside the source, replacing any earlier file of that name. A stream
		// failure only prints the stack trace, and the path is still returned.
		File newFile = new File(imageFile.getParentFile(),"upload.png");
		try {
			if (newBitmap.compress(Bitmap.CompressFormat.PNG, 50, new FileOutputStream(newFile))) {
				System.out.println("保存图片成功");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return newFile;
	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition,
				String mimetype, long contentLength) {
			// Download links go to whatever app handles ACTION_VIEW for the URL; with none
			// available, startActivity throws.
			Uri uri = Uri.parse(url);
			@SuppressWarnings("static-access")
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

	}

	/**
	 * Camera capture shares the value 1 with FILECHOOSER_RESULTCODE, so its results land in that
	 * case of onActivityResult; gallery picks use 0.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 0;
	private static final int REQUEST_CODE_IMAGE_CAPTURE = 1;
	public final static int FILECHOOSER_RESULTCODE = 1;


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Any other result code answers with an empty Uri, which the onShowFileChooser wrapper
		// turns into null, meaning cancel.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case REQUEST_CODE_PICK_IMAGE:
			case FILECHOOSER_RESULTCODE:
				try {
					// With no pending callback, the method returns before super.onActivityResult
					// runs.
					if (mUploadMessage == null) {
						return;
					}
					// retrievePath gets both mSourceIntent from showOptions and the returned
					// intent to resolve a file path.
					String fileSrc = ImageUtil.retrievePath(this, mSourceIntent, intent);
					// Only an existing file is sent; an empty or missing path sends an empty Uri
					// instead.
					if (!TextUtils.isEmpty(fileSrc) && new File(fileSrc).exists()) {
						Uri uri = Uri.fromFile(new File(fileSrc));
						mUploadMessage.onReceiveValue(uri);
					} else {
						mUploadMessage.onReceiveValue(Uri.parse(""));
					}

				} catch (Exception e) {
					mUploadMessage.onReceiveValue(Uri.parse(""));
					e.printStackTrace();
				}
				// Cleared after one answer, so a later result or cancel does not call the same
				// callback twice.
				mUploadMessage = null;


				break;
			}
		} else {
			if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(Uri.parse(""));
			}
			mUploadMessage = null;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Pending upload callback from the page. GeoClient or openFileChooserCallBack sets it, and
	 * onActivityResult or ReOnCancelListener answers it once.
	 */
	ValueCallback<Uri> mUploadMessage;
	/**
	 * The last camera intent, kept so onActivityResult can pass it to ImageUtil.retrievePath.
	 */
	private Intent mSourceIntent;

	@Override
	public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
		mUploadMessage = uploadMsg;
		showOptions();
	}

	public void showOptions() {
		// Callers must set mUploadMessage first, since every path out of this dialog answers it.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setOnCancelListener(new ReOnCancelListener());
		alertDialog.setTitle("操作");
		alertDialog.setItems(R.array.options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 picks any openable file type, not only images; any other item starts the
				// camera.
				if (which == 0) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
				} else {
					mSourceIntent = ImageUtil.takeBigPicture();
					startActivityForResult(mSourceIntent, REQUEST_CODE_IMAGE_CAPTURE);
				}
			}
		});

		alertDialog.show();
	}

	private class ReOnCancelListener implements DialogInterface.OnCancelListener {

		@Override
		public void onCancel(DialogInterface dialog) {
			if (mUploadMessage != null) {
				// Dismissing the dialog answers null directly, cancelling the upload.
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
			}
		}

	}

	/**
	 * Creates ImageUtil's directory when it does not exist yet.
	 */
	private void fixDirPath() {
		String path = ImageUtil.getDirPath();
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	@Override
	public void onClick(View v) {
		// Tabs map to arg1 as tab_2 0, tab_3 1, tab_1 2, tab_4 3 and tab_5 4. finish only
		// schedules closing, so the message is still sent after it.
		Message msg = new Message();
		switch (v.getId()) {
		case R.id.tab_2:
			finish();
			msg.what = WosConstant.LOGINED_TO_MAIN;
			msg.arg1 = 0;
			WosMainActivity.mHandler.sendMessage(msg);
			break;
		case R.id.tab_3:
			finish();
			msg.what = WosConstant.LOGINED_TO_MAIN;
			msg.arg1 = 1;
			WosMainActivity.mHandler.sendMessage(msg);
			break;
		case R.id.tab_1:
			finish();
			msg.what = WosConstant.LOGINED_TO_MAIN;
			msg.arg1 = 2;
			WosMainActivity.mHandler.sendMessage(msg);
			break;
		case R.id.tab_4:
			finish();
			msg.what = WosConstant.LOGINED_TO_MAIN;
			msg.arg1 = 3;
			WosMainActivity.mHandler.sendMessage(msg);
			break;
		case R.id.tab_5:
			finish();
			msg.what = WosConstant.LOGINED_TO_MAIN;
			msg.arg1 = 4;
			WosMainActivity.mHandler.sendMessage(msg);
			break;
		default:
			break;
		}
	}

	private View mLoadingView;
	private static final int Load_FINISH = 1;
    private TableLayout mBottomTabs ;
	/**
	 * Created during field initialization on the thread that builds the activity, so it already
	 * exists when init passes it to JsOperation.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Load_FINISH:
				// Reveals the page and hides the loading view; this also runs again after later
				// page loads.
				web_content.setVisibility(View.VISIBLE);
				mLoadingView.setVisibility(View.GONE);

				break;
			case 6:
				// arg1 == 1: keyboard shown, hide the bottom tabs
				if (msg.arg1 == 1) {
					mBottomTabs.setVisibility(View.GONE);
				} else if (flag != 100) {
					mBottomTabs.setVisibility(View.VISIBLE);
				}
				break;

			}
		};
	};

}

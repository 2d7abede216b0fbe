/*
 * Holds process-wide state for the chat client: the server socket with its reader and writer, the
 * recent-conversation list, the group conversation, user-info flags and the last location.
 * Activities read and replace this state through the getters and setters. onCreate makes this
 * object the default handler for uncaught exceptions, reads the account version type from a raw
 * resource into a static field, and sets up the Baidu location and geofence clients and the
 * vibrator. A crash on any thread reopens the login screen in a new task and then ends the
 * process.
 */
package bralavia.wos;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;
import android.webkit.WebView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.alsalia.db.DBHelper;
import com.alsalia.db.DbTask;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class WosApplication extends Application implements
		Thread.UncaughtExceptionHandler {

	// 收讯息构造类
	public List<RecentMsgEntity> mList;
	/**
	 * The single group conversation; the chat screen stores a new entry here when the group chat
	 * gets its first message, and later all_chat visits reuse its message list.
	 */
	public RecentMsgEntity mGroupRecentMsg;
	public String mComPany;
	public boolean mIsSuccessGotUserInfo;
	/**
	 * Volatile so a write made on one thread is seen at once by readers on other threads; the
	 * success flag above has no such guarantee.
	 */
	public volatile boolean mIsFinishGotUserInfo;
	// 服务器构造类
	public Socket mSocket = null;
	public Vibrator mVibrator;
	public LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	public GeofenceClient mGeofenceClient;
	public WebView mWebContet;
	// 写数据到服务器
	public PrintWriter mOut;
	public int newMsgNum = 0;
	public DataInputStream mServerIn;
	/**
	 * Holds "longitude,latitude", or null when the last fix reported zero for either coordinate.
	 */
	public String mLocationXY;
	public int startNofityNum = 1000;
	public static int l_uid = 000000;
	public static String l_pwd = "";
	public static String intTime = "0";
	public static int isLogin = 0;
	private NotificationManager mNotificationManager;
	// 当前账号版本类型
	public static int mVersionType = 1;
	private DBHelper mDBHelper;
	private DbTask mDbTask;

	public DBHelper getmDBHelper() {
		return mDBHelper;
	}

	public void setmDBHelper(DBHelper mDBHelper) {
		this.mDBHelper = mDBHelper;
	}

	public WosApplication() {
		super();
		mList = new ArrayList<RecentMsgEntity>();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("kj", "wosApplication onCreate");
		Thread.setDefaultUncaughtExceptionHandler(this);
		InputStream is = this.getResources().openRawResource(R.raw.version_type);
		BufferedReader bf = new BufferedReader(new InputStreamReader(is));
		try {
			// Only the first line counts, trimmed of whitespace; an IOException leaves the default
			// of 1 in place.
			mVersionType = Integer.parseInt(bf.readLine().trim());
			setmVersionType(mVersionType);
			bf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// baidu map
		mLocationClient = new LocationClient(getApplicationContext());
		mMyLocationListener = new MyLocationListener();
		// The listener is registered once here and stays for the life of the process.
		mLocationClient.registerLocationListener(mMyLocationListener);
		mGeofenceClient = new GeofenceClient(getApplicationContext());
		// 获取震动服务
		mVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// 增加重新登陆
		Intent intent = new Intent(this, wos.class);
		intent.putExtra("is_from_relogin", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
		// context rather than from an activity.
		startActivity(intent);
		// 像切换用户一样结束进程：登录页在新进程里重新连接，旧的接收线程不会守着旧连接
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static int getmVersionType() {
		return mVersionType;
	}

	public void setmVersionType(int mVersionType) {
		WosApplication.mVersionType = mVersionType;
	}

	public int getStartNofityNum() {
		return startNofityNum;
	}

	public void setStartNofityNum(int startNofityNum) {
		this.startNofityNum = startNofityNum;
	}

	public boolean ismIsSuccessGotUserInfo() {
		return mIsSuccessGotUserInfo;
	}

	public void setmIsSuccessGotUserInfo(boolean mIsSuccessGotUserInfo) {
		this.mIsSuccessGotUserInfo = mIsSuccessGotUserInfo;
	}

	public String getmComPany() {
		return mComPany;
	}

	public void setmComPany(String mComPany) {
		this.mComPany = mComPany;
	}

	public RecentMsgEntity getmGroupRecentMsg() {
		return mGroupRecentMsg;
	}

	public void setmGroupRecentMsg(RecentMsgEntity mGroupRecentMsg) {
		this.mGroupRecentMsg = mGroupRecentMsg;
	}

	public List<RecentMsgEntity> getmList() {
		return mList;
	}

	public void setmList(List<RecentMsgEntity> mList) {
		this.mList = mList;
	}

	public boolean ismIsFinishGotUserInfo() {
		return mIsFinishGotUserInfo;
	}

	public void setmIsFinishGotUserInfo(boolean mIsFinishGotUserInfo) {
		this.mIsFinishGotUserInfo = mIsFinishGotUserInfo;
	}

	public WebView getmWebContet() {
		return mWebContet;
	}

	public void setmWebContet(WebView mWebContet) {
		this.mWebContet = mWebContet;
	}

	public NotificationManager getmNotificationManager() {
		return mNotificationManager;
	}

	public void setmNotificationManager(NotificationManager mNotificationManager) {
		this.mNotificationManager = mNotificationManager;
	}

	public int getNewMsgNum() {
		return newMsgNum;
	}

	public void setNewMsgNum(int newMsgNum) {
		this.newMsgNum = newMsgNum;
	}

	public Socket getmSocket() {
		return mSocket;
	}

	public void setmSocket(Socket mSocket) {
		this.mSocket = mSocket;
	}

	public PrintWriter getmOut() {
		return mOut;
	}

	public void setmOut(PrintWriter mOut) {
		this.mOut = mOut;
	}

	public DataInputStream getmServerIn() {
		return mServerIn;
	}

	public void setmServerIn(DataInputStream mServerIn) {
		this.mServerIn = mServerIn;
	}

	/**
	 * Probes the connection by sending one urgent byte: if that throws, including when mSocket is
	 * still null, the socket counts as closed; otherwise it counts as open.
	 */
	public Boolean isClose() {
		Boolean result;
		try {
			mSocket.sendUrgentData(0);
			result = false;
		} catch (Exception e) {
			result = true;
		}
		return result;
	}

	public void close() {
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Cleared first so a fix with a zero coordinate leaves null rather than the previous
			// position.
			mLocationXY = null;
			// Longitude comes first: latitude 31.2 and longitude 121.5 give "121.5,31.2".
			if (location.getLatitude() != 0 && location.getLongitude() != 0)
				mLocationXY = location.getLongitude() + "," + location.getLatitude();
			Log.e("kj onReceiveLocation", String.valueOf(mLocationXY));
			// Stopping after each fix means every start of the client yields a single location;
			// another fix needs another start.
			mLocationClient.stop();
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.e("appdebug", "application  onTerminate");
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
		Log.e("appdebug", "application onLowMemory");
	}

	@Override
	public void onTrimMemory(int level) {

		super.onTrimMemory(level);
		Log.e("appdebug", "application onTrimMemory");
	}
}

/*
 * Base class for the Robolectric tests that run the whole app. Before each test it starts a fresh
 * WosServer, sends the app's HTTP to it as a proxy, grants the runtime permissions and registers a
 * media provider. After each test it ends what the app left running and resets static fields, so
 * no test leaks into the next. Helpers start recorded activities and services as the system would
 * and poll the main looper until a condition holds. Main screens and services started through
 * these helpers are recorded, so that endProcess can stop them.
 */
package bralavia.wos;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alsalia.common.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import wosserver.WosServer;

/**
 * Runs the app under Robolectric against the backend stand-in, started fresh for each test.
 * What the phone's system does (start a recorded activity or service, grant permissions) is done
 * here with Robolectric's API.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabHostShadows.RealTabActivity.class, TabHostShadows.RealTabHost.class,
		TabHostShadows.RealTabSpec.class, TabHostShadows.TabActivities.class })
public abstract class AppRun {

	// Replaced in every test by serverUp and stopped in stopAll.
	protected WosServer mServer;
	protected WosApplication mApp;
	// Controllers of the services created by startService; endProcess destroys each one and then
	// empties the list.
	private final List<ServiceController<?>> mServices = new ArrayList<ServiceController<?>>();
	// Main screens opened through start; endProcess flags each one as logged out and then empties
	// the list.
	private final List<WosMainActivity> mMains = new ArrayList<WosMainActivity>();
	// Created once, when the class loads, and shared by all tests. endProcess gives the app a
	// socket to this port, so the app's threads that still probe the connection after a test find
	// it open.
	private static final ServerSocket PARKING = parking();

	// A connection that stays open, for the online checks of finished tests to probe
	private static ServerSocket parking() {
		try {
			// Port 0 lets the system pick a free port. The backlog is 50, and binding to loopback
			// keeps the socket reachable only from this machine.
			final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread accept = new Thread() {
				@Override
				public void run() {
					// Accepted sockets stay in this list and are never closed, so every parked
					// connection stays open. The loop ends only when accept throws.
					List<Socket> held = new ArrayList<Socket>();
					try {
						while (true) {
							held.add(server.accept());
						}
					} catch (IOException e) {
					}
				}
			};
			// A daemon thread never keeps the test JVM alive.
			accept.setDaemon(true);
			accept.start();
			return server;
		} catch (IOException e) {
			// If binding fails, the class cannot initialise, so every test of every subclass
			// errors out.
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void startServer() throws Exception {
		serverUp();
		// The cast holds only while the manifest's application class is WosApplication.
		mApp = (WosApplication) RuntimeEnvironment.getApplication();
		// Granted up front so that the app's location, phone-state, camera and storage checks pass
		// with no permission prompt.
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Registers MediaScan under the MediaStore authority, so the app's media-store calls are
		// answered by it.
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
	}

	/** Starts a fresh backend stand-in and points the app's HTTP at it. */
	protected void serverUp() throws IOException {
		// The frame port 8169 is fixed because ChatTest.Peer connects to it directly. The HTTP
		// port is read back from the server below instead of being assumed.
		mServer = new WosServer(new File("stubs/server/wos-data.txt"), 8169, 8168, 0);
		mServer.start();
		// These are JVM-wide proxy settings: requests the app makes through java.net HTTP, to
		// whatever host its URLs name, reach the server's HTTP port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getHttpPort()));
	}

	/** The stand-in's data: while a test holds its lock, the server answers nothing. */
	protected Object serverData() throws Exception {
		// Reads WosServer's private mData by reflection; this fails with NoSuchFieldException if
		// that field is renamed.
		Field data = WosServer.class.getDeclaredField("mData");
		data.setAccessible(true);
		return data.get(mServer);
	}

	/**
	 * Host gap: below target 30 Android has the media provider scan a camera intent's file://
	 * EXTRA_OUTPUT (MediaStore.scanFile) and hands on the Uri it answers; Robolectric has no media
	 * provider. This one answers the file's own Uri (a phone answers a MediaStore Uri of that file).
	 */
	public static class MediaScan extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded. The other operations do nothing and
			// answer null or 0.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@After
	public void stopAll() throws Exception {
		// endProcess runs while the server is still up, so app threads that are allowed to finish
		// can still get answers; the server stops only afterwards.
		endProcess();
		mServer.stop();
		// Static fields of app classes outlive a test in the same JVM, so each is put back to the
		// value it needs when the next test starts.
		WosMainActivity.mIsOtherCanRead = true;
		FileUtils.newVerCode = 0;
		RecentChatActivity.mRecentHandler = null;
		FriendListActivity.mFriendListHandler = null;
		WosFirstActivity.mWosFirstActivityHandler = null;
		MyActivity.mFront = null;
		WosApplication.isLogin = 0;
		// wos, logined and regJoin turn on a VM policy that kills the process on a leak
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
	}

	/** What the end of the app's process ends: its services, its threads' loops and its connection. */
	protected void endProcess() throws Exception {
		for (ServiceController<?> service : mServices) {
			// Destroying a service runs its onDestroy, as the system would when the process ends.
			service.destroy();
		}
		mServices.clear();
		// The app's own threads outlive a test: end the online check of each main screen (it stops
		// after one more successful probe of a parked connection), a reconnect loop and the
		// friend-list wait, so that none of them reaches the next test's server or handler.
		if (!mMains.isEmpty()) {
			Thread.sleep(1200); // the home screen's menu fetch starts after 1 s; let it end here
		}
		for (WosMainActivity main : mMains) {
			Field loginOut = WosMainActivity.class.getDeclaredField("mIsLoginOut");
			loginOut.setAccessible(true);
			// The field is private and is reached by reflection. Setting it on each recorded main
			// screen is what lets that screen's online check stop.
			loginOut.set(main, true);
		}
		// Flagging the reconnect as successful lets the reconnect loop leave. Its thread, kept in
		// a static field and therefore read with a null target, is then joined for up to 3 s, or
		// not at all if none was started.
		WosMainActivity.mIsReConnectSuccess = true;
		Field reconnect = WosMainActivity.class.getDeclaredField("mReConnectThread");
		reconnect.setAccessible(true);
		if (reconnect.get(null) != null) {
			((Thread) reconnect.get(null)).join(3000);
		}
		// Marking the user info as received releases the friend-list wait.
		mApp.setmIsFinishGotUserInfo(true);
		if (mApp.getmSocket() != null) {
			mApp.getmSocket().close();
		}
		// The app gets a live socket to the parking server instead of its closed one, so its code
		// that still uses the socket after the test writes to an open connection rather than
		// failing.
		mApp.setmSocket(new Socket("127.0.0.1", PARKING.getLocalPort()));
		mMains.clear();
		// The static colleague and department lists would otherwise carry over into the next
		// login. ChatTest waits for exactly five colleagues.
		WosMainActivity.mUserInfoList.clear();
		WosMainActivity.mDeptInfoList.clear();
	}

	/** Prints the texts a screen shows and writes a PNG of it into target/. */
	protected static void showScreen(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// The decor view must already be laid out, because createBitmap throws
		// IllegalArgumentException for a width or height of 0. target/ must exist, or
		// FileOutputStream throws.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/" + name + ".png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen written to target/" + name + ".png");
	}

	private static void printTexts(View view) {
		// A hidden or gone view is skipped together with everything under it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Prints the text, or the hint in brackets when the text is empty. For example, an
			// empty field with hint 单位 prints [单位], and a view with neither prints nothing.
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: text.getHint() != null ? "[" + text.getHint() + "]" : "";
			if (shown.length() > 0) {
				System.out.println(shown);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Lets the main looper run until the condition holds (workers run meanwhile), or fails after 15 s. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Uses a wall-clock deadline. Each try first runs the main looper's due tasks, and the 20
		// ms sleep between tries leaves time for background threads.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		// fail throws AssertionError; HomeTest.showing catches it to add what the grid actually
		// shows.
		fail("timed out waiting for " + what);
	}

	/** The next activity the app started, waited for. */
	protected Intent nextActivity() throws Exception {
		// A one-element array, because the anonymous class can write only through an effectively
		// final reference.
		final Intent[] next = new Intent[1];
		waitFor("an activity to start", new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns from the queue, so each
				// started intent is seen once, in start order.
				next[0] = shadowOf(mApp).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Starts the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T start(Intent intent) throws Exception {
		// The intent must be explicit; without a component getComponent returns null and this line
		// throws.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start, post-create and resume and makes it
		// visible, so it is in front when returned.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		if (activity instanceof WosMainActivity) {
			mMains.add((WosMainActivity) activity);
		}
		return activity;
	}

	/** Creates and starts the next service the app asked for. */
	@SuppressWarnings("unchecked")
	protected <T extends Service> T startService() throws Exception {
		Intent intent = shadowOf(mApp).getNextStartedService();
		assertNotNull("a service was started", intent);
		ServiceController<T> controller = Robolectric.buildService(
				(Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		mServices.add(controller);
		// Runs onCreate and then onStartCommand with flags 0 and start id 1.
		return controller.create().startCommand(0, 1).get();
	}

	// 设备：GPS 打开，位置为 (经度, 纬度)
	protected void locate(double lng, double lat) {
		LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is turned on and given a last known fix stamped with the current time,
		// for code that reads the last known location.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(lng);
		l.setLatitude(lat);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// Throws NullPointerException if the id is not in the activity's current layout.
		view.performClick();
	}

	/** Logs in from the launcher screen and returns the main screen with its receive service running. */
	protected WosMainActivity login(String unit, String user, String password) throws Exception {
		WosMainActivity main = start(submitLogin(unit, user, password));
		// Takes the service intent the login queued; the assertion in startService fails if the
		// login started none.
		startService();
		return main;
	}

	/** Fills the launcher screen's login form, taps 登录 and returns the intent of the screen it opens. */
	protected Intent submitLogin(String unit, String user, String password) throws Exception {
		// A new launcher activity on every call; its login click queues the next activity, which
		// nextActivity then picks up.
		wos login = Robolectric.buildActivity(wos.class).setup().get();
		type(login, R.id.unitCode, unit);
		type(login, R.id.userName, user);
		type(login, R.id.PWD, password);
		click(login, R.id.login_btn);
		return nextActivity();
	}
}

/*
 * Exercises the settings tab of the main screen, the password change screen, the logined web
 * module screen, the Wi-Fi report screen and WebViewActivity under Robolectric. Most tests log in
 * through the base class first. They then reach screens by tapping settings rows or by starting
 * intents directly. Results are checked through the application's queue of started activities,
 * toasts, and the WebView shadow. drain empties that queue, so later nextActivity checks see only
 * what the step under test started. One test replaces the JVM security manager to catch
 * System.exit, and always restores it in finally.
 */
package bralavia.wos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

/** Settings, change password, the web module page (logined), the Wi-Fi report and WebViewActivity. */
public class SettingsTest extends AppRun {

	/**
	 * Every module page URL starts with this prefix, followed by the user token up to the first
	 * '&'.
	 */
	private static final String MODULE = "http://m.office.example/3g/autoLogin.aspx?uinfo=";

	// The settings screen: tab 4 of the main screen
	private static WosSettingActivity settings(WosMainActivity main) {
		// The tab must be selected before getActivity with id ssss can return the settings screen
		// hosted in it.
		main.getTabHost().setCurrentTab(4);
		return (WosSettingActivity) main.getLocalActivityManager().getActivity("ssss");
	}

	// Taps the row showing this text
	private static void row(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Searches the whole window's view tree by text and clicks the first match; if nothing
		// shows the text, get(0) throws and the test fails there.
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	// The activities started so far, by class name
	private List<String> drain() {
		// Pending main-looper work runs first, so activities started from posted tasks are also
		// collected.
		ShadowLooper.idleMainLooper();
		List<String> started = new ArrayList<String>();
		for (Intent i; (i = shadowOf(mApp).getNextStartedActivity()) != null;) {
			// Chooser and view intents carry no component, so their action is recorded instead of
			// a class name.
			started.add(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
		}
		return started;
	}

	private String read(String file) throws Exception {
		File f = new File(mApp.getFilesDir(), file);
		// A missing file reads as empty, so callers can wait for it to appear or check that it was
		// cleared.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private logined module(int flag) throws Exception {
		// Starts the module screen directly with the given flag; callers log in first when the
		// page needs a user.
		return start(new Intent(mApp, logined.class).putExtra("skip_flag", flag));
	}

	@Test
	public void settingsRowsOpenTheirScreens() throws Exception {
		WosSettingActivity s = settings(login("shifan", "wangming", "123456"));
		// This account must not be sent to the password screen at login, unlike the one in
		// mustChangePasswordAtLogin.
		assertFalse("isFixPsw 0 is not sent to change it", drain().contains(PasswordFixActivity.class.getName()));
		row(s, "修改密码");
		assertEquals(PasswordFixActivity.class.getName(), nextActivity().getComponent().getClassName());
		row(s, "修改个人信息");
		Intent info = nextActivity();
		assertEquals(logined.class.getName(), info.getComponent().getClassName());
		// Profile and logo rows both open the module screen, told apart only by skip_flag; the
		// default 0 makes a missing extra fail.
		assertEquals(10092, info.getIntExtra("skip_flag", 0));
		row(s, "修改LOGO");
		assertEquals(10093, nextActivity().getIntExtra("skip_flag", 0));
		row(s, "分享");
		Intent chooser = nextActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("嘿！工作竟如此轻松！,m.workapp.example", send.getStringExtra(Intent.EXTRA_TEXT));
		row(s, "二维码");
		// The QR code row shows a dialog rather than starting an activity, and btnma2 closes it.
		AlertDialog qr = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(qr.isShowing());
		qr.findViewById(R.id.btnma2).performClick();
		assertFalse(qr.isShowing());
		row(s, "检查更新");
		assertEquals(wifiUpdate.class.getName(), nextActivity().getComponent().getClassName());
		row(s, "关于我们");
		Intent about = nextActivity();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertEquals("http://www.workapp.example/appupdate/app-cloud.apk", about.getDataString());
	}

	@Test
	public void quitClearCacheAndSwitchUserEndTheApp() throws Exception {
		WosMainActivity main = login("shifan", "wangming", "123456");
		WosSettingActivity s = settings(main);
		// Waiting for menu.txt makes sure the login has written its files, so clearing the cache
		// has something to remove.
		waitFor("the module menu saved", () -> !read("menu.txt").isEmpty());
		File cached = new File(s.getCacheDir(), "page.tmp");
		assertTrue(cached.createNewFile());
		// Discards what the login started, so the checks below see only what each row starts.
		drain();
		final List<Integer> exits = new ArrayList<Integer>();
		SecurityManager before = System.getSecurityManager();
		// System.exit now records its status and throws instead of ending the JVM; checkPermission
		// is emptied so that setting the previous manager back in finally is allowed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		try {
			row(s, "退出");
			assertExit(exits);
			assertTrue(main.isFinishing());
			// Quit exits with status 0 and finishes the main screen, but starts no activity.
			assertEquals("quit opens nothing", Arrays.asList(), drain());

			row(s, "清除缓存");
			// Clearing the cache empties menu.txt, deletes files in the cache directory, exits,
			// and starts a relogin intent.
			assertEquals("", read("menu.txt"));
			assertFalse(cached.exists());
			assertExit(exits);
			assertTrue(nextActivity().getBooleanExtra("is_from_relogin", false));

			// Switching user also exits, and its relogin intent names the login screen wos.
			row(s, "切换用户");
			assertExit(exits);
			Intent login = nextActivity();
			assertEquals(wos.class.getName(), login.getComponent().getClassName());
			assertTrue(login.getBooleanExtra("is_from_relogin", false));
		} finally {
			System.setSecurityManager(before);
		}
	}

	private static void assertExit(List<Integer> exits) {
		try {
			// The exit runs from main-looper work, so idling triggers it; the SecurityException
			// thrown by checkExit comes out of the looper and is swallowed here.
			ShadowLooper.idleMainLooper();
		} catch (SecurityException e) {
			// System.exit refused
		}
		// Exactly one exit, with status 0, per action; clearing the list lets the next action be
		// checked the same way.
		assertEquals(Arrays.asList(0), exits);
		exits.clear();
	}

	@Test
	public void passwordChecksThenChange() throws Exception {
		// Logged in without the receive loop, so the next login below is the only reader of its socket
		WosSettingActivity s = settings(start(submitLogin("shifan", "wangming", "123456")));
		// Drops the login's own starts so the next nextActivity is the row's.
		drain();
		row(s, "修改密码");
		PasswordFixActivity fix = start(nextActivity());
		// The old password field is prefilled with the logged-in password.
		assertEquals("123456", text(fix, R.id.old_psw));
		// Together these three tries fix the order of local checks: new length first, then the old
		// password, then whether the two new entries match.
		fix(fix, "123456", "abc12", "abc12", "密码不能少于六位");
		fix(fix, "654321", "abc123", "abc123", "原密码输入不正确");
		fix(fix, "123456", "abc123", "abc124", "两次密码不一致");
		fix(fix, "123456", "abcdef", "abcdef", "正在提交"); // the server wants letters and digits
		// abcdef passes the local checks; the server's refusal arrives later as a separate toast.
		waitFor("the refusal", () -> "修改失败".equals(ShadowToast.getTextOfLatestToast()));
		fix(fix, "123456", "abc123", "abc123", "正在提交");
		waitFor("the change", fix::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// A success updates the in-memory user, loads the cache-removal page in a hidden WebView,
		// and saves the new password to logininfo.txt with the auto flag.
		assertEquals("abc123", WosMainActivity.mUserSelf.getmUserPsw());
		assertTrue(shadowOf((WebView) fix.findViewById(R.id.remove_cache)).getLastLoadedUrl().endsWith("/CacheRemove.aspx?tbName=tb_Users"));
		assertEquals("shifan;wangming;abc123;auto;", read("logininfo.txt"));

		// The next start logs in by itself with the new password
		Robolectric.buildActivity(wos.class).setup();
		// A fresh wos reads logininfo.txt and logs in with no tap.
		assertEquals(WosMainActivity.class.getName(), nextActivity().getComponent().getClassName());
		// and the old one is refused
		wos again = start(new Intent(mApp, wos.class).putExtra("is_from_relogin", true));
		assertEquals("abc123", text(again, R.id.PWD));
		type(again, R.id.PWD, "123456");
		click(again, R.id.login_btn);
		waitFor("the refusal", () -> "登录信息有误！".equals(ShadowToast.getTextOfLatestToast()));
		// A refused login starts nothing.
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	// One try: exactly one toast, this one
	private static void fix(PasswordFixActivity fix, String old, String pwd, String again, String toast) {
		type(fix, R.id.old_psw, old);
		type(fix, R.id.new_psw, pwd);
		type(fix, R.id.new_psw_again, again);
		// Counting toasts catches a second toast that checking only the latest one would hide.
		int shown = ShadowToast.shownToastCount();
		click(fix, R.id.ensure_fix);
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passwordChangeIsSentOnceAndANetworkFailureIsTold() throws Exception {
		login("shifan", "wangming", "123456");
		PasswordFixActivity fix = start(new Intent(mApp, PasswordFixActivity.class));
		type(fix, R.id.new_psw, "abc123");
		type(fix, R.id.new_psw_again, "abc123");
		click(fix, R.id.ensure_fix);
		// A second tap while the first request is pending gets its own toast instead of sending
		// again.
		click(fix, R.id.ensure_fix);
		assertEquals("正在修改，请不要重复提交", ShadowToast.getTextOfLatestToast());
		waitFor("the change", fix::isFinishing);

		fix = start(new Intent(mApp, PasswordFixActivity.class));
		type(fix, R.id.new_psw, "abc456");
		type(fix, R.id.new_psw_again, "abc456");
		// With the fake server stopped, the request fails and the stored password stays as it was.
		mServer.stop();
		click(fix, R.id.ensure_fix);
		waitFor("the failure", () -> "网络异常请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("abc123", WosMainActivity.mUserSelf.getmUserPsw());
		// it may be sent again
		click(fix, R.id.ensure_fix);
		// The failure cleared the pending state, so this tap submits again.
		assertEquals("正在提交", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mustChangePasswordAtLogin() throws Exception {
		// This account's login goes on to PasswordFixActivity by itself.
		login("shifan", "zhaoqiang", "123456");
		assertEquals(PasswordFixActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void modulePageLoadsItsAutoLoginUrl() throws Exception {
		login("shifan", "wangming", "123456");
		// Each flag maps to a page path; flags 10 and 117 share one, and for 114, 303 and 304 the
		// DeviceSN and skip_flag2 extras appear inside the path.
		Object[][] pages = { { 1, "/3g/menuxz.aspx" }, { 2, "/3g/menuhr.aspx" }, { 3, "/3g/finance_manage/default.aspx" },
				{ 4, "/3g/CRM/index.aspx" }, { 5, "/3g/menuYeWu.aspx" }, { 6, "/3g/menuKuGuan.aspx" },
				{ 7, "/3g/MenuRongZi.aspx" }, { 8, "/3g/knowledge/default.aspx" }, { 9, "/3g/menuTeSe.aspx" },
				{ 10, "/3g/user/help.aspx" }, { 15, "/3g/attend/QianDao2_PaiMing.aspx" },
				{ 114, "/3g/attend/QianDao_changeMob_re.aspx$^mob=8600001$$show=1" }, { 117, "/3g/user/help.aspx" },
				{ 303, "/3g/menuGo.aspx$^ac=go$$menuid=136" }, { 304, "/3g/menuGo2.aspx$^ac=go$$menuid=136" },
				{ 10092, "/3g/user/myinfo.aspx" }, { 10093, "/3g/unitAdmin/appLogo.aspx" },
				{ 10098, "/3g/attend/Qiandao_BuQianList.aspx" }, { 100, "/3g/menuMe.aspx" } };
		String uinfo = null;
		for (Object[] p : pages) {
			logined page = start(new Intent(mApp, logined.class).putExtra("skip_flag", (Integer) p[0])
					.putExtra("skip_flag2", "136").putExtra("DeviceSN", "8600001"));
			String url = shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
			if (uinfo == null) {
				// The token comes from the first URL; every later URL must carry the same one, so
				// it does not change between pages.
				uinfo = url.substring(MODULE.length(), url.indexOf('&'));
			}
			assertEquals("skip_flag " + p[0], MODULE + uinfo + "&E4A568F7F6641=" + p[1], url);
		}
		// the page's user check is the one the server takes
		assertFalse(NetworkTool.getOnceContent("http://m.office.example/3g/menujson.aspx?B1517CB2C=" + uinfo).isEmpty());
	}

	// 19: a module page opened after the process lost its user (no login in this run) closes
	@Test
	public void modulePageWithoutAUserCloses() throws Exception {
		// Clearing the static user makes the process look as though no login happened.
		WosMainActivity.mUserSelf = null;
		assertTrue(module(1).isFinishing());
	}

	@Test
	public void moduleBottomTabsSwitchMainTabs() throws Exception {
		WosMainActivity main = login("shifan", "wangming", "123456");
		// Each pair is a bottom tab of the module page and the main tab index it selects; tab_1
		// and tab_2 map to 2 and 0, out of order.
		int[][] taps = { { R.id.tab_2, 0 }, { R.id.tab_1, 2 }, { R.id.tab_3, 1 }, { R.id.tab_4, 3 }, { R.id.tab_5, 4 } };
		for (int[] tap : taps) {
			logined page = module(1);
			click(page, tap[0]);
			// Lets the posted finish and the tab switch land before the checks.
			ShadowLooper.idleMainLooper();
			assertTrue(page.isFinishing());
			assertEquals(tap[1], main.getTabHost().getCurrentTab());
		}
	}

	@Test
	public void modulePageShowsWhenLoadedAndBackWalksItsHistory() throws Exception {
		login("shifan", "wangming", "123456");
		logined page = module(8);
		WebView web = page.findViewById(R.id.webView1);
		View loading = page.findViewById(R.id.loading_view);
		// The WebView stays hidden until loading finishes.
		assertEquals(View.GONE, web.getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		// At 1900 ms after the finish, the loading view still shows; the next 100 ms, reaching two
		// seconds, swaps it for the page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(View.VISIBLE, loading.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, loading.getVisibility());

		// The user went on from the first page to a second one
		shadowOf(web).pushEntryToHistory("http://m.office.example/3g/knowledge/default.aspx");
		shadowOf(web).pushEntryToHistory("http://m.office.example/3g/knowledge/view.aspx?id=7");
		// With two history entries, the first back goes to the earlier page and keeps the screen;
		// the second, with no history left, finishes it.
		back(page);
		assertEquals("http://m.office.example/3g/knowledge/default.aspx", web.getUrl());
		assertFalse(page.isFinishing());
		back(page);
		assertTrue(page.isFinishing());
	}

	private static void back(Activity screen) {
		// Both key down and key up are sent, so the key is handled whichever of the two the screen
		// acts on.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	// 19: a page's file input asks the chooser as SDK 35's WebView does (onShowFileChooser)
	@Test
	public void uploadChooserAnswersThePage() throws Exception {
		login("shifan", "wangming", "123456");
		logined page = module(1);
		WebView web = page.findViewById(R.id.webView1);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		final List<Uri[]> got = new ArrayList<Uri[]>();
		// Collects every answer given to the page, null ones included.
		ValueCallback<Uri[]> callback = got::add;

		// 选择文件
		assertTrue(chrome.onShowFileChooser(web, callback, null));
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "选择文件", "拍照" }, shadowOf(options).getItems());
		shadowOf(options).clickOnItem(0);
		Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File doc = new File(page.getFilesDir(), "report.txt");
		Files.write(doc.toPath(), "周报".getBytes(StandardCharsets.UTF_8));
		// The picked file's Uri comes back to the page as a one-element array.
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
		assertArrayEquals(new Uri[] { Uri.fromFile(doc) }, got.get(0));

		// 选中的文件已经不在：网页得到空的回答
		assertTrue(chrome.onShowFileChooser(web, callback, null));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		pick = shadowOf(page).getNextStartedActivityForResult().intent;
		// A result naming a file that does not exist answers the page with null instead of the
		// Uri.
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(page.getFilesDir(), "gone.txt"))));
		assertEquals(2, got.size());
		// Removing the null answer frees index 1 for the photo answer below.
		assertNull(got.remove(1));

		// 拍照
		assertTrue(chrome.onShowFileChooser(web, callback, null));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A file is written at the camera intent's output path, and the page receives that Uri
		// even though the result intent is null.
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(photo.getPath()).toPath(), new byte[] { 1, 2, 3 });
		shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
		assertArrayEquals(new Uri[] { photo }, got.get(1));

		// 取消
		assertTrue(chrome.onShowFileChooser(web, callback, null));
		// Cancelling the dialog still answers the callback, with null.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertEquals(3, got.size());
		assertNull(got.get(2));
	}

	@Test
	public void modulePageLinksAndABackedOutPicker() throws Exception {
		login("shifan", "wangming", "123456");
		logined page = module(1);
		WebView web = page.findViewById(R.id.webView1);
		// a phone number in the page opens the dialer, any other link opens in the page
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:13900000002"));
		Intent call = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:13900000002", call.getDataString());
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.office.example/3g/news.aspx"));
		assertEquals("http://m.office.example/3g/news.aspx", shadowOf(web).getLastLoadedUrl());
		// a picker left without a choice answers the page with an empty Uri
		final List<Uri> got = new ArrayList<Uri>();
		((logined.GeoClient) shadowOf(web).getWebChromeClient()).openFileChooser(got::add);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(Uri.parse("")), got);
	}

	@Test
	public void wifiReportSendsTheCheckedNetwork() throws Exception {
		shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("office", "00:11:22:33:44:55", "", -48, 2412),
				ShadowScanResult.newInstance("guest", "66:77:88:99:aa:bb", "", -70, 2437)));
		wifiUpdate wifi = start(new Intent(mApp, wifiUpdate.class));
		ListView list = wifi.findViewById(R.id.lv_files);
		// One row per scan result, showing the BSSID and the signal level.
		assertEquals(2, list.getChildCount());
		assertEquals("00:11:22:33:44:55", text(list.getChildAt(0), R.id.textView));
		assertEquals("-48", text(list.getChildAt(0), R.id.editText1));
		click(wifi, R.id.btnWifiUp);
		ShadowLooper.idleMainLooper();
		// With no row checked, the report is refused.
		assertEquals("至少要选中一项上报！", ShadowToast.getTextOfLatestToast());

		// The position set here is passed on as the xy extra, in the order given.
		locate(113.264385, 23.129112);
		list.getChildAt(1).findViewById(R.id.checkAll).performClick();
		click(wifi, R.id.btnWifiUp);
		Intent map = nextActivity();
		assertEquals(mapinfo.class.getName(), map.getComponent().getClassName());
		assertEquals("2", map.getStringExtra("xtype"));
		assertEquals("113.264385,23.129112", map.getStringExtra("xy"));
		// info joins each checked network as BSSID^level with a trailing |; only the second row
		// was checked here.
		assertEquals("66:77:88:99:aa:bb^-70|", map.getStringExtra("info"));
	}

	// 22: a list longer than the screen; a network checked and then scrolled away is the one reported
	@Test
	public void wifiReportKeepsARowScrolledAway() throws Exception {
		List<ScanResult> scan = new ArrayList<ScanResult>();
		for (int i = 0; i < 30; i++)
			scan.add(ShadowScanResult.newInstance("net" + i, String.format("00:11:22:33:44:%02d", i), "", -40 - i, 2412));
		shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
		wifiUpdate wifi = start(new Intent(mApp, wifiUpdate.class));
		ListView list = wifi.findViewById(R.id.lv_files);
		// Fewer child views than results shows that rows are recycled.
		assertTrue(list.getChildCount() < 30);
		list.setSelection(29);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Only visible rows exist as views, so the child index is the position minus the first
		// visible position.
		list.getChildAt(29 - list.getFirstVisiblePosition()).findViewById(R.id.checkAll).performClick();
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, list.getFirstVisiblePosition());
		locate(113.264385, 23.129112);
		click(wifi, R.id.btnWifiUp);
		// Row 29 is reported although its view was recycled, so its checked state survives
		// scrolling away.
		assertEquals("00:11:22:33:44:29^-69|", nextActivity().getStringExtra("info"));
	}

	/**
	 * Same as the Activity overload, but searches one list row.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void webViewActivityShowsItsPageWhenLoaded() throws Exception {
		WebViewActivity screen = start(new Intent(mApp, WebViewActivity.class));
		WebView web = screen.findViewById(R.id.notify_webView);
		View bar = screen.findViewById(R.id.notify_loading_bar);
		// The screen loads a fixed address and keeps the WebView hidden until onPageFinished,
		// which hides the bar and shows the page.
		assertEquals("http://wos.company.example", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, web.getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://wos.company.example");
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
	}
}

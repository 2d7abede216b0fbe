/*
 * Checks the main screen after a login. This covers its tabs, badge, back key and menu,
 * reconnects, the update offer, the contacts tree, notice notifications and the reminder service.
 * It also unit-tests the department tree builder and the frame reader those screens rely on. The
 * view helpers walk visible view trees into lists of texts, so tests can compare whole screens.
 * `menu` runs options items directly, and `menuToExit` turns the app's System.exit into a
 * catchable exception. The reminder tests set a static logged-in flag, which the @After method
 * clears so it cannot leak into the next test.
 */
package bralavia.wos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alsalia.common.DeptInfo;
import com.alsalia.common.TreeElement;
import com.alsalia.common.TreeElementParser;
import com.alsalia.common.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

/** The main tabs, contacts, the notification page and the reminder service, and the tree and frame rules they rest on. */
public class MainTest extends AppRun {

	// The reminder service's user must not outlive its test
	@After
	public void logOutWosUser() {
		// A static flag outlives the test instance, so it is cleared after every test.
		wosUser.loged = false;
	}

	/** The visible texts under a view, in screen order. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// A view that is not VISIBLE hides its whole subtree, so none of its texts are collected.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		// TextView is tested first, so buttons and other TextView subclasses count as one text
		// each.
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/** The unread badge on the message tab, "" when hidden. */
	static String badge(WosMainActivity main) {
		// Tab index 1 is the message tab. Its counter's texts are joined, and a hidden counter
		// yields "".
		View tab = main.getTabWidget().getChildTabViewAt(1);
		return String.join("", texts(tab.findViewById(R.id.msg_counter)));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Builds a fresh options menu each call, then selects the first item whose trimmed title
	 * matches. If none matches, the test fails.
	 */
	private static void menu(WosMainActivity main, String title) {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().trim().equals(title)) {
				main.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		}
		fail("no menu item " + title);
	}

	/** Chooses a menu item that ends in System.exit, which throws here. */
	private static void menuToExit(WosMainActivity main, String title) {
		// Permission checks are let through so that installing and removing the manager work. Only
		// exit is refused, and its status is carried in the message.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			menu(main, title);
			fail(title + " did not exit");
		} catch (SecurityException e) {
			// The item must exit with status 0, not with some other status or some other security
			// failure.
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The manager is removed even on failure, so later tests can exit the JVM normally.
			System.setSecurityManager(null);
		}
	}

	// 10: five tabs, home first, the badge, the back key and the options menu
	@Test
	public void mainTabsBadgeBackKeyAndMenu() throws Exception {
		final WosMainActivity main = login("shifan", "wangming", "123456");
		TabHost host = main.getTabHost();
		assertEquals(5, host.getTabWidget().getTabCount());
		// The tab selected at start is index 2, whose indicator shows the home label.
		assertEquals(2, host.getCurrentTab());
		assertEquals("首页", ((TextView) host.getCurrentTabView().findViewById(R.id.txt_indicator)).getText());
		waitFor("the badge of two notices", () -> badge(main).equals("2"));
		assertNull("the app's own version is not offered", ShadowAlertDialog.getLatestAlertDialog());

		host.setCurrentTab(3);
		// From tab 3, the first back press returns to tab 0, and the second moves the task to the
		// background.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, host.getCurrentTab());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(((ShadowActivity) Shadow.extract(main)).isTaskMovedToBack());

		menu(main, "设置");
		assertEquals(WosSettingActivity.class.getName(), nextActivity().getComponent().getClassName());

		// The two notices of this login are posted as Android notifications.
		assertEquals(2, notifications().size());
		// Switching user stops the message service, clears every notification, and starts the
		// login screen marked as a relogin.
		menuToExit(main, "切换用户");
		assertEquals(GetMsgService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, notifications().size());
		Intent relogin = shadowOf(mApp).getNextStartedActivity();
		assertEquals(wos.class.getName(), relogin.getComponent().getClassName());
		assertTrue(relogin.getBooleanExtra("is_from_relogin", false));
		assertTrue(main.isFinishing());

		// A notification posted by hand must also be cleared by exit. Unlike switching user, exit
		// starts no screen.
		mApp.getmNotificationManager().notify(7, new Notification());
		menuToExit(main, "退出");
		assertEquals(GetMsgService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, notifications().size());
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	// 10: the socket drops, the app logs in again and reads on
	@Test
	public void reconnectsAfterTheSocketDrops() throws Exception {
		final WosMainActivity main = login("shifan", "wangming", "123456");
		final String loginFrame = "100|1|shifan|wangming|MTIzNDU2|1|2|";
		waitFor("the notices asked for", () -> mServer.getReceivedFrames().contains("105|2|"));
		mServer.dropSessions();
		waitFor("a second login, then the colleagues", () -> {
			List<String> frames = mServer.getReceivedFrames();
			// The login frame must appear again after its first index, followed by the colleague
			// request "100|0|0|".
			int again = frames.lastIndexOf(loginFrame);
			return again > frames.indexOf(loginFrame) && frames.subList(again, frames.size()).contains("100|0|0|");
		});
		final FriendListActivity friends = (FriendListActivity) main.getLocalActivityManager().getActivity("FriendList");
		waitFor("王明 online again", () -> texts(friends.findViewById(R.id.online_count)).contains("(1/5)"));

		// the server is away for a while: the app keeps trying and logs in once it is back
		mServer.stop();
		// The server stays down for three seconds, which forces repeated failed attempts before it
		// returns.
		long back = System.currentTimeMillis() + 3000;
		waitFor("3 s without the server", () -> System.currentTimeMillis() > back);
		serverUp();
		waitFor("a login on the server that is back", () -> mServer.getReceivedFrames().contains(loginFrame));
	}

	// 10: a reconnect the server refuses (the password was changed meanwhile) closes its connection before the next try
	@Test
	public void aRefusedReconnectClosesItsConnection() throws Exception {
		WosMainActivity main = login("shifan", "wangming", "123456");
		// Uses the logged-in user's encoded identity to change the password on the server, so
		// every automatic relogin is refused.
		String user = ((WosFirstActivity) main.getLocalActivityManager().getActivity("first")).getEncodeUserInfo();
		assertEquals("ok", NetworkTool.getOnceContent(
				"http://app.vendor.example/Common/WosWebservices/Attend.aspx?B1517CB2C=" + user + "&type=91&newpwd=abc654"));
		mServer.dropSessions();
		String loginFrame = "100|1|shifan|wangming|MTIzNDU2|1|2|";
		// One accepted login plus at least three refused ones gives four or more identical login
		// frames.
		waitFor("three refused logins", () -> mServer.getReceivedFrames().stream().filter(loginFrame::equals).count() >= 4);
		// At most the one remaining session may stay open, so each refused attempt must have
		// closed its connection.
		waitFor("the refused connections closed", () -> mServer.getSessionCount() <= 1);
	}

	// 10: a unit that knows a newer version: offer, download with progress, install
	@Test
	public void offersTheNewVersionDownloadsAndInstallsIt() throws Exception {
		// This unit's server advertises version 9.2, so an update dialog is offered, unlike for
		// shifan.
		login("shengji", "wugang", "123456");
		waitFor("the update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("9.2"));
		assertEquals("更新", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent install = nextActivity();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file the install intent points at must be byte for byte the APK the server served.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/wos-9.2.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// The progress dialog ends at "100%" and is dismissed before the install starts.
		assertEquals("100%", shadowOf(progress).getMessage().toString());
		assertFalse(progress.isShowing());
	}

	// 11: the department tree, fold and unfold, a person, the group chat
	@Test
	public void contactsTreeFoldsAndOpensChats() throws Exception {
		WosMainActivity main = login("shifan", "wangming", "123456");
		main.getTabHost().setCurrentTab(0);
		FriendListActivity friends = (FriendListActivity) main.getLocalActivityManager().getActivity("FriendList");
		final ListView tree = (ListView) friends.findViewById(R.id.tree_view);
		// Department rows read online/total, and the screen total (1/5) sums both departments.
		waitFor("the departments", () -> texts(tree).equals(Arrays.asList("研发部(1/2)", "市场部(0/3)")));
		assertEquals("(1/5)", ((TextView) friends.findViewById(R.id.online_count)).getText().toString());

		// Clicking a department row toggles it: its members appear right under it, then disappear
		// again.
		shadowOf(tree).performItemClick(0);
		waitFor("研发部 unfolded", () -> texts(tree).equals(Arrays.asList("研发部(1/2)", "王明", "李华", "市场部(0/3)")));
		shadowOf(tree).performItemClick(0);
		waitFor("研发部 folded", () -> texts(tree).equals(Arrays.asList("研发部(1/2)", "市场部(0/3)")));

		shadowOf(tree).performItemClick(0);
		waitFor("研发部 unfolded", () -> texts(tree).size() == 4);
		// Row 2 of the unfolded list is the second member, user 202, because row 0 is the
		// department and row 1 the first member.
		shadowOf(tree).performItemClick(2);
		Intent chat = nextActivity();
		assertEquals(WosChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(202, ((UserInfo) chat.getSerializableExtra("chatUser")).getmUserId());
		assertEquals("friend_list", chat.getStringExtra("from"));

		// The group chat opens the same chat screen, told apart only by its "from" extra.
		click(friends, R.id.all_chat);
		Intent group = nextActivity();
		assertEquals(WosChatActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("all_chat", group.getStringExtra("from"));
	}

	// 14: a notice's Android notification opens its page; the bottom tabs lead back to the main tabs
	@Test
	public void notificationOpensTheNoticePage() throws Exception {
		final WosMainActivity main = login("shifan", "wangming", "123456");
		waitFor("two notifications", () -> notifications().size() == 2);
		// The two notices use notification ids 1000 and 1001.
		Notification first = notifications().getNotification(1000);
		assertEquals("关于五一放假的通知", first.extras.getString(Notification.EXTRA_TITLE));
		MsgNotifyActivity page = start(shadowOf(first.contentIntent).getSavedIntent());
		// Opening one notice cancels only its own notification.
		assertNull(notifications().getNotification(1000));
		assertNotNull(notifications().getNotification(1001));

		WebView web = (WebView) page.findViewById(R.id.notify_webView);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/HelpWindow/Msg/Client_Sms.aspx$^client=M$$ID=1"));
		// The page stays hidden behind a loading bar until the client reports the page finished.
		assertEquals(View.GONE, web.getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.notify_loading_bar).getVisibility());

		// a phone number opens the dialer; a file picked for the page goes to the page
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:13900000002"));
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13900000002", dial.getDataString());
		List<Uri> picked = new ArrayList<Uri>();
		((MsgNotifyActivity.GeoClient) shadowOf(web).getWebChromeClient()).openFileChooser(picked::add);
		Uri doc = Uri.fromFile(new File(page.getFilesDir(), "report.txt"));
		// The file chooser's result is routed back to the callback given to openFileChooser.
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(doc));
		assertEquals(Arrays.asList(doc), picked);

		// The bottom tab closes this page and switches the main screen to its message tab.
		click(page, R.id.tab_3);
		assertTrue(page.isFinishing());
		waitFor("the message tab", () -> main.getTabHost().getCurrentTab() == 1);
	}

	// 27: the reminder service asks port 8168 and shows notification 2, which opens the messages page
	@Test
	public void reminderServiceNotifiesAndOpensTheMessages() throws Exception {
		login("shifan", "wangming", "123456");
		// Sets the user the reminder service works for. The same flag is cleared in logOutWosUser.
		wosUser.createUser("123456", "201", "2", "王明");
		mApp.startService(new Intent(mApp, smsServevice.class));
		startService();
		waitFor("notification 2 (after 10 s)", () -> notifications().getNotification(2) != null);
		Notification reminder = notifications().getNotification(2);
		Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
		// The extra FLG "1" makes the opened page load the messages path checked below.
		assertEquals("1", open.getStringExtra("FLG"));
		logined page = start(open);
		assertNull(notifications().getNotification(2));
		String url = shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("&E4A568F7F6641=/3g/user/msg.aspx"));
		// the page without tabs keeps them hidden after its layout
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, page.findViewById(R.id.logined_bottom).getVisibility());
	}

	// 27: a tablet without a mobile radio, Wi-Fi off at the start and on later; started twice, it asks once
	@Test
	public void reminderServiceWaitsForTheNetwork() throws Exception {
		login("shifan", "wangming", "123456");
		wosUser.createUser("123456", "201", "2", "王明");
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No mobile network at all, and Wi-Fi present but disconnected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		mApp.startService(new Intent(mApp, smsServevice.class));
		smsServevice service = startService();
		// A second start command with start id 2 must not cause a second request.
		service.onStartCommand(new Intent(mApp, smsServevice.class), 0, 2);
		// Waits past the reminder delay to prove that nothing was asked while offline.
		Thread.sleep(11000);
		assertEquals(Arrays.asList(), mServer.getReminds());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		waitFor("notification 2", () -> notifications().getNotification(2) != null);
		// Leaves time for a duplicate request to arrive before asserting there was exactly one.
		Thread.sleep(500);
		// The one request carries 201, the user id given to createUser.
		assertEquals(Arrays.asList("6;201"), mServer.getReminds());
	}

	/**
	 * Gives each member the department's id, so a member's parent in the tree is its department.
	 */
	private static DeptInfo dept(int id, int pid, String name, UserInfo... members) {
		DeptInfo dept = new DeptInfo();
		dept.setmId(id);
		dept.setmPid(pid);
		dept.setmDeptName(name);
		for (UserInfo user : members) {
			user.setmDeptId(id);
			dept.setDeptMemb(user);
		}
		return dept;
	}

	/**
	 * cmp and phone are the two state values, and the tree test counts a user online when either
	 * is nonzero.
	 */
	private static UserInfo user(int id, int cmp, int phone) {
		UserInfo user = new UserInfo();
		user.setmUserId(id);
		user.setmName("u" + id);
		user.setmUstateCmp(cmp);
		user.setmUstatePhone(phone);
		return user;
	}

	// Tree rule: levels by ancestry, counts over the department and all its sub-departments
	@Test
	public void treeLevelsAndCountsIncludeSubDepartments() {
		// Department 3 comes first although its ancestors come later, so levels cannot depend on
		// input order.
		List<DeptInfo> depts = Arrays.asList(dept(3, 2, "科", user(31, 0, 1), user(32, 0, 0)),
				dept(1, 0, "总部", user(11, 1, 0)), dept(2, 1, "处", user(21, 0, 0)), dept(4, 0, "分部"));
		List<String> shown = new ArrayList<String>();
		for (TreeElement e : TreeElementParser.getTreeElements(depts)) {
			shown.add(e.getLevel() + " " + e.getTitle() + " " + e.getParentId());
		}
		// Rows follow input order, each department followed by its members one level deeper. For
		// example, 总部 counts u11 and u31 online out of u11, u21, u31 and u32, giving 2/4. 分部 has
		// nobody and shows 0/0.
		assertEquals(Arrays.asList("3 科(1/2) 2", "4 u31 3", "4 u32 3", "1 总部(2/4) 0", "2 u11 1",
				"2 处(1/3) 1", "3 u21 2", "1 分部(0/0) 0"), shown);
	}

	private static ByteArrayInputStream bytes(String text) throws Exception {
		return new ByteArrayInputStream(text.getBytes("GBK"));
	}

	/**
	 * %04d pads the GBK byte count to four digits but allows more, as with the large frame below.
	 */
	private static String frame(String body) throws Exception {
		return String.format("LZ%04d", body.getBytes("GBK").length) + body;
	}

	// Frame rule: skip to LZ, length of four or more digits (also before the two-digit 91), GBK, end
	@Test
	public void readFrameSkipsNoiseReadsLengthsAndGbk() throws Exception {
		// 27 ASCII bytes plus 5973 two-byte characters give 11973 bytes, a five-digit length.
		StringBuilder big = new StringBuilder("104|1|202|0|0|2024-05-10|9|");
		while (big.length() < 6000) {
			big.append("长");
		}
		String chat = "104|0|202|201|4|2024-05-10 10:00:00|3|你好|吗";
		// The leading CR/LF and the lone "L" must be skipped until a real "LZ" starts a frame.
		ByteArrayInputStream in = bytes("\r\nxL" + frame(chat) + frame("91|9.2|92|http://u/a.apk|") + frame(big.toString()));
		assertEquals(chat, GetMsgService.readFrame(in));
		assertEquals("91|9.2|92|http://u/a.apk|", GetMsgService.readFrame(in));
		assertEquals(big.toString(), GetMsgService.readFrame(in));
		// An exhausted stream yields null instead of a frame.
		assertNull(GetMsgService.readFrame(in));
		// The header announces 20 bytes, but only 8 follow ("102|" and two two-byte characters),
		// so the frame is incomplete and yields null.
		assertNull(GetMsgService.readFrame(bytes("LZ0020102|示范")));
	}
}

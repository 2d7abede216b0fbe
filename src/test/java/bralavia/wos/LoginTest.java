/*
 * Drives the login screen through Robolectric against a test server that records the frames it
 * receives, its SMS log and its sessions. Each test launches or builds a screen, types into it,
 * clicks, and then checks the next started activity, a toast, the saved files or the frames sent.
 * The helpers are shared. `submit` fills the login form, `user` checks that an intent opens the
 * main screen and reads its user, and `save` plants the two files a successful login leaves
 * behind. The last test calls the frame builders directly and checks the byte counts in their
 * headers.
 */
package bralavia.wos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.alsalia.common.UserInfo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The login screen and what starts from it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest extends AppRun {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Fails unless the intent targets WosMainActivity, then returns the serialized user carried
	 * under "user_info".
	 */
	static UserInfo user(Intent main) {
		assertEquals(WosMainActivity.class.getName(), main.getComponent().getClassName());
		return (UserInfo) main.getSerializableExtra("user_info");
	}

	/**
	 * Checked through waitFor instead of at once, so a toast that follows a server answer still
	 * passes.
	 */
	static void toast(final String msg) throws Exception {
		waitFor(msg, () -> ShadowToast.showedToast(msg));
	}

	private wos launcher() throws Exception {
		return start(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
	}

	/**
	 * Returns the launched login screen so a test can click login again, for example after
	 * stopping the server.
	 */
	private wos submit(String unit, String name, String pwd) throws Exception {
		wos a = launcher();
		type(a, R.id.unitCode, unit);
		type(a, R.id.userName, name);
		type(a, R.id.PWD, pwd);
		click(a, R.id.login_btn);
		return a;
	}

	/**
	 * Reads a whole file from the app's private files directory as UTF-8 text.
	 */
	private String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(mApp.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE, so each call replaces any earlier content of the two files.
	 */
	private void save(String login, String answer) throws Exception {
		mApp.openFileOutput("logininfo.txt", 0).write(login.getBytes(StandardCharsets.UTF_8));
		mApp.openFileOutput("userinfo.txt", 0).write(answer.getBytes(StandardCharsets.UTF_8));
	}

	// The launcher shows the login form
	@Test
	public void launcherShowsLoginForm() throws Exception {
		wos a = launcher();
		for (int id : new int[] { R.id.unitCode, R.id.userName, R.id.PWD, R.id.login_btn })
			assertTrue(a.findViewById(id).isShown());
		// With no saved login on a fresh start, the unit code field stays empty.
		assertEquals("", text(a, R.id.unitCode));
	}

	// Accepted -> main screen with the user, the login saved for the next start
	@Test
	public void loginOpensMainAndSavesIt() throws Exception {
		submit("shifan", "wangming", "123456");
		UserInfo u = user(nextActivity());
		assertEquals(201, u.getmUserId());
		assertEquals("王明", u.getmName());
		assertEquals("shifan", u.getmUserUnicode());
		// The password is typed as 123456 but appears in the frame only in encoded form, between
		// the user name and the trailing "1|2|".
		assertTrue(mServer.getReceivedFrames().contains("100|1|shifan|wangming|MTIzNDU2|1|2|"));
		// The saved login is unit, name and password as typed, separated and ended by semicolons,
		// with "auto" last.
		assertEquals("shifan;wangming;123456;auto;", file("logininfo.txt"));
		// The user file keeps the server's whole answer frame, header included, so only the four
		// length digits are left open.
		assertTrue(file("userinfo.txt").matches("LZ\\d{4}100\\|1\\|1\\|201\\|1\\|王明\\|0\\|"));
	}

	// The refused answers (a first login: RegisterTest.firstLoginCompletesProfile)
	@Test
	public void loginAnswers() throws Exception {
		wos a = submit("shifan", "wangming", "654321");
		toast("登录信息有误！");
		// With the server stopped, the same click must fail at the network level and produce a
		// different toast.
		mServer.stop();
		click(a, R.id.login_btn);
		toast("网络不给力！");
		// Neither refusal may open another screen.
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	// The files a login saved log the user in at the next start
	@Test
	public void autoLogin() throws Exception {
		// These are the same formats that loginOpensMainAndSavesIt checks after a real login.
		save("shifan;lihua;123456;auto;", "LZ0027100|1|1|202|1|李华|0|");
		wos a = launcher();
		// The saved name fills the form and the login goes out with no click, as the next two
		// checks show.
		assertEquals("lihua", text(a, R.id.userName));
		assertEquals(202, user(nextActivity()).getmUserId());
		assertTrue(mServer.getReceivedFrames().contains("100|1|shifan|lihua|MTIzNDU2|1|2|"));
	}

	// Demo login: role, phone, SMS code (wrong, expired, right) -> logged in as that demo account
	@Test
	public void demoLoginBySms() throws Exception {
		click(launcher(), R.id.exper_view);
		Activity a = start(nextActivity());
		assertTrue(a instanceof ExperienceActivity);
		click(a, R.id.managerB);
		type(a, R.id.exp_mobi, "13512345678");
		click(a, R.id.got_checknum);
		toast("正在向手机发送验证码..");
		String sms = mServer.getSmsLog().get(0);
		// The code sits between the full-width colon and the full-width comma of the logged
		// message. The log line itself starts with the phone number and an ASCII colon.
		String code = sms.substring(sms.indexOf("：") + 1, sms.indexOf("，"));
		assertTrue(sms, sms.startsWith("13512345678:") && code.matches("\\d{6}"));
		// Picks six digits that are sure to differ from the real code: 222222 if the code happens
		// to be 111111, otherwise 111111.
		type(a, R.id.check_code, code.equals("111111") ? "222222" : "111111");
		click(a, R.id.exp_login);
		toast("验证码错误");
		// A negative lifetime makes the code expired as soon as it is checked, even though it is
		// correct.
		mServer.setSmsCodeLifetimeMillis(-1);
		type(a, R.id.check_code, code);
		click(a, R.id.exp_login);
		toast("验证码已过期，请重新获取");
		mServer.setSmsCodeLifetimeMillis(60000);
		// The field still holds the right code from before, so restoring a 60-second lifetime and
		// clicking again is enough.
		click(a, R.id.exp_login);
		// The account logged into is named after the role button that was clicked.
		assertEquals("managerB", user(nextActivity()).getmUserLoginName());
		assertTrue(mServer.getReceivedFrames().stream().anyMatch(f -> f.startsWith("100|1|demo|managerB|")));
	}

	// Demo login: asking for the code again keeps one watcher of the SMS inbox, and leaving the screen ends it
	@Test
	public void demoCodeWatcherEndsWithTheScreen() throws Exception {
		ActivityController<ExperienceActivity> screen = Robolectric.buildActivity(ExperienceActivity.class).setup();
		ShadowContentResolver resolver = shadowOf(screen.get().getContentResolver());
		Uri inbox = Uri.parse("content://sms/inbox");
		type(screen.get(), R.id.exp_mobi, "13512345678");
		click(screen.get(), R.id.got_checknum);
		toast("正在向手机发送验证码..");
		click(screen.get(), R.id.got_checknum);
		// The second request shows a second toast, which marks the point where the second watcher
		// would already be registered.
		waitFor("the second code", () -> ShadowToast.shownToastCount() == 2);
		// Asking twice must still leave exactly one observer on the inbox.
		assertEquals(1, resolver.getContentObservers(inbox).size());
		screen.destroy();
		assertEquals(0, resolver.getContentObservers(inbox).size());
	}

	// Demo login: a phone that knows its number logs in without a code
	@Test
	public void demoLoginKnownPhone() throws Exception {
		TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
		// The number carries the +86 prefix, and the screen shows it without that prefix.
		shadowOf(tm).setLine1Number("+8613512345678");
		ExperienceActivity a = Robolectric.buildActivity(ExperienceActivity.class).setup().get();
		assertEquals("13512345678", text(a, R.id.phone_tv));
		assertFalse(a.findViewById(R.id.check_view).isShown());
		click(a, R.id.exp_login);
		Intent open = nextActivity();
		assertEquals("workerA", user(open).getmUserLoginName());
		// the main screen gets the unit's departments and name, as after the login form
		WosMainActivity main = start(open);
		startService();
		Activity home = main.getLocalActivityManager().getActivity("first");
		main.getTabHost().setCurrentTab(0);
		View tree = main.getLocalActivityManager().getActivity("FriendList").findViewById(R.id.tree_view);
		// Three rows in the department tree, and the unit name on the home page.
		waitFor("the departments and the unit name", () -> MainTest.texts(tree).size() == 3
				&& text(home, R.id.company).equals("演示单位"));
	}

	// The scan icon of the login screen and of regJoin; capture.png stands for the camera frame
	@Test
	public void scanFillsUnitCode() throws Exception {
		// Each set module of the 200×200 matrix becomes a black pixel and every other pixel white.
		// The PNG written below is what the scan screen reads.
		BitMatrix m = new QRCodeWriter().encode("paizhao", BarcodeFormat.QR_CODE, 200, 200);
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "capture.png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Both screens have the scan icon and a unitCode field, so one loop checks both.
		Activity[] screens = { launcher(), Robolectric.buildActivity(regJoin.class).setup().get() };
		for (Activity a : screens) {
			click(a, R.id.saoyisao_btn);
			Intent scan = nextActivity();
			assertEquals("com.zbar.lib.CaptureActivity", scan.getComponent().getClassName());
			// The "laiyuan" extra names the screen that asked for the scan.
			assertEquals(a instanceof wos ? "login" : "regJoin", scan.getStringExtra("laiyuan"));
			start(scan);
			// Starting the scan screen must write the text encoded above back into the caller's
			// unit code field.
			waitFor("the code", () -> text(a, R.id.unitCode).equals("paizhao"));
		}
	}

	// An uncaught exception brings back the login screen and ends the process; the screen
	// fills but does not log in by itself, and a login there reads its answers on a new loop
	@Test
	public void crashBringsBackLogin() throws Exception {
		login("shifan", "lihua", "123456");
		// Five colleagues and a unit name show that the first session's answers have all arrived.
		waitFor("the first answers", () -> WosMainActivity.mUserInfoList.size() == 5 && mApp.getmComPany() != null);
		Thread t = new Thread(() -> {
			throw new IllegalStateException("crash");
		});
		// An uncaught exception on a fresh thread must restart the login screen marked as a
		// relogin, then kill the process.
		t.start();
		t.join();
		Intent back = nextActivity();
		assertTrue(back.getBooleanExtra("is_from_relogin", false));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		endProcess();
		// Clearing the unit name makes the final wait prove that a new answer arrived, not one
		// left over from before.
		mApp.setmComPany(null);
		int frames = mServer.getReceivedFrames().size();
		wos a = start(back);
		assertEquals("lihua", text(a, R.id.userName));
		// After 300 ms with no new frame, the refilled screen has not logged in by itself.
		Thread.sleep(300);
		assertEquals(frames, mServer.getReceivedFrames().size());
		click(a, R.id.login_btn);
		start(nextActivity());
		startService();
		waitFor("the colleagues and the unit name",
				() -> WosMainActivity.mUserInfoList.size() == 5 && "示范科技".equals(mApp.getmComPany()));
	}

	// Frame header: "LZ" + the body's byte count, at least four digits, no grouping
	@Test
	public void frameHeaderCountsBody() {
		// Body "100|1|shifan|wangming|MTIzNDU2|1|2|" is 6+7+9+9+4 = 35 bytes, giving the header
		// LZ0035.
		assertEquals("LZ0035100|1|shifan|wangming|MTIzNDU2|1|2|",
				new String(wos.getSendStr("shifan", "wangming", "MTIzNDU2", "")));
		// 16 bytes of body plus the 1000 extra bytes makes 1016. The header grows only when the
		// count needs more digits, and is never grouped.
		assertTrue(new String(wos.getSendStr("a", "b", "c", "x".repeat(1000))).startsWith("LZ1016100|"));
		// The getSendStr2 builder puts the same header on a body given whole. In the last check,
		// 21 ASCII bytes plus four Chinese characters at two bytes each give 0029.
		assertEquals("LZ0006100|9|", new String(wos.getSendStr2("100|9|")));
		// the stream writes gb2312: two bytes a Chinese character
		assertEquals("LZ0029100|1|示范|王明|MTIzNDU2|1|2|", new String(wos.getSendStr("示范", "王明", "MTIzNDU2", "")));
	}
}

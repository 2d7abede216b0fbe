/*
 * Drives the registration screens regNew, reg and QrCode_result, and the first-login profile
 * screen regJoin, through Robolectric. Each test checks that screen's validation toasts or inline
 * error text, and that every path ends on the login screen with the new account filled in. Shared
 * helpers type into fields, tap buttons and wait on the main looper. Results are checked against
 * the fake server's SMS and HTTP logs, held by the base class. The text and user helpers come from
 * LoginTest, so view reading behaves the same as there.
 */
package bralavia.wos;

import static bralavia.wos.LoginTest.text;
import static bralavia.wos.LoginTest.user;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Registering a unit or completing a profile, and back to the login screen. */
public class RegisterTest extends AppRun {

	/**
	 * Resolves the launcher intent from the package manager instead of naming a class, so the
	 * result is whatever activity the manifest exposes as the entry point, cast here to wos.
	 */
	private wos launcher() throws Exception {
		return start(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
	}

	private static void said(String msg) {
		// Only the most recent toast is compared, so the check must directly follow the tap that
		// raised it, with no other toast in between.
		assertEquals(msg, ShadowToast.getTextOfLatestToast());
	}

	// Waits until the code button counts n seconds or fewer
	private static void countdown(final Activity a, final int n) throws Exception {
		// The regex guard keeps parseInt from throwing while the button shows a word label; e.g. a
		// label of 29 satisfies n = 29 or any larger n.
		waitFor("countdown " + n, () -> text(a, R.id.button1).matches("\\d+")
				&& Integer.parseInt(text(a, R.id.button1)) <= n);
	}

	// Types the form of reg / QrCode_result (null: leave the field as it is) and taps 注册
	private static void register(Activity a, String... values) {
		// The order of this array fixes the order of values: unit name, real name, unit code,
		// password, mobile. Fewer than five values makes the loop throw.
		int[] ids = { R.id.reg_dw, R.id.reg_xm, R.id.reg_name, R.id.reg_password, R.id.reg_mobi };
		for (int i = 0; i < ids.length; i++)
			if (values[i] != null)
				type(a, ids[i], values[i]);
		// The tap comes only after every field is set, so validation sees the whole form at once.
		click(a, R.id.register_btn);
	}

	/**
	 * Works on any screen sharing these view ids, which covers both wos and regJoin.
	 */
	private static void assertLoginForm(Activity a, String unit, String user, String pwd) {
		assertEquals(unit, text(a, R.id.unitCode));
		assertEquals(user, text(a, R.id.userName));
		assertEquals(pwd, text(a, R.id.PWD));
	}

	// Register a unit: SMS code with its countdown, each check, Reg2, back to login filled, the new account logs in
	@Test
	public void registerNewUnit() throws Exception {
		// Enters registration through the launcher's link, as a user would, rather than starting
		// regNew directly.
		click(launcher(), R.id.register_view);
		regNew a = start(nextActivity());
		type(a, R.id.reg_mobi, "13512345678");
		click(a, R.id.button1);
		assertEquals(1, mServer.getSmsLog().size());
		String sms = mServer.getSmsLog().get(0);
		// The code lies between the full-width colon and the full-width comma; e.g. a message of
		// the form number:…：123456，… yields 123456.
		String code = sms.substring(sms.indexOf("：") + 1, sms.indexOf("，"));
		assertTrue(sms, sms.startsWith("13512345678:") && code.matches("\\d{6}"));
		// Reaching 29 or below proves the countdown has started, so the second tap must be
		// ignored.
		countdown(a, 29);
		click(a, R.id.button1); // no second code while counting down
		assertEquals(1, mServer.getSmsLog().size());

		// With only the mobile filled, the empty-field check fires first.
		click(a, R.id.register_btn);
		said("所有项都必须填写！！");
		int[] ids = { R.id.reg_dw, R.id.reg_xm, R.id.reg_name, R.id.reg_password };
		String[] bad = { "新", "张", "xin", "12345" }, good = { "新星科技", "张新", "xinxing", "654321" };
		String[] msgs = { "请填写正确的单位名称", "请填写真实姓名！！", "单位代码必须4—18位！", "密码必须6—18位！" };
		// All four fields start bad, so each tap reports only the first field still bad, in form
		// order; fixing field i then exposes field i+1's message.
		for (int i = 0; i < ids.length; i++)
			type(a, ids[i], bad[i]);
		for (int i = 0; i < ids.length; i++) {
			click(a, R.id.register_btn);
			said(msgs[i]);
			type(a, ids[i], good[i]);
		}
		// One number has ten digits and the other starts with 12; both get the same inline text
		// rather than a toast.
		for (String mobi : new String[] { "1351234567", "12512345678" }) {
			type(a, R.id.reg_mobi, mobi);
			click(a, R.id.register_btn);
			assertEquals("手机号码不正确", text(a, R.id.textXid));
		}
		type(a, R.id.reg_mobi, "13512345678");
		// Picks a six-digit code that surely differs from the one sent.
		type(a, R.id.reg_mobi_code, code.equals("111111") ? "222222" : "111111");
		click(a, R.id.register_btn);
		assertEquals("验证码不正确！", text(a, R.id.textXid));

		// Following the countdown in steps down to the 获取 label shows the sent code is still
		// accepted once the timer has run out.
		countdown(a, 20);
		countdown(a, 10);
		waitFor("获取", () -> text(a, R.id.button1).equals("获取"));
		type(a, R.id.reg_mobi_code, code);
		click(a, R.id.register_btn);
		// A successful registration goes straight to login, with the unit code, the mobile as user
		// name, and the password filled in.
		wos login = start(nextActivity());
		assertLoginForm(login, "xinxing", "13512345678", "654321");
		click(login, R.id.login_btn);
		// Logging in with those values reaches the main screen, whose user carries the real name
		// typed at registration.
		assertEquals("张新", user(nextActivity()).getmName());
	}

	// Register a unit: before a code was sent, no code passes
	@Test
	public void registerNeedsTheSentCode() throws Exception {
		// Started directly, so no SMS code was ever requested for this form.
		regNew a = start(new Intent(mApp, regNew.class));
		type(a, R.id.reg_mobi_code, "wdinfo");
		register(a, "新星科技", "张新", "xinxing", "654321", "13512345678");
		assertEquals("验证码不正确！", text(a, R.id.textXid));
		// The refusal happens on the device: no HTTP request reaches the fake server.
		assertTrue(mServer.getHttpRequests().isEmpty());
	}

	// reg -> regOk -> 进入 -> the login screen, filled
	@Test
	public void registerShowsRegOk() throws Exception {
		Activity a = start(new Intent(mApp, reg.class));
		register(a, "测试单位", "李四", "ceshi", "123456", "13612345678");
		// reg goes on to regOk instead of straight to the login screen.
		Activity ok = start(nextActivity());
		assertTrue(ok instanceof regOk);
		assertTrue(text(ok, R.id.textXid).startsWith("注册成功！！\r\n单位代码：ceshi\r\n"));
		click(ok, R.id.gotoin_btn);
		// Here the user name filled in is the unit code, not the mobile.
		assertLoginForm(start(nextActivity()), "ceshi", "ceshi", "123456");
	}

	// The scanned unit name fills the form -> regOk
	@Test
	public void registerFromScannedCode() throws Exception {
		// The scanned text arrives in the result extra and prefills the unit name, which is why
		// register gets null for that field.
		Activity a = start(new Intent(mApp, QrCode_result.class).putExtra("result", "扫码单位"));
		assertEquals("扫码单位", text(a, R.id.reg_dw));
		register(a, null, "王五", "saoma", "123456", "13712345678");
		Activity ok = start(nextActivity());
		assertTrue(text(ok, R.id.textXid).contains("单位代码：saoma"));
	}

	// A first login opens regJoin filled; its checks, a refusal, then the profile and a normal login
	@Test
	public void firstLoginCompletesProfile() throws Exception {
		wos login = launcher();
		type(login, R.id.unitCode, "shifan");
		type(login, R.id.userName, "xinyuangong");
		type(login, R.id.PWD, "123456");
		click(login, R.id.login_btn);
		// This account's login opens regJoin instead of the main screen.
		regJoin a = start(nextActivity());
		// Two idle seconds let any delayed work that reveals the main form view run before
		// visibility is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(a.findViewById(R.id.Login_main_ui).isShown());
		assertLoginForm(a, "shifan", "xinyuangong", "123456");

		click(a, R.id.login_btn);
		said("所有项都必须填写！！");
		type(a, R.id.uName, "林");
		click(a, R.id.login_btn);
		said("请填写真实姓名！！");
		type(a, R.id.uName, "林新");
		type(a, R.id.unitName, "示范科技");
		type(a, R.id.userName, "xinyuan");
		click(a, R.id.login_btn);
		said("用户名应填写手机号码！！");
		type(a, R.id.userName, "13900000009");
		click(a, R.id.login_btn);
		// This answer comes from the server, so it is checked with LoginTest.toast instead of
		// said.
		LoginTest.toast("用户信息不正确");
		type(a, R.id.userName, "13900000004");
		// the screen does not wait for the server's answer
		synchronized (serverData()) {
			click(a, R.id.login_btn);
			said("正在进入，请稍后！");
		}

		// After the lock is released, the accepted profile returns to login with the new mobile as
		// user name.
		login = start(nextActivity());
		assertLoginForm(login, "shifan", "13900000004", "123456");
		click(login, R.id.login_btn);
		assertEquals("林新", user(nextActivity()).getmName());
	}
}

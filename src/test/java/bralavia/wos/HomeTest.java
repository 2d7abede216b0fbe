/*
 * Drives the main screen's home tab against the test server: sign in and out with a set GPS
 * position, photo sign-in through a simulated camera, the shortcuts and element windows, the
 * module grid, the desktop editor and the handler's answer codes. Every test logs in through
 * home(), which waits until the module fetch has written menu2.txt so that its thread ends inside
 * the test. Results are read from the started intents, the latest toast, the server's attendance
 * result page, and menu.txt and menu2.txt, whose entries are three fields joined by ∴ and each
 * ended by ∷. Native graphics mode gives bitmaps real pixels and sizes.
 */
package bralavia.wos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The home tab and the screens it opens, and the rules under them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends AppRun {

	/**
	 * The user's encoded info is appended to this, followed by &type: type=6 gives today's result
	 * page, and type=91 with newpwd changes the password.
	 */
	private static final String ATTEND = "http://app.vendor.example/Common/WosWebservices/Attend.aspx?B1517CB2C=";
	private static final String DEMO_PWD = "<demo-password>";
	/**
	 * Set by home(); tests switch tabs through it.
	 */
	private WosMainActivity mMain;

	// 登录，取首页标签（第三个）；等它从服务器取完模块（menu2.txt 最后写），它的线程不留到别的测试
	private WosFirstActivity home(String unit, String user, String pwd) throws Exception {
		mMain = login(unit, user, pwd);
		waitFor("the modules from the server", () -> mApp.getFileStreamPath("menu2.txt").exists());
		return (WosFirstActivity) mMain.getLocalActivityManager().getActivity("first");
	}

	private static void toast(String text) throws Exception {
		// Only the latest toast is compared, so a later toast hides an earlier one.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void started(Class<?> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}

	private static void startedLogined(int flag, Intent intent) {
		started(logined.class, intent);
		// The default of -1 makes a missing extra fail against any expected flag.
		assertEquals(flag, intent.getIntExtra("skip_flag", -1));
	}

	private String file(String name) throws Exception {
		File f = mApp.getFileStreamPath(name);
		// A missing file reads as empty, so an assertion on its contents fails rather than
		// throwing.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	// 服务器上这位用户今天的考勤结果页
	private static String resultPage(WosFirstActivity home) throws Exception {
		return NetworkTool.getOnceContent(ATTEND + home.getEncodeUserInfo() + "&type=6");
	}

	private static String loaded(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	// 相机应用：把照片写到 EXTRA_OUTPUT 并返回 RESULT_OK
	private static void snap(Activity by, Intent camera) throws Exception {
		// Acts as the camera app. The intent must carry a file Uri in EXTRA_OUTPUT; a 640×480
		// green JPEG is written to its path, and RESULT_OK is then delivered to the activity that
		// asked.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GREEN);
		FileOutputStream stream = new FileOutputStream(out.getPath());
		picture.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		stream.close();
		shadowOf(by).receiveResult(camera, Activity.RESULT_OK, null);
	}

	// 各格显示的名称（每格最后一个 TextView，删除角标除外）
	private static String names(GridView grid) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			names.add(lastText(grid.getChildAt(i)));
		}
		return names.toString();
	}

	private static String lastText(View view) {
		// Walks the cell depth-first and keeps the last non-null text in order, skipping 删除. For
		// example, a cell with the name 新闻 and a delete badge yields 新闻. A view that is neither
		// text nor group yields null.
		String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String t = lastText(((ViewGroup) view).getChildAt(i));
				text = t != null && !t.equals("删除") ? t : text;
			}
		}
		return text;
	}

	private static void showing(GridView grid, String names) throws Exception {
		try {
			waitFor(names, () -> names(grid).equals(names));
		} catch (AssertionError e) {
			// Adds what the grid shows and how many items its adapter holds, since cells off
			// screen are not children.
			throw new AssertionError(e.getMessage() + "; shows " + names(grid) + " of " + grid.getCount());
		}
	}

	// 真实触摸：按住 from 格到长按，拖到 to 格松手
	private static void drag(GridView grid, int from, int to) {
		// The cell positions are read before any touch, so they describe the layout at the start
		// of the drag.
		View a = grid.getChildAt(from), b = grid.getChildAt(to);
		long down = SystemClock.uptimeMillis();
		// Presses 10 px inside the from cell, then runs the looper 200 ms past the long-press
		// timeout so the grid's long press fires. The move and the release then land on the centre
		// of the to cell, with the same down time.
		grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, a.getX() + 10, a.getY() + 10, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
		float x = b.getX() + b.getWidth() / 2f, y = b.getY() + b.getHeight() / 2f;
		grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Sign in with the position (201 first, then again with it), again (102), sign out; 确定 closes. */
	@Test
	public void signInAndOutWithLocation() throws Exception {
		WosFirstActivity home = home("shifan", "wangming", "123456");
		locate(113.264385, 23.129112);
		// The first tap's answer opens dialog_actiov. Its intent is kept and started at the end to
		// read the page it loads.
		click(home, R.id.qiandao);
		Intent result = nextActivity();
		started(dialog_actiov.class, result);
		click(home, R.id.qiandao);
		toast("已经签过");
		click(home, R.id.qiantui);
		started(dialog_actiov.class, nextActivity());
		// The server's result page lists the sign in with its time and position, followed by the
		// sign out.
		assertTrue(resultPage(home).matches(".*签到 [0-9:]+ 113.264385,23.129112.*签退 .*"));
		dialog_actiov dialog = start(result);
		assertTrue(NetworkTool.getOnceContent(loaded(dialog)).contains("王明"));
		click(dialog, R.id.positiveButton);
		assertTrue(dialog.isFinishing());
	}

	/** Far from the unit -> 超出范围！; password changed on the server -> 密码错误！ */
	@Test
	public void signInRefused() throws Exception {
		WosFirstActivity home = home("shifan", "wangming", "123456");
		locate(113.364385, 23.129112); // 约 10 公里外
		click(home, R.id.qiandao);
		toast("超出范围！");
		// Changes this user's password on the server to abc654, so the password the app sends no
		// longer matches.
		assertEquals("ok", NetworkTool.getOnceContent(ATTEND + home.getEncodeUserInfo() + "&type=91&newpwd=abc654"));
		click(home, R.id.qiandao);
		toast("密码错误！");
	}

	/** A photo unit answers 203; the camera's picture goes to photoAttend.aspx -> 100. */
	@Test
	public void photoSignIn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// For this unit the server asks for a photo: the camera intent comes first, then the
		// result dialog once the upload is done.
		WosFirstActivity home = home("paizhao", "sunli", "123456");
		locate(121.473701, 31.230416);
		click(home, R.id.qiandao);
		snap(home, nextActivity());
		started(dialog_actiov.class, nextActivity());
		assertTrue(resultPage(home).matches(".*签到 .*（拍照）.*"));
	}

	/** The position comes only after the photo; the upload waits for it and sends it with the photo. */
	@Test
	public void photoSignInWaitsForThePosition() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WosFirstActivity home = home("paizhao", "sunli", "123456");
		click(home, R.id.qiandao);
		snap(home, nextActivity());
		// The photo is taken with no position. The sleep lets the upload start waiting before the
		// position appears.
		Thread.sleep(1500);
		locate(121.473701, 31.230416);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // 定位客户端下一次取位置
		started(dialog_actiov.class, nextActivity());
		assertTrue(resultPage(home).contains("121.473701,31.230416（拍照）"));
	}

	private long photosSent() {
		// Counts the HTTP requests to photoAttend.aspx so far; photoScreen compares the count
		// before and after to show that no photo was sent.
		return mServer.getHttpRequests().stream().filter(r -> r.contains("/photoAttend.aspx")).count();
	}

	/** Unit name and logo, map position, ranking, help, share, QR dialog, the eight element windows. */
	@Test
	public void homeShortcuts() throws Exception {
		WosFirstActivity home = home("demo", "workerA", DEMO_PWD);
		TextView company = home.findViewById(R.id.company);
		waitFor("the unit's name", () -> "演示单位".equals(company.getText().toString()));
		ImageView logo = home.findViewById(R.id.imageViewLogo);
		waitFor("the unit's logo", () -> logo.getDrawable() instanceof BitmapDrawable);
		// The decoded logo's width is checked, which needs the real bitmaps of native graphics
		// mode.
		assertEquals(120, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
		locate(116.397128, 39.916527);
		click(home, R.id.imageView2);
		Intent map = nextActivity();
		started(mapinfo.class, map);
		// The map intent carries the located position as lng,lat, with xtype 1.
		assertEquals("116.397128,39.916527", map.getStringExtra("xy"));
		assertEquals("1", map.getStringExtra("xtype"));
		click(home, R.id.attendorder);
		startedLogined(15, nextActivity());
		click(home, R.id.help_img);
		startedLogined(10, nextActivity());
		click(home, R.id.share_img);
		Intent share = nextActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		click(home, R.id.weima2_btn);
		AlertDialog qr = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(qr.isShowing());
		qr.findViewById(R.id.btnma2).performClick();
		assertFalse(qr.isShowing());
		// Element i opens yaosuwidow with xy=i, for i from 0 to 7 in this order.
		int[] elements = { R.id.imageViewypq, R.id.yasupic01, R.id.yasupic02, R.id.yasupic03, R.id.yasupic04,
				R.id.yasupic05, R.id.yasupic06, R.id.yasupic07 };
		for (int i = 0; i < elements.length; i++) {
			click(home, elements[i]);
			Intent window = nextActivity();
			started(yaosuwidow.class, window);
			assertEquals(String.valueOf(i), window.getStringExtra("xy"));
		}
	}

	/** The module grid from menujson: open, delete, reorder by drag, 更多. */
	@Test
	public void moduleGrid() throws Exception {
		WosFirstActivity home = home("shifan", "wangming", "123456");
		GridView grid = home.findViewById(R.id.userGridView);
		showing(grid, "[新闻, 公告, 考勤, 邮件, 更多]");
		// Clicking cell 2 with id 108 opens logined with flag 303, and skip_flag2 carries that id.
		grid.performItemClick(grid.getChildAt(2), 2, 108);
		Intent open = nextActivity();
		startedLogined(303, open);
		assertEquals("108", open.getStringExtra("skip_flag2"));
		((ViewGroup) grid.getChildAt(1)).getChildAt(1).performClick(); // 公告的删除角标
		showing(grid, "[新闻, 考勤, 邮件, 更多]");
		// A delete saves the remaining modules to menu.txt in the order shown; 更多 is not saved.
		assertEquals("101∴新闻∴0∷108∴考勤∴0∷136∴邮件∴0∷", file("menu.txt"));
		// Dragging cell 0 onto cell 2 moves 新闻 after 邮件 and saves the new order.
		drag(grid, 0, 2);
		showing(grid, "[考勤, 邮件, 新闻, 更多]");
		assertEquals("108∴考勤∴0∷136∴邮件∴0∷101∴新闻∴0∷", file("menu.txt"));
		// The 更多 cell switches to tab 3, the editor.
		grid.performItemClick(grid.getChildAt(3), 3, 99999);
		waitFor("the editor tab", () -> mMain.getTabHost().getCurrentTab() == 3);
	}

	/** The desktop icon editor moves modules between the desktop and the second grid and saves both files. */
	@Test
	public void desktopEditor() throws Exception {
		WosFirstActivity home = home("demo", "workerA", DEMO_PWD);
		GridView desktop = home.findViewById(R.id.userGridView);
		showing(desktop, "[新闻, 公告, 公文, 考勤, 日程, 日志, 通讯录, 工作流, 更多]");
		mMain.getTabHost().setCurrentTab(3);
		ColumnEditActivity edit = (ColumnEditActivity) mMain.getLocalActivityManager().getActivity("setting");
		// mDragGridView holds the desktop modules and gridView the other ones.
		GridView mine = edit.mDragGridView, more = edit.gridView;
		showing(mine, "[新闻, 公告, 公文, 考勤, 日程, 日志, 通讯录, 工作流]");
		showing(more, "[会议]");
		// Dragging cell 7 onto cell 0 puts 工作流 first and shifts the others right by one.
		drag(mine, 7, 0);
		showing(mine, "[工作流, 新闻, 公告, 公文, 考勤, 日程, 日志, 通讯录]");
		assertTrue(file("menu.txt").startsWith("144∴工作流∴0∷101∴新闻∴0∷100∴公告∴0∷103∴公文∴0∷"));
		// A click moves a module to the other grid and saves both files. For example, moving 公文
		// drops 103 from menu.txt and adds it to the end of menu2.txt.
		mine.performItemClick(mine.getChildAt(3), 3, 3); // 公文 -> 第二个网格
		showing(more, "[会议, 公文]");
		assertEquals("144∴工作流∴0∷101∴新闻∴0∷100∴公告∴0∷108∴考勤∴0∷131∴日程∴0∷129∴日志∴0∷135∴通讯录∴0∷", file("menu.txt"));
		assertEquals("102∴会议∴0∷103∴公文∴0∷", file("menu2.txt"));
		more.performItemClick(more.getChildAt(0), 0, 0); // 会议 -> 桌面
		showing(mine, "[工作流, 新闻, 公告, 考勤, 日程, 日志, 通讯录, 会议]");
		assertEquals("144∴工作流∴0∷101∴新闻∴0∷100∴公告∴0∷108∴考勤∴0∷131∴日程∴0∷129∴日志∴0∷135∴通讯录∴0∷102∴会议∴0∷",
				file("menu.txt"));
		assertEquals("103∴公文∴0∷", file("menu2.txt"));
		mMain.getTabHost().setCurrentTab(2); // 首页的桌面跟着变
		showing(desktop, "[工作流, 新闻, 公告, 考勤, 日程, 日志, 通讯录, 会议, 更多]");
	}

	/** Lihua owes a sign out, so the dialog offers 补签, which makes the home screen open logined 10098. */
	@Test
	public void makeUpCheck() throws Exception {
		WosFirstActivity home = home("shifan", "lihua", "123456");
		dialog_actiov dialog = start(new Intent(home, dialog_actiov.class));
		// The dialog loads the type=6 result page. For this user it shows 补签 and hides the
		// positive button.
		assertTrue(loaded(dialog).contains("type=6"));
		assertTrue(NetworkTool.getOnceContent(loaded(dialog)).contains("李华"));
		waitFor("补签", () -> dialog.findViewById(R.id.buqiantxt).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, dialog.findViewById(R.id.positiveButton).getVisibility());
		// button1 finishes the dialog and opens logined with flag 10098.
		click(dialog, R.id.button1);
		assertTrue(dialog.isFinishing());
		startedLogined(10098, nextActivity());
	}

	/** The map page: xtype 1 loads the test map with xy and userid; xtype 3 the autoLogin change-mob page. */
	@Test
	public void mapPage() throws Exception {
		WosFirstActivity home = home("shifan", "wangming", "123456");
		mapinfo map = start(new Intent(home, mapinfo.class).putExtra("xy", "113.264385,23.129112")
				.putExtra("xtype", "1").putExtra("info", ""));
		// userid=201 is the id of the logged-in user.
		assertTrue(loaded(map).contains("qiandao_test_map.aspx?xy=113.264385,23.129112&userid=201&"));
		click(map, R.id.positiveButton);
		assertTrue(map.isFinishing());
		mapinfo mob = start(new Intent(home, mapinfo.class).putExtra("xy", "13900000001").putExtra("xtype", "3")
				.putExtra("info", ""));
		String url = loaded(mob);
		assertTrue(url, url.contains("/3g/autoLogin.aspx?uinfo=")
				&& url.endsWith("&E4A568F7F6641=/3g/attend/QianDao_changeMob.aspx$^mob=13900000001$$show=1"));
		// 服务器认得 uinfo 里的用户
		String uinfo = url.substring(url.indexOf("uinfo=") + 6, url.indexOf('&'));
		// The uinfo value is cut from uinfo= up to the first &, so uinfo must come before the
		// URL's other parameters. A non-empty answer to another request carrying it shows the
		// server accepts it.
		assertNotEquals("", NetworkTool.getOnceContent("http://m.office.example/3g/menujson.aspx?B1517CB2C=" + uinfo));
	}

	/** The photo screen opens the camera, uploads the picture (type 1), hands the answer home, finishes. */
	@Test
	public void photoScreen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WosFirstActivity home = home("shifan", "wangming", "123456");
		locate(113.264385, 23.129112);
		click(home, R.id.imageView2); // 先看位置：app 取得定位
		started(mapinfo.class, nextActivity());
		// With xy=1, the photo upload needs the app's stored position, mLocationXY, which the map
		// click above obtained.
		PhontoActivity photo = start(new Intent(home, PhontoActivity.class).putExtra("xy", "1"));
		snap(photo, nextActivity());
		started(dialog_actiov.class, nextActivity());
		assertTrue(photo.isFinishing());
		assertTrue(resultPage(home).contains("（拍照）"));

		// no position within the wait: the home screen hears 999 once and the photo is not sent
		mApp.mLocationXY = null;
		long sent = photosSent();
		photo = start(new Intent(home, PhontoActivity.class).putExtra("xy", "1"));
		snap(photo, nextActivity());
		toast("上传超时，请重试！");
		// Extra time so that a late upload would be counted before the comparison.
		Thread.sleep(500);
		assertTrue(photo.isFinishing());
		assertEquals(sent, photosSent());
	}

	/** The photo screen without the position flag (a unit that takes photos without a position) the photo goes at once. */
	@Test
	public void photoScreenWithoutPosition() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WosFirstActivity home = home("waiqin", "qianjin", "123456");
		// With no xy the screen uploads at once, so the timeout toast never shows.
		PhontoActivity photo = start(new Intent(home, PhontoActivity.class));
		snap(photo, nextActivity());
		started(dialog_actiov.class, nextActivity());
		assertFalse(ShadowToast.showedToast("上传超时，请重试！"));
		assertTrue(resultPage(home).contains("（拍照）"));
	}

	/** Each element window shows the text of its number; a tap closes it. */
	@Test
	public void elementWindow() throws Exception {
		// The expected start of each window's text, by number. Number 6 expects only the empty
		// prefix, so any text passes for it.
		String[] heads = { "【全面信息化", "【人】", "【事】", "【财】", "【CPU】", "【时】", "", "【数】" };
		for (int i = 0; i < heads.length; i++) {
			yaosuwidow window = start(new Intent(mApp, yaosuwidow.class).putExtra("xy", String.valueOf(i)));
			TextView text = window.findViewById(R.id.textView1);
			assertTrue(i + ": " + text.getText(), text.getText().toString().startsWith(heads[i]));
			text.performClick();
			assertTrue(window.isFinishing());
		}
	}

	/** Rule: the other sign in/out answers of the home handler, as they arrive from the server threads. */
	@Test
	public void attendAnswers() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WosFirstActivity home = home("shifan", "wangming", "123456");
		int in = WosFirstActivity.ATTEND_RETURN, out = WosFirstActivity.GO_BACK_BUTTON;
		// Each row holds the message what, the ATTEND_BUTTON value, the code sent as arg1 and the
		// expected toast. Some expected texts end in a space and must match exactly.
		Object[][] toasts = { { in, 0, 103, "不在签到时间内!" }, { in, 2, 103, "不在签退时间内!" }, { in, 0, 113, "超时，请重试！" },
				{ in, 0, 108, "手机签到受限！" }, { in, 0, 109, "网络异常，请重新登录！ " }, { in, 0, 110, "与签到wifi不一致！" },
				{ in, 0, 999, "上传超时，请重试！" }, { out, 2, 103, "不在签退时间内!" }, { out, 2, 101, "密码错误！" },
				{ out, 2, 102, "已经签过" }, { out, 2, 105, "超出范围！ " }, { out, 2, 108, "手机签到受限！" },
				{ out, 2, 109, "网络异常，请重新登录！ " }, { out, 2, 110, "与签到wifi不一致！" }, { out, 2, 113, "超时，请重试！" } };
		for (Object[] t : toasts) {
			WosFirstActivity.ATTEND_BUTTON = (Integer) t[1];
			// Reset before each message, so the latest toast is the one this message produced; a
			// message that shows none yields null and fails.
			ShadowToast.reset();
			WosFirstActivity.mWosFirstActivityHandler.sendMessage(Message.obtain(null, (Integer) t[0], (Integer) t[2], 0));
			ShadowLooper.idleMainLooper();
			assertEquals(t[0] + "/" + t[2], t[3], ShadowToast.getTextOfLatestToast());
		}
		for (int what : new int[] { in, out }) {
			// Code 104 opens logined with flag 114 for both whats.
			WosFirstActivity.mWosFirstActivityHandler.sendMessage(Message.obtain(null, what, 104, 0));
			startedLogined(114, nextActivity());
			// 拍照签到：202/204 不带位置，203/205 带位置
			for (int code = 202; code <= 205; code++) {
				WosFirstActivity.mWosFirstActivityHandler.sendMessage(Message.obtain(null, what, code, 0));
				assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextActivity().getAction());
				// home.xy is empty after an even code and "1" after an odd one; for example, 203
				// gives "1".
				assertEquals(code % 2 == 0 ? "" : "1", home.xy);
			}
		}
		// ATTEND_BUTTON is static, so it is put back to 0 for the tests that follow.
		WosFirstActivity.ATTEND_BUTTON = 0;
	}

	/** Rule: with GPS off the 201 answer opens the location settings; the sign in completes once a position comes. */
	@Test
	public void gpsOffOpensSettings() throws Exception {
		WosFirstActivity home = home("shifan", "wangming", "123456");
		LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, the sign-in answer opens the location settings. Turning GPS on
		// with a position then lets the waiting sign-in finish.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		click(home, R.id.qiandao);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextActivity().getAction());
		locate(113.264385, 23.129112);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // 定位客户端下一次取位置
		started(dialog_actiov.class, nextActivity());
	}

	/** Rule: getMenu keeps the old order of allowed modules, appends new ones, drops removed ones; menu2 keeps allowed ones. */
	@Test
	public void menuMerge() throws Exception {
		WosFirstActivity home = home("shifan", "wangming", "123456");
		GridView grid = home.findViewById(R.id.userGridView);
		showing(grid, "[新闻, 公告, 考勤, 邮件, 更多]");
		// Worked example: the server allows 新闻, 公告, 考勤 and 邮件. From the saved 邮件, 公文, 新闻, getMenu
		// drops 公文, keeps 邮件 and 新闻 in order with their third field, and appends 考勤. menu2 keeps
		// 公告 and drops 会议. The grid then shows [新闻, 考勤, 更多]: 邮件, with third field 1, stays saved
		// but is not shown.
		home.writeFileData("menu.txt", "136∴邮件∴1∷103∴公文∴0∷101∴新闻∴0∷");
		home.writeFileData("menu2.txt", "102∴会议∴0∷100∴公告∴0∷");
		home.getMenu();
		showing(grid, "[新闻, 考勤, 更多]");
		assertEquals("136∴邮件∴1∷101∴新闻∴0∷108∴考勤∴0∷", file("menu.txt"));
		assertEquals("100∴公告∴0∷", file("menu2.txt"));
	}
}

/*
 * Background reader for the login socket. A worker thread started in onCreate loops while
 * mIsRunning is set, waits until WosMainActivity allows reading and the application holds a server
 * stream, cuts the stream into frames with readFrame and routes each body through dealFrame by its
 * leading message number. Colleague and department lists go into WosMainActivity's static lists
 * and the database; chats go to the open chat, the main handler or a notification, depending on
 * what is in front; notices and version messages go to the main handler. On a read failure it asks
 * the main screen to reconnect and waits for a different stream object.
 */
package bralavia.wos;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import com.alsalia.common.DeptInfo;
import com.alsalia.common.UserInfo;
import com.alsalia.common.WosConstant;
import com.alsalia.db.DBHelper;
import com.alsalia.db.DbTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 接收服务器消息的后台服务：读取登录连接上的数据帧，把同事列表、聊天消息、通知、单位名称和
 * 新版本通知交给相应的界面。连接断开时通知 WosMainActivity 重连，重连成功后继续读。
 */
public class GetMsgService extends Service implements Runnable {

	private WosApplication mApplication;
	private NotificationManager mNotificationManager;
	/**
	 * volatile because onDestroy clears it on the main thread while the worker thread polls it in
	 * run.
	 */
	private volatile boolean mIsRunning;
	// 程序不在前台时收到的聊天消息
	private ArrayList<ChatMsgEntity> mBgMsgList = new ArrayList<ChatMsgEntity>();
	// 同事列表到来之前收到的聊天帧（如离线时留下的），有了列表才取得到发送人的姓名
	private ArrayList<String> mEarlyChats = new ArrayList<String>();

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service: binding yields no binder.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = (WosApplication) getApplication();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mApplication.setmNotificationManager(mNotificationManager);
		// One database helper per application; a helper that is already set is reused.
		if (mApplication.getmDBHelper() == null) {
			mApplication.setmDBHelper(new DBHelper(mApplication));
		}
		mIsRunning = true;
		new Thread(this).start();
	}

	@Override
	public void onDestroy() {
		mIsRunning = false;
		super.onDestroy();
	}

	@Override
	public void run() {
		DataInputStream serverIn = null;
		InputStream in = null;
		// Polls every 100 ms, without blocking, until both the read flag and a stream are present.
		while (mIsRunning) {
			try {
				if (!WosMainActivity.mIsOtherCanRead || mApplication.getmServerIn() == null) {
					pause(100);
					continue;
				}
				// Streams are compared by identity: a reconnect installs a new stream object, and
				// wrapping it in a fresh BufferedInputStream drops any bytes still buffered from
				// the dead connection.
				if (serverIn != mApplication.getmServerIn()) {
					serverIn = mApplication.getmServerIn();
					in = new BufferedInputStream(serverIn);
				}
				String body = readFrame(in);
				// End of stream is treated like a broken connection, so the same reconnect path
				// below is taken.
				if (body == null) {
					throw new IOException("连接已关闭");
				}
				// A bad frame (non-numeric field, too few fields) is logged and skipped while the
				// connection is kept.
				try {
					dealFrame(body);
				} catch (RuntimeException e) {
					e.printStackTrace(); // 读不懂的帧跳过
				}
			} catch (IOException e) {
				// Once the service is stopping, an I/O error ends the thread instead of asking for
				// a reconnect.
				if (!mIsRunning) {
					break;
				}
				// 连接断了：通知主界面重连一次，等重连登录成功换上新的输入流后再读
				WosMainActivity.mHandler.sendEmptyMessage(WosConstant.SOCKET_EXCEPTION);
				// Waits until the application's stream is a different object from the one that
				// failed and reading is allowed again, so the dead stream is never read twice; it
				// stops early if the service is destroyed.
				while (mIsRunning && (mApplication.getmServerIn() == serverIn || !WosMainActivity.mIsOtherCanRead)) {
					pause(200);
				}
			}
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * 读一帧："LZ" + 至少四位的包体 gbk 字节长度 + 包体，"LZ" 之前的内容跳过。长度后面紧接着
	 * 包体开头的消息号（如 "0034100|..."）：消息号 91 为两位，其余为三位。连接结束时返回 null。
	 */
	static String readFrame(InputStream in) throws IOException {
		int prev = 0;
		int c;
		// Scans single bytes, with prev holding the byte before, until an L is directly followed
		// by a Z.
		while ((c = in.read()) != -1 && !(prev == 'L' && c == 'Z')) {
			prev = c;
		}
		StringBuilder digits = new StringBuilder();
		// Length and message number arrive as one run of digits closed by '|', e.g. "LZ0034100|"
		// gives the digits "0034100".
		while ((c = in.read()) >= '0' && c <= '9') {
			digits.append((char) c);
		}
		if (c == -1) {
			return null;
		}
		// Splits the run: an ending of 91 leaves two digits for the number, otherwise three. For
		// "0034100", headLen is 7 - 3 = 4, so the length is 34 and the number is 100.
		int headLen = digits.length() - (digits.toString().endsWith("91") ? 2 : 3);
		// Fewer than four length digits, or a digit run not closed by '|', means the reader is out
		// of step; it is reported as an I/O error so run reconnects.
		if (c != '|' || headLen < 4) {
			throw new IOException("数据帧格式错误");
		}
		int len = Integer.parseInt(digits.substring(0, headLen));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The message number and the '|' already consumed count toward len, so they are put back
		// at the start of the body: with len 34, "100|" is 4 bytes and 30 more are read.
		body.write((digits.substring(headLen) + "|").getBytes("GBK"));
		// A stream that ends part way through the body returns null, just like a closed
		// connection.
		while (body.size() < len) {
			if ((c = in.read()) == -1) {
				return null;
			}
			body.write(c);
		}
		// Decoding waits until every byte is in, so multibyte GBK characters are never split.
		return body.toString("GBK");
	}

	void dealFrame(String body) {
		// items splits on every '|'; it picks the handler and serves frames whose text fields
		// contain no '|'.
		String[] items = body.split("\\|");
		// A 100 frame counts as the colleague list only when its second item is 0; other 100
		// frames fall through and are ignored.
		if (items[0].equals("101") || (items[0].equals("100") && items.length > 1 && items[1].equals("0"))) {
			dealFriendList(items);
		} else if (items[0].equals("104") && WosMainActivity.mUserInfoList.isEmpty()) {
			// Without the colleague list the sender cannot be resolved, so the raw body is queued
			// and parsed again later by dealFriendList.
			mEarlyChats.add(body);
		} else if (items[0].equals("104")) {
			// A limit of 8 keeps any '|' inside the chat text together in fields[7]. The last
			// argument is true when the sender is not the logged-in user, which ChatMsgViewAdapter
			// shows on the left.
			String[] fields = body.split("\\|", 8);
			int from = Integer.parseInt(fields[2]);
			dealChatMsg(new ChatMsgEntity(Integer.parseInt(fields[1]), from, Integer.parseInt(fields[3]),
					Integer.parseInt(fields[4]), Integer.parseInt(fields[6]), "", fields[5], fields[7],
					from != WosMainActivity.mUserSelf.getmUserId()));
		} else if (items[0].equals("105") && items.length > 4) {
			// Item 4 becomes the entry's date; notice frames with fewer than five items are
			// dropped without a word.
			NotifyMsgEntity notify = new NotifyMsgEntity();
			notify.setmMsgId(items[1]);
			notify.setmMsgTitle(items[2]);
			notify.setmWriterName(items[3]);
			dealNotifyMsg(notify, items[4]);
		} else if (items[0].equals("102") && items.length > 1) {
			// The name is stored on the application first, then forwarded to WosFirstActivity only
			// if that screen has set its handler.
			mApplication.setmComPany(items[1]);
			if (WosFirstActivity.mWosFirstActivityHandler != null) {
				WosFirstActivity.mWosFirstActivityHandler.sendMessage(Message.obtain(
						WosFirstActivity.mWosFirstActivityHandler, WosFirstActivity.GetCompanySuccess, items[1]));
			}
		} else if (items[0].equals("91")) {
			WosMainActivity.mHandler.sendMessage(Message.obtain(WosMainActivity.mHandler, 91, body));
		}
	}

	// 部门 "101|id^父id^名称|..."，同事 "100|0|id^单位^部门^性别^姓名^web^cmp^手机|..."
	private void dealFriendList(String[] items) {
		DbTask dbTask = new DbTask(this, mApplication.getmDBHelper());
		try {
			if (items[0].equals("101")) {
				List<DeptInfo> depts = new ArrayList<DeptInfo>();
				for (int i = 1; i < items.length; i++) {
					String[] deptFields = items[i].split("\\^");
					DeptInfo dept = new DeptInfo();
					dept.setmId(Integer.parseInt(deptFields[0]));
					dept.setmPid(Integer.parseInt(deptFields[1]));
					dept.setmDeptName(deptFields[2]);
					depts.add(dept);
				}
				// The lists are replaced only after every item has parsed, so a malformed frame
				// throws into the catch below with the old in-memory data and tables untouched.
				WosMainActivity.mDeptInfoList.clear();
				WosMainActivity.mDeptInfoList.addAll(depts);
				// The stored table is dropped before the new department set is written; flag 0 is
				// used here and flag 1 for colleagues.
				dbTask.dropTableByFlag(0);
				for (DeptInfo dept : depts) {
					dbTask.saveDeptInfo(dept);
				}
				return;
			}
			List<UserInfo> users = new ArrayList<UserInfo>();
			// Colleague items start at index 2, after the message number and the 0 flag.
			for (int i = 2; i < items.length; i++) {
				String[] userFields = items[i].split("\\^");
				UserInfo user = new UserInfo();
				user.setmUserId(Integer.parseInt(userFields[0]));
				user.setmUnitId(Integer.parseInt(userFields[1]));
				user.setmDeptId(Integer.parseInt(userFields[2]));
				user.setmSex(Integer.parseInt(userFields[3]));
				user.setmName(userFields[4]);
				user.setmUstateWeb(Integer.parseInt(userFields[5]));
				user.setmUstateCmp(Integer.parseInt(userFields[6]));
				user.setmUstatePhone(Integer.parseInt(userFields[7]));
				users.add(user);
			}
			WosMainActivity.mUserInfoList.clear();
			WosMainActivity.mUserInfoList.addAll(users);
			// Every department's member list is emptied so none keeps entries from the previous
			// colleague set.
			for (DeptInfo dept : WosMainActivity.mDeptInfoList) {
				dept.getDeptMemb().clear();
			}
			dbTask.dropTableByFlag(1);
			for (UserInfo user : users) {
				dbTask.saveUserInfo(user);
			}
			// Success is sent before the queued chats are replayed, so the main handler hears of
			// the list before the chats that depend on it.
			WosMainActivity.mHandler.sendEmptyMessage(WosConstant.GOT_FRIENDLIST_SUCCESS);
			// The queue is copied and cleared before the replay: if the new list is empty, each
			// replayed chat is queued again into the cleared list rather than the one being
			// iterated.
			List<String> early = new ArrayList<String>(mEarlyChats);
			mEarlyChats.clear();
			for (String chat : early) {
				dealFrame(chat);
			}
		} catch (RuntimeException e) {
			WosMainActivity.mHandler.sendEmptyMessage(WosConstant.GOT_FRIENDLIST_FAIL);
		}
	}

	/**
	 * Picks one destination per message: a broadcast when the front screen is the chat with this
	 * partner or group, otherwise the main handler when the app is in the foreground, otherwise a
	 * notification.
	 */
	private void dealChatMsg(ChatMsgEntity msg) {
		MyActivity front = MyActivity.mFront;
		if (front instanceof WosChatActivity && ((WosChatActivity) front).isChatOf(msg)) {
			// 正在和对方（或群）聊天：直接交给聊天界面
			Intent intent = new Intent(WosConstant.ACTION);
			intent.setPackage(getPackageName());
			intent.putExtra(WosConstant.MSGKEY, msg);
			sendBroadcast(intent);
		} else if (isAppInFront()) {
			WosMainActivity.mHandler.sendMessage(Message.obtain(WosMainActivity.mHandler,
					WosConstant.GOT_MESSAGE_SUCCESS, msg));
		} else {
			// 程序在后台：攒起来，用一条通知打开主界面，由它的 onNewIntent 归档
			if (mApplication.getNewMsgNum() == 0) {
				mBgMsgList.clear();
			}
			mBgMsgList.add(msg);
			mApplication.setNewMsgNum(mBgMsgList.size());
			Intent intent = new Intent(this, WosMainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The extra is a copy of the whole batch. The fixed NOTIFY_ID together with
			// FLAG_UPDATE_CURRENT in notify replaces the earlier notification and its extras, so a
			// tap delivers every waiting message.
			intent.putExtra("msg_list", new ArrayList<ChatMsgEntity>(mBgMsgList));
			notify(WosConstant.NOTIFY_ID, "新消息", "您有" + mBgMsgList.size() + "条新消息", intent);
		}
	}

	private void dealNotifyMsg(NotifyMsgEntity notify, String date) {
		RecentMsgEntity entity = new RecentMsgEntity();
		entity.setmIsNotifyMsg(true);
		entity.setmNotifyMsgId(notify.getmMsgId());
		entity.setmRecentMsg(notify.getmMsgTitle());
		entity.setmUserName(notify.getmWriterName());
		entity.setmDate(date);
		// arg1 NOTIFY_MSG marks this GOT_MESSAGE_SUCCESS as a notice whose object is a
		// RecentMsgEntity, unlike chats, which carry a ChatMsgEntity.
		WosMainActivity.mHandler.sendMessage(Message.obtain(WosMainActivity.mHandler,
				WosConstant.GOT_MESSAGE_SUCCESS, WosConstant.NOTIFY_MSG, 0, entity));

		// Each notice takes the next number from the application's counter as its notification id
		// and request code, so notices never replace one another; the number also travels as
		// notify_num.
		int num = mApplication.getStartNofityNum();
		mApplication.setStartNofityNum(num + 1);
		Intent intent = new Intent(this, MsgNotifyActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("notify_num", num);
		intent.putExtra("msg_id", notify.getmMsgId());
		notify(num, notify.getmMsgTitle(), notify.getmWriterName(), intent);
	}

	@SuppressWarnings("deprecation")
	private void notify(int id, String title, String text, Intent intent) {
		// The request code equals the notification id, so PendingIntents for different ids stay
		// separate, while one id reuses its own and has its extras updated.
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.icon)
				.setTicker(title).setContentTitle(title).setContentText(text).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
		mNotificationManager.notify(id, notification);
	}

	/**
	 * True only when this package's process entry reports foreground importance; a null process
	 * list or no matching entry counts as background.
	 */
	private boolean isAppInFront() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.processName.equals(getPackageName())) {
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}
}

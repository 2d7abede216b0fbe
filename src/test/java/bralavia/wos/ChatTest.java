/*
 * Tests chat and the recent-message list end to end. A Peer opens its own frame connection to the
 * test server as a second user, sends chats that the server relays to the app, and reads the
 * frames the server relays from the app. Tests log in as user 201 and check the chat rows, the
 * recent list's counts, the main screen's badge, the notification and the frames the server
 * received. One test feeds messages straight into the main screen to check how the app's recent
 * list files them.
 */
package bralavia.wos;

import static bralavia.wos.MainTest.badge;
import static bralavia.wos.MainTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alsalia.common.UserInfo;
import com.alsalia.common.WosConstant;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Chat and the recent messages, with a colleague logged in over a raw socket, and the recent-list rule. */
public class ChatTest extends AppRun {

	/** A colleague logged in on the frame socket: "LZ" + four-digit GBK length + body. */
	static class Peer {
		private final Socket mSocket;

		/**
		 * Logs in with a 100 frame and requires a reply starting 100|1|1|. The 15 s read timeout
		 * makes a silent server fail the test instead of hanging it.
		 */
		Peer(String user) throws IOException {
			mSocket = new Socket("127.0.0.1", 8169);
			mSocket.setSoTimeout(15000);
			send("100|1|shifan|" + user + "|MTIzNDU2|1|2|");
			assertTrue(read().startsWith("100|1|1|"));
		}

		void send(String body) throws IOException {
			// The header counts the GBK bytes of the body, not its characters. For example, 收到 is
			// 2 characters but 4 bytes, so its frame starts LZ0004. The trailing CR LF is not
			// counted.
			byte[] gbk = body.getBytes("GBK");
			mSocket.getOutputStream().write((String.format("LZ%04d", gbk.length) + body + "\r\n").getBytes("GBK"));
		}

		String read() throws IOException {
			DataInputStream in = new DataInputStream(mSocket.getInputStream());
			// Reads the six header bytes, LZ and four ASCII digits, and then exactly that many
			// body bytes. readFully blocks until they have all arrived, throws EOFException if the
			// stream ends first, and is bounded by the socket timeout.
			byte[] head = new byte[6];
			in.readFully(head);
			byte[] body = new byte[Integer.parseInt(new String(head, 2, 4, "US-ASCII"))];
			in.readFully(body);
			return new String(body, "GBK");
		}

		void chat(int type, int to, String text) throws IOException {
			// A chat frame: type 0 for one user or 1 for the group with receiver 0, then sender
			// 202, the text's GBK byte length, a fixed timestamp, a 0 and the text. The sender is
			// always 202, so this is right only for a Peer that logged in as that user.
			send("104|" + type + "|202|" + to + "|" + text.getBytes("GBK").length + "|2024-05-10 10:00:00|0|" + text);
		}
	}

	private static UserInfo colleague(int id) {
		// Searches the static list the app filled at login, and throws AssertionError when the id
		// is absent, for example before the list has arrived.
		for (UserInfo user : WosMainActivity.mUserInfoList) {
			if (user.getmUserId() == id) {
				return user;
			}
		}
		throw new AssertionError("no colleague " + id);
	}

	private static List<String> rows(MyActivity chat) {
		return texts(chat.findViewById(R.id.listview));
	}

	/** The recent-list row whose name reads title. */
	private static View row(ListView list, String title) {
		// Only the list's current children are searched, so a row that is not laid out counts as
		// missing.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.recent_name)).getText().toString().equals(title)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title + " in " + texts(list));
	}

	private static String count(View row) {
		// An empty result means the row shows no count.
		return String.join("", texts(row.findViewById(R.id.recent_new_num)));
	}

	private WosMainActivity loginWangming() throws Exception {
		final WosMainActivity main = login("shifan", "wangming", "123456");
		// At login this user gets five colleagues and a badge of 2; the tests below count on from
		// that badge.
		waitFor("colleagues and notices", () -> WosMainActivity.mUserInfoList.size() == 5 && badge(main).equals("2"));
		return main;
	}

	// 12, 13: send to 李华 (the server relays it), his answer shows once, a group message shows in the
	// group chat; both conversations are then listed under the peer (or 群聊) with their latest message
	@Test
	public void chatsWithAColleagueAndInTheGroup() throws Exception {
		WosMainActivity main = loginWangming();
		Peer lihua = new Peer("lihua");
		// Built through a controller rather than start(), so the test can later pause and stop
		// this screen and still read its rows.
		ActivityController<WosChatActivity> controller = Robolectric.buildActivity(WosChatActivity.class,
				new Intent(mApp, WosChatActivity.class).putExtra("from", "friend_list").putExtra("chatUser", colleague(202)))
				.setup();
		final WosChatActivity chat = controller.get();
		assertEquals("李华", ((TextView) chat.findViewById(R.id.chatName)).getText().toString());
		type(chat, R.id.et_sendmessage, "你好，李华");
		click(chat, R.id.btn_send);
		String relayed = lihua.read();
		// The relayed frame must carry type 0, sender 201, receiver 202, any length, any time, a
		// number and then the typed text.
		assertTrue(relayed, relayed.matches("104\\|0\\|201\\|202\\|\\d+\\|[^|]+\\|\\d+\\|你好，李华"));
		waitFor("my message shown", () -> rows(chat).contains("你好，李华"));

		lihua.chat(0, 201, "收到");
		waitFor("his answer shown", () -> rows(chat).contains("收到"));
		// Running the looper once more lets any queued second delivery show before the copies of
		// the answer are counted.
		ShadowLooper.idleMainLooper();
		assertEquals(1, Collections.frequency(rows(chat), "收到"));
		assertTrue(rows(chat).contains("李华"));

		// Once the first chat is paused and stopped, the group screen is the one in front, and the
		// first chat must not show the group message.
		controller.pause().stop();
		final WosChatActivity group = start(new Intent(mApp, WosChatActivity.class).putExtra("from", "all_chat"));
		assertEquals("群聊", ((TextView) group.findViewById(R.id.chatName)).getText().toString());
		lihua.chat(1, 0, "大家好");
		waitFor("the group message", () -> rows(group).contains("大家好") && rows(group).contains("李华"));
		assertFalse(rows(chat).contains("大家好"));

		group.finish();
		// Tab 1 hosts the recent list, reached through the main screen's LocalActivityManager
		// under the id RecentChat.
		main.getTabHost().setCurrentTab(1);
		final ListView list = main.getLocalActivityManager().getActivity("RecentChat").findViewById(R.id.recent_listView);
		waitFor("both listed", () -> texts(list).contains("群聊"));
		assertTrue(texts(row(list, "李华")).contains("收到"));
		assertTrue(texts(row(list, "群聊")).contains("大家好"));
	}

	// 12: chats kept while the user was offline come at the login before the colleague list (held back
	// here by holding the stand-in's data while they are read) and are named after their sender
	@Test
	public void offlineChatsArriveNamed() throws Exception {
		// The chat is sent before the app logs in, so the server has to keep it. Waiting for the
		// frame makes sure it arrived before the login starts.
		new Peer("lihua").chat(0, 201, "明天出差");
		waitFor("the chat kept", () -> mServer.getReceivedFrames().stream().anyMatch(f -> f.endsWith("明天出差")));
		Intent open = submitLogin("shifan", "wangming", "123456");
		// Once the server has seen 101|0|, the login has reached the department fetch. Holding the
		// lock on the server's data from there holds back its next answers while the main screen
		// and the service start.
		waitFor("the departments asked for", () -> mServer.getReceivedFrames().contains("101|0|"));
		WosMainActivity main;
		synchronized (serverData()) {
			main = start(open);
			startService();
			// About half a second of looper turns with the lock held: 25 turns of 20 ms.
			for (int i = 0; i < 25; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
		}
		main.getTabHost().setCurrentTab(1);
		final ListView list = main.getLocalActivityManager().getActivity("RecentChat").findViewById(R.id.recent_listView);
		waitFor("the chat listed", () -> texts(list).contains("明天出差"));
		row(list, "李华").performClick();
		// The row's click queued the chat intent, which is started here as the system would.
		WosChatActivity chat = start(nextActivity());
		assertEquals("李华", ((TextView) chat.findViewById(R.id.chatName)).getText().toString());
		assertTrue(rows(chat).containsAll(Arrays.asList("李华", "明天出差")));
	}

	// 13: notices and a colleague's messages with their counts and the badge, open a row, mark all read
	@Test
	public void recentMessagesCountOpenAndMarkAllRead() throws Exception {
		final WosMainActivity main = loginWangming();
		main.getTabHost().setCurrentTab(1);
		RecentChatActivity recent = (RecentChatActivity) main.getLocalActivityManager().getActivity("RecentChat");
		final ListView list = (ListView) recent.findViewById(R.id.recent_listView);
		waitFor("the notices listed", () -> texts(list).contains("通知：本周五召开全体会议"));
		// Each notice row starts with a count of 1, which matches the badge of 2 seen at login.
		assertEquals("1", count(row(list, "通知：关于五一放假的通知")));
		assertEquals("1", count(row(list, "通知：本周五召开全体会议")));

		Peer lihua = new Peer("lihua");
		lihua.chat(0, 201, "下午开会");
		lihua.chat(0, 201, "三点");
		// The peer's two chats raise the badge from 2 to 4 and give its row a count of 2.
		waitFor("his two messages", () -> badge(main).equals("4") && texts(list).contains("三点"));
		assertEquals("2", count(row(list, "李华")));

		row(list, "李华").performClick();
		Intent open = nextActivity();
		// Chats opened from this list carry from=recent_chat.
		assertEquals("recent_chat", open.getStringExtra("from"));
		WosChatActivity chat = start(open);
		assertEquals("李华", ((TextView) chat.findViewById(R.id.chatName)).getText().toString());
		assertTrue(rows(chat).containsAll(Arrays.asList("下午开会", "三点")));
		row(list, "通知：关于五一放假的通知").performClick();
		Intent notice = nextActivity();
		assertEquals(MsgNotifyActivity.class.getName(), notice.getComponent().getClassName());
		assertEquals("1", notice.getStringExtra("msg_id"));

		// button1 marks everything read: it clears the badge and every row's count, and sends the
		// server one 105|5| frame and a 105|6| frame for each notice id, 1 and 2.
		click(recent, R.id.button1);
		waitFor("all read", () -> badge(main).isEmpty() && count(row(list, "李华")).isEmpty());
		assertEquals("", count(row(list, "通知：本周五召开全体会议")));
		waitFor("the notices marked read on the server",
				() -> mServer.getReceivedFrames().containsAll(Arrays.asList("105|5|", "105|6|1|", "105|6|2|")));
	}

	private static ChatMsgEntity message(int type, int from, int to, String text) {
		// The length is the text's character count. The last argument is true for every sender but
		// 201, so messages sent by the logged-in user are filed as sent rather than received.
		return new ChatMsgEntity(type, from, to, text.length(), 1, "", "2024-05-10 10:00:00", text, from != 201);
	}

	// Recent-list rule: my message is filed under the peer, his answer joins it, group messages share one entry
	@Test
	public void recentListFilesByPeerAndGroup() throws Exception {
		final WosMainActivity main = loginWangming();
		main.getTabHost().setCurrentTab(1);
		RecentChatActivity recent = (RecentChatActivity) main.getLocalActivityManager().getActivity("RecentChat");
		// Traced: 201 to 205 makes a new entry for 205; 201 to 202 makes one for 202, which 202's
		// reply then joins with 2 messages; both group messages share one entry with a count of 2.
		// The two entries present after login come first, so these land at indexes 2, 3 and 4.
		main.getMessage(message(0, 201, 205, "文件呢"));
		main.getMessage(message(0, 201, 202, "去开会"));
		main.getMessage(message(0, 202, 201, "好的"));
		main.getMessage(message(1, 202, 0, "大家好"));
		main.getMessage(message(1, 205, 0, "收到"));
		List<RecentMsgEntity> entries = mApp.getmList();
		assertEquals(5, entries.size());
		assertEquals(205, entries.get(2).getmMsgFromId());
		assertEquals(1, entries.get(2).getmMsgList().size());
		assertEquals(202, entries.get(3).getmMsgFromId());
		assertEquals(2, entries.get(3).getmMsgList().size());
		assertFalse(entries.get(3).getmMsgList().get(0).ismIsComMeg());
		RecentMsgEntity group = entries.get(4);
		assertSame(mApp.getmGroupRecentMsg(), group);
		assertEquals(1, group.getmChatType());
		assertEquals(2, group.getmMsgCount());
		click(recent, R.id.button1);
		waitFor("all read", () -> badge(main).isEmpty());
		for (RecentMsgEntity entry : entries) {
			assertEquals(0, entry.getmMsgCount());
		}
	}

	// 12: messages received while no screen of the app is in front come back through one notification
	@Test
	public void backgroundMessagesOpenFromOneNotification() throws Exception {
		final WosMainActivity main = loginWangming();
		ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
		// Marking the app's process as background importance makes incoming chats go to a
		// notification instead of a screen.
		ActivityManager.RunningAppProcessInfo process = am.getRunningAppProcesses().get(0);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		Peer lihua = new Peer("lihua");
		lihua.chat(0, 201, "在吗");
		lihua.chat(0, 201, "开会了");
		final NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		final Intent[] open = new Intent[1];
		// Polls the NOTIFY_ID notification until its content intent carries both messages in
		// msg_list, which shows that they share one notification.
		waitFor("one notification for both", () -> {
			Notification n = shadowOf(manager).getNotification(WosConstant.NOTIFY_ID);
			open[0] = n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
			return open[0] != null && ((List<?>) open[0].getSerializableExtra("msg_list")).size() == 2;
		});
		assertEquals(2, mApp.getNewMsgNum());
		assertEquals("2", badge(main));
		assertEquals(WosMainActivity.class.getName(), open[0].getComponent().getClassName());
		// Back in the foreground, the notification's intent is delivered to the running main
		// screen as the system would. Its two messages are filed under one entry, the badge goes
		// to 4 and the notification is cleared.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		main.onNewIntent(open[0]);
		waitFor("both filed", () -> badge(main).equals("4"));
		assertEquals(2, mApp.getmList().get(2).getmMsgCount());
		assertNull(shadowOf(manager).getNotification(WosConstant.NOTIFY_ID));
	}
}

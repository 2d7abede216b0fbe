package wosserver;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the unit's backend server: the frame socket (8169; a frame is "LZ", the body's gbk
 * byte count in at least four digits, then the body, its fields split by "|"), the office-message
 * reminder (8168) and the HTTP pages (WosHttp), all on 127.0.0.1, answering from the data file and
 * the state kept in memory.
 */
public class WosServer {

	static final Charset GBK = Charset.forName("GBK");
	private static final Pattern FRAME_HEAD = Pattern.compile("LZ\\d{4}\\d+\\|");

	final WosData mData;
	private final int mSocketPort, mRemindPort, mHttpPort;
	private ServerSocket mFrameServer, mRemindServer;
	private HttpServer mHttp;
	private final List<Session> mSessions = new CopyOnWriteArrayList<>();
	private final Map<Integer, List<String>> mOffline = new HashMap<>(); // 离线时留下的聊天帧
	private final List<String> mFrames = new CopyOnWriteArrayList<>();
	private final List<String> mSmsLog = new CopyOnWriteArrayList<>();
	final List<String> mHttpRequests = new CopyOnWriteArrayList<>(); // 路径和查询串
	private final List<String> mReminds = new CopyOnWriteArrayList<>();
	volatile long mSmsCodeLifetime = 5 * 60 * 1000L;
	private int mNextMsgId = 1;
	private final CountDownLatch mStopped = new CountDownLatch(1);
	private final List<Thread> mAcceptors = new CopyOnWriteArrayList<>();

	public WosServer(File dataFile, int socketPort, int remindPort, int httpPort) throws IOException {
		mData = new WosData(dataFile);
		mSocketPort = socketPort;
		mRemindPort = remindPort;
		mHttpPort = httpPort;
	}

	public void start() throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		mFrameServer = new ServerSocket(mSocketPort, 50, lo);
		mRemindServer = new ServerSocket(mRemindPort, 50, lo);
		mHttp = HttpServer.create(new InetSocketAddress(lo, mHttpPort), 0);
		mHttp.createContext("/", new WosHttp(this));
		mHttp.start();
		mAcceptors.add(accept(mFrameServer, "wos-frames", socket -> {
			Session s = new Session(socket);
			mSessions.add(s);
			daemon(s, "wos-session");
		}));
		mAcceptors.add(accept(mRemindServer, "wos-remind", this::remind));
	}

	public void stop() {
		if (mStopped.getCount() == 0)
			return;
		close(mFrameServer);
		close(mRemindServer);
		if (mHttp != null)
			mHttp.stop(0);
		dropSessions();
		// 等接收线程退出：它还阻塞在 accept 时，端口要到它醒来才真正释放
		for (Thread t : mAcceptors)
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		mStopped.countDown();
	}

	public int getHttpPort() {
		return mHttp.getAddress().getPort();
	}

	public List<String> getReceivedFrames() {
		return new ArrayList<>(mFrames);
	}

	public List<String> getSmsLog() {
		return new ArrayList<>(mSmsLog);
	}

	public List<String> getHttpRequests() {
		return new ArrayList<>(mHttpRequests);
	}

	/** 8168 上收到的询问行 */
	public List<String> getReminds() {
		return new ArrayList<>(mReminds);
	}

	/** 帧端口上还开着的连接数 */
	public int getSessionCount() {
		return mSessions.size();
	}

	public void dropSessions() {
		for (Session s : mSessions)
			close(s.mSocket);
	}

	public void setSmsCodeLifetimeMillis(long millis) {
		mSmsCodeLifetime = millis;
	}

	/** 短信不真的发出，只记下来 */
	void sms(String phone, String text) {
		mSmsLog.add(phone + ":" + text);
		log("sms " + phone + ": " + text);
	}

	static void log(String line) {
		line = line.replace("\r", "\\r").replace("\n", "\\n");
		System.out.println(line.length() > 300 ? line.substring(0, 300) + "…" : line);
	}

	private static void close(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static Thread accept(ServerSocket server, String name, Consumer<Socket> handler) {
		return daemon(() -> {
			try {
				while (true)
					handler.accept(server.accept());
			} catch (IOException e) {
				// 关闭了
			}
		}, name);
	}

	/** 8168：读一行 "6;<userId>"，有未读通知答 1，否则 0，然后关闭 */
	private void remind(Socket socket) {
		try (socket) {
			socket.setSoTimeout(5000);
			String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
			mReminds.add(String.valueOf(line));
			String answer = "0";
			if (line != null && line.trim().matches("6;\\d{1,9}"))
				synchronized (mData) {
					answer = mData.hasUnread(Integer.parseInt(line.trim().substring(2))) ? "1" : "0";
				}
			OutputStream out = socket.getOutputStream();
			out.write((answer + "\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			log("remind <- " + line + " -> " + answer);
		} catch (IOException e) {
			log("remind: " + e);
		}
	}

	/** 帧端口上的一个连接 */
	private class Session implements Runnable {
		final Socket mSocket;
		WosData.User mUser;
		private BufferedReader mIn;
		private String mPushedBack;

		Session(Socket socket) {
			mSocket = socket;
		}

		String who() {
			return mUser == null ? "#" + mSocket.getPort() : mUser.mLogin;
		}

		/** 一帧一次写出：LZ + 至少四位 gbk 字节长度 + 包体，无换行 */
		synchronized void send(String body) {
			try {
				String frame = String.format("LZ%04d", body.getBytes(GBK).length) + body;
				mSocket.getOutputStream().write(frame.getBytes(GBK));
				mSocket.getOutputStream().flush();
				log("socket -> " + who() + ": " + body);
			} catch (IOException e) {
				close(mSocket);
			}
		}

		public void run() {
			try {
				mIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), GBK));
				for (String body; (body = readFrame()) != null;) {
					mFrames.add(body);
					log("socket <- " + who() + ": " + body);
					synchronized (mData) {
						handle(this, body);
					}
				}
			} catch (IOException e) {
				// 连接断了
			} finally {
				mSessions.remove(this);
				close(mSocket);
				log("socket closed: " + who());
			}
		}

		private String line() throws IOException {
			String s = mPushedBack != null ? mPushedBack : mIn.readLine();
			mPushedBack = null;
			return s;
		}

		/** 一行一帧，"LZ" 之前的都跳过；104 聊天正文多行时接上后面的行，直到够包头的 gbk 长度 */
		String readFrame() throws IOException {
			for (String line; (line = line()) != null;) {
				int i = line.indexOf("LZ");
				if (i < 0 || line.length() < i + 6 || !line.substring(i + 2, i + 6).matches("\\d{4}"))
					continue;
				int len = Integer.parseInt(line.substring(i + 2, i + 6));
				String body = line.substring(i + 6);
				while (body.startsWith("104|") && body.getBytes(GBK).length < len) {
					String more = line();
					if (more == null || FRAME_HEAD.matcher(more).find()) {
						mPushedBack = more; // 下一帧已经开始
						break;
					}
					body += "\n" + more;
				}
				return body;
			}
			return null;
		}
	}

	private boolean online(int userId) {
		return mSessions.stream().anyMatch(s -> s.mUser != null && s.mUser.mId == userId);
	}

	/** 处理一帧（持有 mData 的锁） */
	private void handle(Session s, String body) {
		String[] f = body.split("\\|", -1);
		String kind = f[0] + "|" + (f.length > 1 ? f[1] : "");
		if (kind.equals("100|1")) {
			login(s, f);
			return;
		}
		WosData.User me = s.mUser;
		if (me == null)
			return; // 未登录
		WosData.Unit unit = mData.unit(me.mUnitId);
		StringBuilder b = new StringBuilder();
		switch (kind) {
		case "100|9":
			List<String> kept = mOffline.remove(me.mId);
			if (kept != null)
				kept.forEach(s::send);
			s.send("91|" + unit.mVerName + "|" + unit.mVerCode + "|http://update.example/appupdate/" + unit.mApk + "|");
			break;
		case "102|/0":
			s.send("102|" + unit.mName + "|");
			break;
		case "101|0":
			b.append("101|");
			for (WosData.Dept d : mData.mDepts)
				if (d.mUnitId == unit.mId)
					b.append(d.mId).append('^').append(d.mParentId).append('^').append(d.mName).append('|');
			s.send(b.toString());
			break;
		case "100|0":
			b.append("100|0|");
			for (WosData.User u : mData.mUsers)
				if (u.mUnitId == unit.mId)
					b.append(u.mId).append('^').append(u.mUnitId).append('^').append(u.mDeptId).append('^')
							.append(u.mSex).append('^').append(u.mName).append("^0^0^")
							.append(online(u.mId) ? 1 : 0).append('|');
			s.send(b.toString());
			break;
		case "104|0":
		case "104|1":
			chat(s, body);
			break;
		case "105|2":
			for (WosData.Notice m : mData.mNotices)
				if (m.mUserId == me.mId && !m.mRead)
					s.send("105|" + m.mId + "|" + m.mTitle + "|" + m.mWriter + "|" + m.mDate + "|");
			break;
		case "105|5": // 全部已读
		case "105|6": // 105|6|<msgId>| 这一条已读
			for (WosData.Notice m : mData.mNotices)
				if (m.mUserId == me.mId && (kind.equals("105|5") || f.length > 2 && f[2].equals(String.valueOf(m.mId))))
					m.mRead = true;
			break;
		default:
			break; // 105|7|、105|4| 等：不回答
		}
	}

	/** 100|1|单位|用户|base64 密码|1|2|版本：只回一帧 */
	private void login(Session s, String[] f) {
		s.mUser = null;
		WosData.Unit unit = f.length > 4 ? mData.unit(f[2]) : null;
		WosData.User u = unit == null ? null : mData.find(unit, f[3]);
		String password;
		try {
			password = new String(Base64.getMimeDecoder().decode(f[4]), StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			password = null;
		}
		if (u == null || !u.mPassword.equals(password))
			s.send("100|1|2|0|");
		else if (u.mPending)
			s.send("100|1|2|7|");
		else {
			s.mUser = u;
			s.send("100|1|1|" + u.mId + "|1|" + u.mName + "|" + u.mIsFixPsw + "|");
		}
	}

	/** 104|ct|from|to|len|date|msgId|text：换上新消息号转给对方（或留到他的 100|9|），群聊给本单位其他在线者 */
	private void chat(Session s, String body) {
		String[] c = body.split("\\|", 8);
		if (c.length < 8)
			return;
		c[6] = String.valueOf(mNextMsgId++);
		String frame = String.join("|", c);
		if (c[1].equals("1")) {
			for (Session o : mSessions)
				if (o.mUser != null && o.mUser.mUnitId == s.mUser.mUnitId && o.mUser.mId != s.mUser.mId)
					o.send(frame);
			return;
		}
		if (!c[3].trim().matches("\\d{1,9}"))
			return;
		int to = Integer.parseInt(c[3].trim());
		boolean sent = false;
		for (Session o : mSessions)
			if (o != s && o.mUser != null && o.mUser.mId == to) {
				o.send(frame);
				sent = true;
			}
		if (!sent) {
			mOffline.computeIfAbsent(to, k -> new ArrayList<>()).add(frame);
			log("socket kept for " + to + ": " + frame);
		}
	}

	public static void main(String[] args) throws Exception {
		String data = "stubs/server/wos-data.txt";
		int socketPort = 8169, remindPort = 8168, httpPort = 8170;
		for (int i = 0; i < args.length; i += 2) {
			String value = i + 1 < args.length ? args[i + 1] : "";
			switch (args[i]) {
			case "--data": data = value; break;
			case "--socket-port": socketPort = Integer.parseInt(value); break;
			case "--remind-port": remindPort = Integer.parseInt(value); break;
			case "--http-port": httpPort = Integer.parseInt(value); break;
			default:
				System.err.println("用法: WosServer [--data 文件] [--socket-port 8169] [--remind-port 8168] [--http-port 8170]");
				System.exit(2);
			}
		}
		WosServer server = new WosServer(new File(data), socketPort, remindPort, httpPort);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		log("WosServer 数据 " + data + "；帧 127.0.0.1:" + socketPort + "，提醒 127.0.0.1:" + remindPort
				+ "，HTTP 127.0.0.1:" + server.getHttpPort() + "（代理方式访问）；输入 stop 结束");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			if (line.trim().equals("stop")) {
				server.stop();
				return;
			}
		server.mStopped.await(); // 没有标准输入时等 Ctrl-C
	}
}

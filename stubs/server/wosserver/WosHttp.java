package wosserver;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the unit server's web pages: answers by request path whatever the host (the app
 * reaches it through the http.proxyHost setting).
 */
class WosHttp implements HttpHandler {

	private static final String WS = "/Common/WosWebservices/", NS = "http://tempuri.org/";
	private static final String TEXT = "text/plain; charset=utf-8", XML = "text/xml; charset=utf-8";
	private static final String SOAP_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
			+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
	private static final String SOAP_TAIL = "</soap:Body></soap:Envelope>";

	private record Reply(int status, String type, byte[] body) {
	}

	private final WosServer mServer;
	private final WosData mData;
	private final Map<String, String> mDemoCodes = new HashMap<>(); // 体验登录：手机 -> 验证码
	private final Map<String, Long> mDemoCodeTimes = new HashMap<>();
	private final SecureRandom mRandom = new SecureRandom();

	WosHttp(WosServer server) {
		mServer = server;
		mData = server.mData;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
		mServer.mHttpRequests.add(path + (raw == null ? "" : "?" + raw));
		Reply r;
		try {
			byte[] in = ex.getRequestBody().readAllBytes();
			synchronized (mData) {
				r = route(ex, path, raw == null ? "" : raw, in);
			}
		} catch (RuntimeException e) {
			r = text(500, e.toString());
		}
		ex.getResponseHeaders().set("Content-Type", r.type());
		ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
		ex.getResponseBody().write(r.body());
		ex.close();
		WosServer.log("http " + ex.getRequestMethod() + " " + path + (raw == null ? "" : "?" + raw) + " -> "
				+ r.status() + " " + (r.type().equals(TEXT) ? new String(r.body(), StandardCharsets.UTF_8)
						: r.type() + " " + r.body().length + " bytes"));
	}

	private static Reply text(int status, String s) {
		return new Reply(status, TEXT, s.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply text(String s) {
		return text(200, s);
	}

	private Reply route(HttpExchange ex, String path, String raw, byte[] in) throws IOException {
		Map<String, String> q = new HashMap<>(); // 原样的参数值
		for (String p : raw.split("&")) {
			int i = p.indexOf('=');
			if (!p.isEmpty())
				q.put(i < 0 ? p : p.substring(0, i), i < 0 ? "" : p.substring(i + 1));
		}
		WosData.User u = mData.check(q.get("B1517CB2C"));
		switch (path) {
		case WS + "Attend.aspx":
			return attend(u, q);
		case WS + "Attend_XuYaoBuQian.aspx":
			return text(u != null && mData.needBuqian(u) ? "buqian" : "");
		case WS + "photoAttend.aspx":
			if (u == null)
				return text("101");
			byte[] photo = filePart(ex.getRequestHeaders().getFirst("Content-Type"), in);
			if (photo == null || photo.length == 0)
				return text("999");
			return text(mData.sign(u, val(q, "type").equals("2") ? 2 : 0, val(q, "areaXY"), photo));
		case "/3g/menujson.aspx":
			return text(u == null ? "" : mData.unit(u.mUnitId).mMenu);
		case WS + "mobreg.aspx":
			if (q.containsKey("userID"))
				return text(mData.register(val(q, "userID"), val(q, "password"), val(q, "mobi"),
						val(q, "unitName"), val(q, "userName")));
			if (val(q, "mobi").isEmpty() || val(q, "password").isEmpty())
				return text("参数不完整");
			mServer.sms(val(q, "mobi"), "【WOS】您的注册验证码：" + val(q, "password") + "，请勿告诉他人");
			return text("ok;");
		case WS + "Mobuserreg.aspx":
			return text(mData.completeProfile(val(q, "unitCode"), val(q, "password"), val(q, "mobi"),
					val(q, "userName")));
		case WS + "demoLogin.aspx":
			return text(demoLogin(val(q, "ac"), val(q, "mobi"), val(q, "code")));
		case WS + "CacheRemove.aspx":
			return text("ok");
		case WS + "LoginWeb.asmx":
			return soap(ex.getRequestHeaders().getFirst("SOAPAction"));
		default:
			break;
		}
		String logoPath = "/ClientWeb/userUploadFiles/0/applogo/";
		if (path.startsWith(logoPath) && path.endsWith(".png")) {
			WosData.Unit unit = mData.unit(path.substring(logoPath.length(), path.length() - 4));
			File logo = unit == null || unit.mLogo.isEmpty() ? null : new File(mData.mDir, unit.mLogo);
			if (logo != null && logo.isFile())
				return new Reply(200, "image/png", Files.readAllBytes(logo.toPath()));
		}
		if (path.startsWith("/appupdate/")) {
			String name = path.substring("/appupdate/".length());
			for (WosData.Unit unit : mData.mUnits)
				if (unit.mApk.equals(name) && new File(mData.mDir, name).isFile())
					return new Reply(200, "application/vnd.android.package-archive",
							Files.readAllBytes(new File(mData.mDir, name).toPath()));
		}
		return text(404, "not found");
	}

	/** 参数值，URL 解码（UTF-8） */
	private static String val(Map<String, String> q, String name) {
		String v = q.getOrDefault(name, "");
		try {
			return URLDecoder.decode(v, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return v;
		}
	}

	private Reply attend(WosData.User u, Map<String, String> q) {
		if (u == null)
			return text("101");
		switch (val(q, "type")) {
		case "0":
			return text(mData.sign(u, 0, val(q, "areaXY"), null));
		case "2":
			return text(mData.sign(u, 2, val(q, "areaXY"), null));
		case "91":
			String pwd = val(q, "newpwd");
			if (!pwd.matches("(?=.*[A-Za-z])(?=.*\\d).{6,12}"))
				return text("新密码必须介于6和12个字符之间,且必须包含字母和数字");
			u.mPassword = pwd;
			u.mIsFixPsw = 0;
			return text("ok");
		case "6":
			String today = LocalDate.now().toString();
			StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>考勤结果</title></head><body><h3>")
					.append(esc(u.mName)).append(' ').append(today).append(" 考勤</h3><ul>");
			int n = 0;
			for (WosData.Attend a : mData.mAttends)
				if (a.mUserId == u.mId && a.mDate.equals(today)) {
					h.append("<li>").append(a.mType == 2 ? "签退 " : "签到 ").append(a.mTime).append(' ')
							.append(esc(a.mPlace)).append(a.mPhoto != null ? "（拍照）" : "").append("</li>");
					n++;
				}
			if (n == 0)
				h.append("<li>今天还没有考勤记录</li>");
			return new Reply(200, "text/html; charset=utf-8",
					h.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
		default:
			return text("");
		}
	}

	/** 体验登录的短信验证码 */
	private String demoLogin(String ac, String mobi, String code) {
		switch (ac) {
		case "sms":
			String made = String.valueOf(100000 + mRandom.nextInt(900000));
			mDemoCodes.put(mobi, made);
			mDemoCodeTimes.put(mobi, System.currentTimeMillis());
			mServer.sms(mobi, "【demo-login.example】验证码：" + made + "，5分钟内有效");
			return "100";
		case "chksms":
			if (!code.equals(mDemoCodes.get(mobi)))
				return "101";
			if (System.currentTimeMillis() - mDemoCodeTimes.get(mobi) > mServer.mSmsCodeLifetime)
				return "102";
			mDemoCodes.remove(mobi);
			return "100";
		case "mobi":
			return "100";
		default:
			return "";
		}
	}

	/** LoginWeb.asmx（SOAP 1.1），方法名取自 SOAPAction */
	private Reply soap(String action) {
		String method = action == null ? "" : action.replace("\"", "").trim();
		method = method.startsWith(NS) ? method.substring(NS.length()) : method;
		String xml;
		if (method.equals("GetUnitList")) {
			StringJoiner names = new StringJoiner(";");
			for (WosData.Unit unit : mData.mUnits)
				names.add(unit.mName);
			xml = "<GetUnitListResponse xmlns=\"" + NS + "\"><GetUnitListResult>" + esc(names.toString())
					+ "</GetUnitListResult></GetUnitListResponse>";
		} else
			return new Reply(500, XML, (SOAP_HEAD + "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
					+ esc("未知方法：" + method) + "</faultstring></soap:Fault>" + SOAP_TAIL).getBytes(StandardCharsets.UTF_8));
		return new Reply(200, XML, (SOAP_HEAD + xml + SOAP_TAIL).getBytes(StandardCharsets.UTF_8));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** multipart/form-data 里第一个文件部分的内容；没有则 null */
	static byte[] filePart(String contentType, byte[] in) {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0)
			return null;
		String boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		for (int pos = indexOf(in, sep, 0), next; pos >= 0; pos = next) {
			int start = pos + sep.length;
			next = indexOf(in, sep, start);
			int head = indexOf(in, blank, start);
			if (next < 0 || head < 0 || head > next)
				return null;
			if (new String(in, start, head - start, StandardCharsets.ISO_8859_1).contains("filename=")) {
				int end = next >= 2 && in[next - 2] == '\r' && in[next - 1] == '\n' ? next - 2 : next;
				return Arrays.copyOfRange(in, head + 4, Math.max(end, head + 4));
			}
		}
		return null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}
}

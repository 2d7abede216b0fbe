/*
 * HTTP GET helper: getOnceContent percent-escapes non-ASCII bytes and spaces in the address and
 * opens the connection with a 10 s connect and 20 s read timeout; readBody then drains the reply,
 * decodes it and disconnects. getContent simply forwards to getOnceContent.
 */
package bralavia.wos;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络请求工具：HTTP GET，返回 UTF-8 文本；失败时抛出异常，由调用者处理。
 */
public class NetworkTool {

	public static String getOnceContent(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(toAscii(url)).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		return readBody(conn);
	}

	// 像 Android 的 HTTP 实现那样，把地址里的中文等非 ASCII 字符和空格按 UTF-8 写成 %XX
	private static String toAscii(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes("UTF-8")) {
			// Bytes of 0x80 and above are negative as Java bytes; e.g. a space becomes %20, and
			// each of a Chinese character's three UTF-8 bytes gets its own %XX.
			if (b < 0 || b == ' ') {
				sb.append(String.format("%%%02X", b & 0xff));
			} else {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}

	// 读出应答正文（UTF-8）并断开连接
	public static String readBody(HttpURLConnection conn) throws Exception {
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Runs even when reading fails, so the connection is released on every path.
			conn.disconnect();
		}
	}

	public static String getContent(String url) throws Exception {
		return getOnceContent(url);
	}
}

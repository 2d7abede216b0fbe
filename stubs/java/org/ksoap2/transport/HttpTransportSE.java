// Stand-in for the ksoap2 library: posts a SOAP 1.1 envelope over HttpURLConnection and parses
// the answer into the envelope (a SOAP Fault becomes an IOException).
package org.ksoap2.transport;

import android.util.Log;
import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
	/** 为 true 时把请求和应答码写进日志 */
	public boolean debug;
	private final String mUrl;

	public HttpTransportSE(String url) {
		mUrl = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XmlSerializer xs = Xml.newSerializer();
		xs.setOutput(bos, "UTF-8");
		envelope.write(xs);
		byte[] req = bos.toByteArray();

		HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			conn.setFixedLengthStreamingMode(req.length);
			OutputStream out = conn.getOutputStream();
			out.write(req);
			out.close();
			int code = conn.getResponseCode();
			if (debug)
				Log.d("HttpTransportSE", mUrl + " " + code + "\n" + new String(req, "UTF-8"));
			// 服务端的 Fault 随 HTTP 500 返回，也要解析
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null)
				throw new IOException("HTTP " + code);
			XmlPullParser p = Xml.newPullParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(in, null);
			envelope.parse(p);
			in.close();
			if (code >= 400)
				throw new IOException("HTTP " + code);
		} finally {
			conn.disconnect();
		}
	}
}

// Stand-in for the ksoap2 library: writes bodyOut (a SoapObject) as the SOAP 1.1 request and
// reads the answer's first Body element into bodyIn.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET 服务：参数元素带方法的命名空间 */
	public boolean dotNet;

	/** 只写 SOAP 1.1（SoapEnvelope.VER11） */
	public SoapSerializationEnvelope(int version) {
	}

	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		return body == null || body.mValues.isEmpty() ? null : body.getProperty(0);
	}

	@Override
	public void write(XmlSerializer xs) throws IOException {
		SoapObject req = (SoapObject) bodyOut;
		xs.setPrefix("soap", ENV);
		xs.startTag(ENV, "Envelope");
		xs.startTag(ENV, "Body");
		xs.setPrefix("n0", req.mNamespace);
		xs.startTag(req.mNamespace, req.mName);
		writeProperties(xs, req, dotNet ? req.mNamespace : null);
		xs.endTag(req.mNamespace, req.mName);
		xs.endTag(ENV, "Body");
		xs.endTag(ENV, "Envelope");
		xs.flush();
	}

	private void writeProperties(XmlSerializer xs, SoapObject so, String ns) throws IOException {
		for (int i = 0; i < so.mNames.size(); i++) {
			Object v = so.mValues.get(i);
			xs.startTag(ns, so.mNames.get(i));
			if (v instanceof SoapObject)
				writeProperties(xs, (SoapObject) v, ns);
			else if (v != null)
				xs.text(v.toString());
			xs.endTag(ns, so.mNames.get(i));
		}
	}

	@Override
	public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
		bodyIn = null;
		int e;
		do {
			e = p.next();
			if (e == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("no SOAP Body");
		} while (e != XmlPullParser.START_TAG || !"Body".equals(p.getName()));
		if (p.nextTag() == XmlPullParser.END_TAG)
			return;
		SoapObject body = (SoapObject) readElement(p, true);
		if ("Fault".equals(body.mName)) {
			int i = body.mNames.indexOf("faultstring");
			throw new IOException(i < 0 ? "SOAP Fault" : String.valueOf(body.mValues.get(i)));
		}
		bodyIn = body;
	}

	/** 读一个元素直到其结束标签：有子元素时为 SoapObject，否则为其文本 */
	private Object readElement(XmlPullParser p, boolean asObject) throws IOException, XmlPullParserException {
		SoapObject so = new SoapObject(p.getNamespace(), p.getName());
		StringBuilder text = new StringBuilder();
		for (int e = p.next(); e != XmlPullParser.END_TAG; e = p.next()) {
			if (e == XmlPullParser.START_TAG)
				so.addProperty(p.getName(), readElement(p, false));
			else if (e == XmlPullParser.TEXT)
				text.append(p.getText());
		}
		return asObject || !so.mNames.isEmpty() ? so : text.toString();
	}
}

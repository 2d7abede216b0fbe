// Stand-in for the ksoap2 library: a SOAP 1.1 envelope holding the request body and the answer.
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyOut;
	public Object bodyIn;

	/** 写出整个 Envelope */
	public abstract void write(XmlSerializer xs) throws IOException;

	/** 读入应答，Fault 时抛出 IOException(faultstring) */
	public abstract void parse(XmlPullParser p) throws IOException, XmlPullParserException;
}

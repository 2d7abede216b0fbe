// Stand-in for the ksoap2 library: an XML element of a SOAP body, its child elements kept as
// named properties (text as String, nested elements as SoapObject).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	final String mNamespace;
	final String mName;
	final List<String> mNames = new ArrayList<String>();
	final List<Object> mValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		mNamespace = namespace;
		mName = name;
	}

	public SoapObject addProperty(String name, Object value) {
		mNames.add(name);
		mValues.add(value);
		return this;
	}

	public Object getProperty(int index) {
		return mValues.get(index);
	}
}

/*
 * Holds the web-service method name and the service page name that WosWebServiceTool appends to
 * its base address to build a SOAP call.
 */
package com.alsalia.webservice;

public class WosWebService {
	/**
	 * webservice方法名称
	 */
	private String MethodName;
	/**
	 * webservice服务名称
	 */
	private String WebServiceAsmx;
	
	public String getMethodName() {
		return MethodName;
	}
	public void setMethodName(String pMethodName) {
		MethodName = pMethodName;
	}
	public String getWebServiceAsmx() {
		return WebServiceAsmx;
	}
	public void setWebServiceAsmx(String pWebServiceAsmx) {
		WebServiceAsmx = pWebServiceAsmx;
	}
}

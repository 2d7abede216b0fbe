package com.alsalia.webservice;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import bralavia.wos.NetworkTool;

import java.net.URLEncoder;

public class WosWebServiceTool {
	/**
	 * 获得webservice的返回值
	 * 
	 * @param pWosWebService
	 * @return String
	 * @throws Exception
	 */
	public String getWosWebServiceXml(WosWebService pWosWebService) throws Exception {

		String response="";

		// The page name is appended to a fixed base path, so it must be the full file name.
		String serviceURL = "http://wos.example/Common/WosWebservices/"+ pWosWebService.getWebServiceAsmx();
		HttpTransportSE ht = new HttpTransportSE(serviceURL);
		ht.debug = true;
		SoapObject request = new SoapObject("http://tempuri.org/",pWosWebService.getMethodName());

		// 创建SoapSerializationEnvelope 对象，同时指定soap版本号
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.bodyOut = request;
		envelope.dotNet = true;
		// The SOAP action is the request namespace plus the method name; both must change
		// together.
		ht.call("http://tempuri.org/"+pWosWebService.getMethodName(), envelope);

		// Yields "" when there is no response, otherwise the first property of the response body
		// as text.
		if (envelope.getResponse() != null) {
			SoapObject result = (SoapObject) envelope.bodyIn;

			response = result.getProperty(0).toString();
		}

		return response;
	}
	/**
	 * 通过URL参数获取数据
	 * @param pWosWebService
	 * @param names
	 * @param values
	 * @return 返回结果
	 * @throws Exception
	 */
	public String getWosWebServiceXml(WosWebService pWosWebService,String[] names,String[] values) throws Exception {

		String serviceURL = "http://wos.example/Common/WosWebservices/mobreg.aspx?";
		// Appends name=value pairs in order; values needs at least as many entries as names. Only
		// index 4 omits the trailing "&", so exactly five pairs give a query with no trailing
		// separator.
		for(int i=0;i<names.length;i++){
			if(i==4)
			{
				serviceURL=serviceURL+names[i]+"="+URLEncoder.encode(values[i], "UTF-8");
			}
			else
			{
			serviceURL=serviceURL+names[i]+"="+URLEncoder.encode(values[i], "UTF-8")+"&";
			}
		}

		String result = NetworkTool.getOnceContent(serviceURL);
		return result;
	}
	/**
	 * 通过URL参数获取数据
	 * @param serviceURL
	 * @param names
	 * @param values
	 * @return
	 * @throws Exception
	 */
public String getWosWebServiceXml(String serviceURL,String[] names,String[] values) throws Exception {
		
		// Same pair rule as above, appended unchanged to the caller's URL, which must already end
		// where a query pair may start.
		for(int i=0;i<names.length;i++){
			if(i==4)
			{
				serviceURL=serviceURL+names[i]+"="+URLEncoder.encode(values[i], "UTF-8");
			}
			else
			{
			serviceURL=serviceURL+names[i]+"="+URLEncoder.encode(values[i], "UTF-8")+"&";
			}
		}

		String result = NetworkTool.getOnceContent(serviceURL);
		return result;
	}
}

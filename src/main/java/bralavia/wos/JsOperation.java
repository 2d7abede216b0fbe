/*
 * Keeps the WebView with id webView1 from the given activity, along with that activity's handler;
 * the constructor only stores them.
 */
package bralavia.wos;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;

/**
 * 
 *         JavaScript客户端交互类
 * 
 */
class JsOperation {
	private Handler handler = null;
	private WebView webView = null;

	/**
	 * 构造函数，获取主activity的handler和webview
	 * 
	 * @param mActivity
	 *            主activity
	 * @param handler
	 *            主activity消息出来器
	 */
	public JsOperation(Activity mActivity, Handler handler) {
		this.webView = (WebView) mActivity.findViewById(R.id.webView1);
		this.handler = handler;
	}
}

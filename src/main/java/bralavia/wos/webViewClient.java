/*
 * Loads every link the WebView follows in that same WebView and reports it handled.
 */
package bralavia.wos;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class webViewClient extends WebViewClient{
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url){
		// 在当前WebView中加载链接
		view.loadUrl(url);
		//返回true
		return true;
		}
	}

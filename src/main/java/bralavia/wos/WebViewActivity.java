/*
 * Shows a web page in a WebView and hides the loading bar once a page has finished loading.
 */
package bralavia.wos;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class WebViewActivity extends Activity{
	private int mFlag;
	private String mUrl;
	private WebView mWebview;
	private ProgressBar mLoadingBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notify_msg_activity);
		// A missing extra defaults to 0; flags 0 and 1 both select the same address, and any other
		// value leaves mUrl null.
		mFlag = getIntent().getIntExtra("flag_no", 0);
		if(mFlag==0){
			mUrl="http://wos.company.example";
		}else if(mFlag==1){
			mUrl="http://wos.company.example";
		}
		mWebview =(WebView)findViewById(R.id.notify_webView);
		mLoadingBar=(ProgressBar)findViewById(R.id.notify_loading_bar);
		// Wide viewport with overview mode scales the page to fit the screen width; zoom is
		// allowed, with built-in controls.
		mWebview.getSettings().setUseWideViewPort(true);
		mWebview.getSettings().setLoadWithOverviewMode(true);
		mWebview.getSettings().setBuiltInZoomControls(true);
		mWebview.getSettings().setSupportZoom(true);
		mWebview.loadUrl(mUrl);
		// The client is set after loadUrl is issued; its callback hides the progress bar and shows
		// the WebView each time a page finishes.
		mWebview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				mLoadingBar.setVisibility(View.GONE);
				mWebview.setVisibility(View.VISIBLE);
			super.onPageFinished(view, url);
			}		
		});
	}

}

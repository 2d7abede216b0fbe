/*
 * Shows one notification message in a WebView and lets the user leave through five bottom tabs.
 * onCreate dismisses the system notification whose id came in the intent and sets up the WebView.
 * It then loads a page whose address encodeUrl builds from the message id, an optional suffix for
 * version type 2, and the signed-in user's id and password. Inside the page, tel: links open the
 * dialer and downloads go to an outside viewer. File inputs open a system chooser, whose result
 * comes back through onActivityResult and mUploadMessage. Tab clicks close this screen and tell
 * WosMainActivity through its handler which tab to show.
 */
package bralavia.wos;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alsalia.common.Base64;
import com.alsalia.common.WosConstant;

public class MsgNotifyActivity extends Activity implements View.OnClickListener{
	private WosApplication mWosApplication;
	/**
	 * Id of the system notification to dismiss; it is only set when the intent carries notify_num.
	 */
	private int mNotifyNum;
	private WebView mNotifyWebview;
	private ProgressBar mLoadingBar;
	/**
	 * Stays empty unless the intent supplies msg_id, and is put into the page address as is,
	 * without escaping.
	 */
	private String mMsgId="";
	/**
	 * Suffix added after the message id when the version type is 2; otherwise it stays empty and
	 * leaves the address unchanged.
	 */
	private String mLoginType="";
       
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notify_msg_activity);
		
		//若通知来自于政府版的登录用户
		if(WosApplication.getmVersionType()==2){
			mLoginType="&verType=Gov";
		}
		
		mWosApplication=(WosApplication)getApplicationContext();
		NotificationManager notificationManager =mWosApplication.getmNotificationManager();
		// The default -1 stands for a missing extra, so cancel only runs when a notification id
		// was passed. The extra is read twice: once to test it and once to store it.
		if(getIntent().getIntExtra("notify_num", -1)!=-1){
			mNotifyNum=getIntent().getIntExtra("notify_num", -1);
			notificationManager.cancel(mNotifyNum);
		}
		
		// For version type 2, tab_1 gets the bg01 background and the other four tabs get bg02;
		// other versions keep the layout's backgrounds.
		if(WosApplication.getmVersionType()==2){
			findViewById(R.id.tab_1).setBackgroundResource(
					R.drawable.wossy_bottombtn_bg01);
			findViewById(R.id.tab_2).setBackgroundResource(
					R.drawable.wossy_bottombtn_bg02);
			findViewById(R.id.tab_3).setBackgroundResource(
					R.drawable.wossy_bottombtn_bg02);
			findViewById(R.id.tab_4).setBackgroundResource(
					R.drawable.wossy_bottombtn_bg02);
			findViewById(R.id.tab_5).setBackgroundResource(
					R.drawable.wossy_bottombtn_bg02);
		}
	
		mNotifyWebview=(WebView)findViewById(R.id.notify_webView);
		mNotifyWebview.setVisibility(View.GONE);
		mNotifyWebview.setWebChromeClient(new GeoClient());
		mNotifyWebview.getSettings().setGeolocationEnabled(true);
		mNotifyWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// A WebView keeps only the last client given to it, so the anonymous client set below
		// replaces this one.
		mNotifyWebview.setWebViewClient(new MyWebViewClient(this));
		mNotifyWebview.getSettings().setJavaScriptEnabled(true);
		mNotifyWebview.getSettings().setJavaScriptEnabled(true);
		
		//Tab Button
		View rBtn1 = findViewById(R.id.tab_1);
		rBtn1.setOnClickListener(this);
		View rBtn2 = findViewById(R.id.tab_2);
		rBtn2.setOnClickListener(this);
		View rBtn3 = findViewById(R.id.tab_3);
		rBtn3.setOnClickListener(this);
		View rBtn4 = findViewById(R.id.tab_4);
		rBtn4.setOnClickListener(this);
		View rBtn5 = findViewById(R.id.tab_5);
		rBtn5.setOnClickListener(this);

		// This is the last client set, so it is the one the page uses. Its onPageFinished reads
		// mLoadingBar, which is assigned further down but before loadUrl, so the field is set by
		// the time any page finishes.
		mNotifyWebview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				mLoadingBar.setVisibility(View.GONE);
				mNotifyWebview.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
				
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Any URL that contains tel: anywhere goes to the dialer and is consumed by
				// returning true; every other URL is loaded again into this same WebView.
				if (url.indexOf("tel:") < 0) {
					view.loadUrl(url);
					return false;
				} else {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
					startActivity(intent);
				    return true;
				}

			}

		});
		
		mNotifyWebview.getSettings().setUseWideViewPort(true);
		mNotifyWebview.getSettings().setLoadWithOverviewMode(true);
		mNotifyWebview.getSettings().setBuiltInZoomControls(true);
		mNotifyWebview.getSettings().setSupportZoom(true);
		//添加附件下载支持
		mNotifyWebview.setDownloadListener(new MyWebViewDownLoadListener());	
		mLoadingBar=(ProgressBar)findViewById(R.id.notify_loading_bar);
		
		if(getIntent().getStringExtra("msg_id")!=null){
		  mMsgId=getIntent().getStringExtra("msg_id");
		}
	
		// Runs once per onCreate. The message id and suffix travel inside the url argument, which
		// encodeUrl appends after its own prefix.
		mNotifyWebview.loadUrl(encodeUrl("", "http://portal.example/HelpWindow/Msg/Client_Sms.aspx$^client=M$$ID="+mMsgId+mLoginType,mWosApplication));
	}
	
    /**
     * Builds userId$password, Base64-encodes it and turns '=' padding into '%', then
     * Base64-encodes that text again and swaps padding once more. It puts flag and the encoded
     * value in the portal prefix and appends url. For id 12 and password ab, the inner text 12$ab
     * is five bytes, encodes to MTIkYWI= and becomes MTIkYWI% before the second pass. It reads the
     * static WosMainActivity.mUserSelf, so a user must be set before calling.
     */
    public static String encodeUrl(String flag,String url,WosApplication app){
    	int  userId=WosMainActivity.mUserSelf.getmUserId();
        String userPsw=WosMainActivity.mUserSelf.getmUserPsw();
    	String myUserInfo=String.valueOf(userId)+"$"+userPsw;
    	String encodedUserInfo = Base64.encode(Base64.encode(myUserInfo.getBytes()).replace("=", "%").trim().getBytes()).replace("=","%").trim();
        String prefix="http://portal.example/CGU7F874DFC29C88154A99E4A568F7F6641.aspx?"+flag+"&B1517CB2C="+encodedUserInfo+"&E4A568F7F6641=";
        return prefix+url;
    }
	
	public static final int FILECHOOSER_RESULTCODE=1;
	 /**
	  * Callback of the pending file input. GeoClient sets it, and onActivityResult clears it once
	  * answered, so each callback gets at most one reply.
	  */
	 ValueCallback<Uri> mUploadMessage;

	 /**
	  * Grants geolocation to any origin that asks, for this request only since retain is false,
	  * and sends file inputs to a chooser.
	  */
	 class GeoClient extends WebChromeClient {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				super.onGeolocationPermissionsShowPrompt(origin, callback);
				callback.invoke(origin, true, false);
			}
			
		    /**
		     * All three overloads do the same thing: they store the callback and open a chooser
		     * for any openable content, ignoring acceptType and capture. The request code lets
		     * onActivityResult match the reply.
		     */
		    public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {  
		    	mUploadMessage=uploadMsg;
		        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		        i.addCategory(Intent.CATEGORY_OPENABLE);
		        i.setType("*/*");
		        startActivityForResult( Intent.createChooser( i, "完成操作需要使用" ), FILECHOOSER_RESULTCODE );  

		   }  
		    public void openFileChooser( ValueCallback<Uri> uploadMsg ) { 
		    	mUploadMessage=uploadMsg;
		    	Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
		        i.addCategory(Intent.CATEGORY_OPENABLE);  
		        i.setType("*/*");  
		        startActivityForResult(Intent.createChooser(i, "完成操作需要使用"), FILECHOOSER_RESULTCODE);
		   }
		    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		    	mUploadMessage=uploadMsg;
		    	Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
		        i.addCategory(Intent.CATEGORY_OPENABLE);  
		        i.setType("*/*");  
		        startActivityForResult( Intent.createChooser( i, "完成操作需要使用" ), FILECHOOSER_RESULTCODE );

		   }
	}

	// 选好的文件交回网页，取消时交回 null
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Other request codes, or a missing callback, are ignored. Clearing the field afterwards
		// keeps a later result from reaching the same callback.
		if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
			mUploadMessage.onReceiveValue(resultCode == RESULT_OK && intent != null ? intent.getData() : null);
			mUploadMessage = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first steps through the WebView history and only closes the screen when there is
		// none left. Back is always reported as handled; other keys return false without calling
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mNotifyWebview.canGoBack()) {
				mNotifyWebview.goBack();
			} else {
				this.finish();
			}
			return true;
		}
		return false;
	}
	  /**
	   * Only passes each event to WebViewClient, and onCreate replaces it with the anonymous
	   * client before any page loads.
	   */
	  private class MyWebViewClient extends WebViewClient { 			  
	    	   private Context mContext;  
	    	   public MyWebViewClient(Context context) {  
	    	        mContext = context;  	        
	    	    }  
	    	    @Override  
	    	    public void onPageStarted(WebView view, String url, Bitmap favicon) {  
	    	        super.onPageStarted(view, url, favicon);
	    	       
	    	    }  
	  	    	   
	    	    @Override
	    	    public void onPageFinished(WebView view, String url) {  
	    	        super.onPageFinished(view, url);
	    	    }  
	    	}  
	  
	   //支持下载
			private class MyWebViewDownLoadListener implements DownloadListener {
			      @Override
			      public void onDownloadStart(String url, String userAgent,
			        String contentDisposition, String mimetype,
			        long contentLength) {				      
			    	  // Hands the download URL to whatever app handles ACTION_VIEW for it. User
			    	  // agent, content type and size are not used, and the WebView itself
			    	  // downloads nothing.
			    	  Uri uri = Uri.parse(url);
			    	  Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			    	  startActivity(intent);
			      }
			 }

		@Override
		public void onClick(View v) {
			int idValue = v.getId();
			// One Message is built per click but only sent for the five tabs. finish() only
			// schedules the close, so the send after it still runs. arg1 is the main screen's tab
			// index: tab_2→0, tab_3→1, tab_1→2, tab_4→3, tab_5→4, so tab_1 does not map to 0.
			Message msg=new Message();
			switch (idValue) {
			case R.id.tab_2:
				this.finish();
				msg.what=WosConstant.LOGINED_TO_MAIN;
				msg.arg1=0;
				WosMainActivity.mHandler.sendMessage(msg);				
				break;
			case R.id.tab_3:
				this.finish();
				msg.what=WosConstant.LOGINED_TO_MAIN;
				msg.arg1=1;
				WosMainActivity.mHandler.sendMessage(msg);	
				break;
			case R.id.tab_1:
				this.finish();
				msg.what=WosConstant.LOGINED_TO_MAIN;
				msg.arg1=2;
				WosMainActivity.mHandler.sendMessage(msg);	
				break;
			case R.id.tab_4:
				this.finish();
				msg.what=WosConstant.LOGINED_TO_MAIN;
				msg.arg1=3;
				WosMainActivity.mHandler.sendMessage(msg);	
				break;
			case R.id.tab_5:
				this.finish();
				msg.what=WosConstant.LOGINED_TO_MAIN;
				msg.arg1=4;
				WosMainActivity.mHandler.sendMessage(msg);	
				break;
			default:
				break;
			}			
		}
}

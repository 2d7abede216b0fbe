/*
 * Shows an attendance web page in a WebView and, at the same time, asks the server whether a
 * make-up sign-in is needed. A background thread posts to the static mdialogHandler, which runs
 * showbq on the main thread to swap the close button for two choice buttons. The handler is
 * created in onCreate before getBuQian starts the thread, and it is cleared in onDestroy. Choosing
 * button1 sends message 10098 to WosFirstActivity's handler and closes this screen.
 */
package bralavia.wos;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alsalia.common.Base64;

import java.util.Date;

public class dialog_actiov extends Activity {
	
	Button closeBtn;
	LinearLayout buqianLayout;
	Button button2;
	Button button1;
	public static Handler mdialogHandler;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_activity);	
		Date d =  new Date();
		
		 // The current time in milliseconds goes into t, so each load gets a distinct URL.
		 String attendUrl = "http://service.example/Common/WosWebservices/Attend.aspx?B1517CB2C=" +  getEncodeUserInfo()+ "&client=M&t="+d.getTime() + "&type=6";
		 
		WebView web_content = (WebView) findViewById(R.id.webView1);
		web_content.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		web_content.getSettings().setJavaScriptEnabled(true);
        web_content.setWebViewClient(new webViewClient());
        
        
        web_content.loadUrl(attendUrl);
        
        closeBtn = (Button) findViewById(R.id.positiveButton);
        closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}});
        /**
         *  这里开启一个线程 判断是否需要补签  如果需要 通过 mdialogHandler 显示补签按钮
         */
        mdialogHandler = new Handler() {

        	@Override
        	public void handleMessage(Message msg) {
        		// Any message triggers showbq; its what and arg1 values are not checked.
        		showbq();
        		
        	}

        };
        // This runs after the handler is assigned, because the thread posts through the static
        // field.
        getBuQian();
	}

	@Override
	protected void onDestroy() {
		// Clearing the static field stops it from holding on to this finished activity.
		mdialogHandler = null;
		super.onDestroy();
	}

	public void showbq(){
		buqianLayout = (LinearLayout)findViewById(R.id.buqiantxt);
		buqianLayout.setVisibility(View.VISIBLE);
				closeBtn.setVisibility(View.GONE);
				
				button2 = (Button)findViewById(R.id.button2);
				button2.setVisibility(View.VISIBLE);
				button2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}});
				
				button1 = (Button)findViewById(R.id.button1);
				button1.setVisibility(View.VISIBLE);
				button1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 通知主界面进行补签
						Message message = new Message();
						message.what = 10098;
						message.arg1 = 10098;
						WosFirstActivity.mWosFirstActivityHandler.sendMessage(message);
						finish();
					}});
	}
	public void getBuQian() {

		new Thread() {
			// 请求服务器 判断是否需要补签
			public void run() {

				try {
					String attend_url = "http://service.example/Common/WosWebservices/Attend_XuYaoBuQian.aspx"
							+ "?B1517CB2C="
							+ getEncodeUserInfo();

					String content = NetworkTool.getOnceContent(attend_url);

					// Only the exact reply "buqian" shows the buttons. Any other reply, or a
					// failed request, leaves just the close button.
					if (content.equals("buqian")) {// 需要补签
						Message message = new Message();
						message.what = 0;
						message.arg1 = 0;
						dialog_actiov.mdialogHandler.sendMessage(message);

					}

				} catch (Exception e) {
				}
			}
		
				
			
		}.start();
		}
	
	public String getEncodeUserInfo() {
		int userId = WosMainActivity.mUserSelf.getmUserId();
		String userPsw = WosMainActivity.mUserSelf.getmUserPsw();
		// Builds "userId$password", Base64-encodes it, and turns '=' into '%'. It then encodes
		// that result again and turns each '=' into "%25". For example, userId 7 starts as "7$"
		// followed by the password.
		return Base64
				.encode(Base64.encode(
						(String.valueOf(userId) + "$"
								+ userPsw).getBytes()).replace("=", "%").trim()
						.getBytes()).replace("=", "%25").trim();
	}
}

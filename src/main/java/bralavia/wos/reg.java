/*
 * Runs a registration screen: it fills the phone field from the device line number, loads a
 * registration web page behind a loading view, and checks the form before calling the "Reg" method
 * of the LoginWeb.asmx web service. A reply whose first ";"-separated field is "ok" makes the
 * screen save the login details to a private file and hand a summary to regOk. Any other reply or
 * an exception is shown in the message text view.
 */
package bralavia.wos;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alsalia.webservice.WosWebService;
import com.alsalia.webservice.WosWebServiceTool;

import java.io.FileOutputStream;

public class reg extends Activity {

	private View mLoadingView;
	
	private WebView web_content;

	/**
	 * Message 1 is the only case handled; it swaps the loading view for the web view, so the page
	 * stays hidden until it has finished loading.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				web_content.setVisibility(View.VISIBLE);
				mLoadingView.setVisibility(View.GONE);
			}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg);
		// 初始化界面
		View v = findViewById(R.id.title_bar);
		// Version type 2 only changes the title bar background; every other value keeps the layout
		// default.
		if (WosApplication.getmVersionType() == 2) {
			v.setBackgroundResource(R.drawable.title_bar_bg_2);
		}
		// Must run after setContentView, since it looks up the two buttons in the inflated layout.
		button1_onClick();

		// 读取本机手机号码
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String phoneNo = tm.getLine1Number();
			// Assumes a 14-character number carries a 3-character prefix; substring(3) leaves the
			// 11 characters that the later phone-number check requires. A null number or any other
			// failure is swallowed and leaves the field empty.
			if (phoneNo.length() == 14) {
				// 前面带国家码为14位，截掉，取后面的11位手机号码
				phoneNo = phoneNo.substring(3);
			}
			EditText phoneEdit = (EditText) findViewById(R.id.reg_mobi);
			phoneEdit.setText(phoneNo);
		} catch (Exception e) {
		}

		// 显示网络内容
		web_content = (WebView) findViewById(R.id.webView1);
		mLoadingView = findViewById(R.id.loading_view2);
		web_content.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);

		web_content.getSettings().setGeolocationEnabled(true);
		web_content.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		web_content.getSettings().setJavaScriptEnabled(true);
		web_content.getSettings().setUseWideViewPort(true);
		web_content.getSettings().setLoadWithOverviewMode(true);

		web_content.getSettings().setBuiltInZoomControls(true);
		web_content.getSettings().setSupportZoom(true);
		String goUrl = "http://www.regportal.example/3g/reg.aspx";
		web_content.loadUrl(goUrl);

		web_content.setWebViewClient(new WebViewClient() {
		
			public void onPageFinished(WebView view, String url) {

				// Waits 2000 ms after the page finishes before revealing the WebView, so the
				// loading view stays up at least that long.
				handler.sendEmptyMessageDelayed(1, 2000);
				super.onPageFinished(view, url);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL without "tel:" is loaded in this same WebView instead of an external
				// browser; tel: links fall through to the dialer, and returning true keeps the
				// WebView from trying to load them.
				if (url.indexOf("tel:") < 0) {
					view.loadUrl(url);
					return false;
				}

				// tel: 链接打开拨号界面，由用户确认拨打
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(intent);

				return true;
			}
		});

	}

	public void button1_onClick() {
		Button registerBtn = (Button) findViewById(R.id.register_btn);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				xreg();
			}

		});

		Button reg_back_btn = (Button) findViewById(R.id.reg_back_btn);
		reg_back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// Going back reopens wos and finishes this screen, so it is not kept on the back
				// stack.
				intent.setClass(reg.this, wos.class);
				startActivity(intent);
				finish();

			}

		});

	}

	/** 注册 */
	public void xreg() {
		EditText reg_mobi = (EditText) findViewById(R.id.reg_mobi);
		EditText reg_dw = (EditText) findViewById(R.id.reg_dw);
		EditText reg_xm = (EditText) findViewById(R.id.reg_xm);
		EditText reg_name = (EditText) findViewById(R.id.reg_name);
		EditText reg_password = (EditText) findViewById(R.id.reg_password);

		TextView showMsg = (TextView) findViewById(R.id.textXid);
		// 判断及检验
		if (reg_dw.getText().toString().equals("")
				|| reg_xm.getText().toString().equals("")
				|| reg_name.getText().toString().equals("")
				|| reg_password.getText().toString().equals("")) {
			Toast.makeText(reg.this, "所有项都必须填写！！", 2).show();
		} else {
			// The checks run in a fixed order and report only the first failure. The mobile field
			// is not in the empty check above; a wrong length there is reported in showMsg, not in
			// a toast.
			if (reg_dw.length() < 2 || reg_dw.length() > 50) {
				Toast.makeText(reg.this, "请填写正确的单位名称", 2)
						.show();
			} else {
				if (reg_xm.length() < 2 || reg_xm.length() > 4) {
					Toast.makeText(reg.this, "请填写真实姓名！！", 2)
							.show();
				} else {
					if (reg_name.length() < 2 || reg_name.length() > 18) {
						Toast.makeText(reg.this, "帐号必须2——18位！",
								2).show();
					} else {

						if (reg_password.length() < 6
								|| reg_password.length() > 18) {
							Toast.makeText(reg.this, "密码必须6——18位！",
									2).show();
						} else if (reg_mobi.length() != 11) {
							showMsg.setText("手机号码不正确");
						} else {
							showMsg.setText("正在注册请稍后！！");

							// 调用webService
							String[] arrParaName = new String[] { "userID",
									"password", "mobi", "unitName", "userName" };
							// Values are matched to arrParaName by position, so both arrays must
							// keep the same order.
							String[] arrPataValue = new String[] {
									reg_name.getText().toString(),
									reg_password.getText().toString(),
									reg_mobi.getText().toString(),
									reg_dw.getText().toString(),
									reg_xm.getText().toString() };

							WosWebService wosWebService = new WosWebService();
							wosWebService.setWebServiceAsmx("LoginWeb.asmx");
							wosWebService.setMethodName("Reg");
							WosWebServiceTool wosWebServiceTool = new WosWebServiceTool();
							try {
								String xml = wosWebServiceTool.getWosWebServiceXml(wosWebService,arrParaName, arrPataValue);
								String[] arrS = xml.split(";");

								// Fields 1 and 2 of the reply are ignored; field 3 is shown as the
								// unit code. For example, the reply "ok;a;b;X" with account "u"
								// and password "p" writes "X;u;p;no;".
								if (arrS[0].equals("ok")) {
									// 将账号密码写入文件中
									String wS=arrS[3] + ";";
									wS+=reg_name.getText().toString() + ";";
									wS+=reg_password.getText().toString() + ";";
									wS+="no;";
									writeFileData("logininfo.txt", wS);

									String okInfo = "注册成功！！\r\n单位代码：" + arrS[3]
											+ "\r\n用户名：";
									okInfo += reg_name.getText().toString()
											+ "\r\n";
									showMsg.setText(okInfo);

									// 跳转到注册成功页面
									Intent intent = new Intent();
									// The regOk screen receives the same summary text under the
									// extra "one".
									intent.putExtra("one", okInfo);
									intent.setClass(this, regOk.class);
									startActivity(intent);

									finish();// 记得销毁该Activity

								} else {
									// 提示用户信息出错
									String s = "服务器未响应，请稍后再试!" + xml;
									showMsg.setText(s);
								}

							} catch (Exception ex) {
								// 提示用户信息出错
								String s = "服务器未响应，请稍后再试"
										+ ex.getMessage();
								showMsg.setText(s);
							}
						}
					}
				}
			}
		}
	}

	public void writeFileData(String fileName, String message) {
		// MODE_PRIVATE replaces any existing logininfo.txt rather than appending. The bytes use
		// the platform default charset, and write errors are only printed, so registration still
		// proceeds.
		try (FileOutputStream fout = openFileOutput(fileName, MODE_PRIVATE)) {
			byte[] bytes = message.getBytes();
			fout.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

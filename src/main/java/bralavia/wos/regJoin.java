/*
 * Registration screen that shows a splash view, hides it after two seconds, prefills the form from
 * the launching intent and sends the entered fields to a web service on a background thread. Every
 * UI change reached from outside onCreate goes through the static handler, which lives from
 * onCreate to onDestroy, so senders must expect it to be null. A successful reply is saved as a
 * semicolon-separated record in a private file, in the same order initPage splits, before the next
 * screen opens. The static getSendStr helpers build length-prefixed "LZ" frames.
 */
package bralavia.wos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.util.Toasts;
import com.alsalia.common.WosConstant;
import com.alsalia.webservice.WosWebServiceTool;
import com.zbar.lib.CaptureActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.NumberFormat;

import org.apache.http.util.EncodingUtils;

public class regJoin extends Activity implements AdapterView.OnItemSelectedListener,
		View.OnClickListener {
	private ArrayAdapter<String> adapter;
	public ProgressDialog pBar;
	/**
	 * Static so other classes can post to this screen; assigned in onCreate and cleared in
	 * onDestroy.
	 */
	public static Handler handler;
	
	private static final int START_UI_FINISHED = 11;
	private static final int START_LOADING = 12;
	private static final int FINISH_LOADING = 13;
	private LinearLayout mLoginLoadingBar;
	private LinearLayout mStartUiView;
	private RelativeLayout mLoginMainUi;
	private ImageView mWosView;
	private View  mBralaViaLogoView;
	private TextView mTextOne;
	private TextView mTextOneAdd;
	private EditText mUnitCode;
	private EditText mUserName;
	private EditText mUserPwd;
	private String mUserPwdStr;
	private ProgressDialog mPar;
	private RelativeLayout mLoginPageLayout;
	private static final String PACKAGE_HEAD = "0x4c0x5a";
	private int mDownLoadLengh;
	private int mUpdateSumLengh;
	public int vercode = 0;
	/**
	 * Static, so the last spinner position survives across instances of this activity.
	 */
	private static int mUserLoginState = 1;
	private boolean mIsFromRelogin;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Main-thread disk or network access is only logged, so the web call is made on a worker
		// thread in login.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		// penaltyDeath ends the process when a leaked SQLite object is detected, not just logs it.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog()
				.penaltyDeath().build());
		super.onCreate(savedInstanceState);
		mIsFromRelogin = getIntent().getBooleanExtra("is_from_relogin", false);
		setContentView(R.layout.regjoin);
		mLoginPageLayout = (RelativeLayout)findViewById(R.id.loginpage);
		mTextOne = (TextView)findViewById(R.id.text_one);
		mTextOneAdd = (TextView)findViewById(R.id.text_one_add);
		mBralaViaLogoView  = findViewById(R.id.bralavia_logo);
		mWosView = (ImageView)findViewById(R.id.head_middle_img);
		mBralaViaLogoView.setOnClickListener(this);
		mWosView.setOnClickListener(this);
		vercode = Config.getVerCode(this);
		// Version type 2 swaps texts, colours, margins and images; other values keep the layout's
		// defaults.
		if (WosApplication.getmVersionType() == 2) {
			mTextOne.setText("电子政务公共服务平台");
			mTextOne.setTextColor(getResources().getColor(R.color.sunny_color));
			mTextOneAdd.setTextColor(getResources().getColor(R.color.sunny_color));
			mTextOneAdd.setText("【政务云】");
			RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams)mBralaViaLogoView.getLayoutParams();
			layoutParam.setMargins(10, 35, 0, 0);
			mBralaViaLogoView.setLayoutParams(layoutParam);
			RelativeLayout.LayoutParams layoutParam2 = (RelativeLayout.LayoutParams)mWosView.getLayoutParams();
			layoutParam2.setMargins(0, 40, 0, 0);
			mWosView.setLayoutParams(layoutParam2);
			mWosView.setImageResource(R.drawable.head_middle_icon2);
			mLoginPageLayout.setBackgroundResource(R.drawable.loginbg_2);
			
			TextView unitCodeTv = (TextView)findViewById(R.id.textXid);
			TextView userNameTv = (TextView)findViewById(R.id.textView2);
			TextView pwdTv = (TextView)findViewById(R.id.textView3);
			Button btn = (Button)findViewById(R.id.login_btn);
			TextView expTv = (TextView)findViewById(R.id.exper_tv);
			TextView regTv = (TextView)findViewById(R.id.register_tv);
			TextView shareTv = (TextView)findViewById(R.id.share_tv);
			TextView weima2 = (TextView)findViewById(R.id.weima2_tv);
			unitCodeTv.setTextColor(getResources().getColor(R.color.sunny_color));
			userNameTv.setTextColor(getResources().getColor(R.color.sunny_color));
			pwdTv.setTextColor(getResources().getColor(R.color.sunny_color));
			btn.setTextColor(getResources().getColor(R.color.sunny_color));
			
			expTv.setTextColor(getResources().getColor(R.color.sunny_color));
			regTv.setTextColor(getResources().getColor(R.color.sunny_color));
			shareTv.setTextColor(getResources().getColor(R.color.sunny_color));
			weima2.setTextColor(getResources().getColor(R.color.sunny_color));
		}
		mLoginMainUi = (RelativeLayout)findViewById(R.id.Login_main_ui);
		mStartUiView = (LinearLayout)findViewById(R.id.starup_ui);
		mUnitCode = (EditText)findViewById(R.id.unitCode);
		mUserName = (EditText)findViewById(R.id.userName);
		mUserPwd = (EditText)findViewById(R.id.PWD);
		mLoginLoadingBar = (LinearLayout)findViewById(R.id.login_bar);
		//单位下拉
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, WosConstant.spinner);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 接收线程上传过来的信息
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case START_UI_FINISHED:
					// Sent two seconds after start by finishStartUi, swapping the splash view for
					// the form.
					mLoginMainUi.setVisibility(View.VISIBLE);
					mStartUiView.setVisibility(View.GONE);
					break;
				case START_LOADING:
					mLoginMainUi.setVisibility(View.INVISIBLE);
					mLoginLoadingBar.setVisibility(View.VISIBLE);
					break;
				case FINISH_LOADING:
					mLoginMainUi.setVisibility(View.VISIBLE);
					mLoginLoadingBar.setVisibility(View.GONE);
					// Only -1 and 2 produce a toast; any other arg1 just restores the form and
					// hides the loading bar.
					int flag = msg.arg1;
					switch (flag) {
					case -1:
						Toasts.toast(regJoin.this, "网络不给力！");
						break;
					case 2:
						Toasts.toast(regJoin.this,"登录信息有误！");
						break;
					}
					break;
				case WosConstant.GOT_FILE_LENGH:
					// Must arrive before any progress message, since the total is the divisor for
					// the percentage.
					mUpdateSumLengh = msg.arg1;
					break;
				case WosConstant.GOT_FILE_PROGRESS:
					mDownLoadLengh = msg.arg1;
					// Multiplying before dividing keeps precision in int arithmetic, e.g. 512 of
					// 2048 bytes gives 512*100/2048 = 25.
					int rate = mDownLoadLengh * 100 / mUpdateSumLengh;
					mPar.setMessage(new StringBuilder().append(rate).append("%").toString());
					break;
				case WosConstant.GOT_FILE_FINISH:
					Toasts.toast(regJoin.this, "下载完成！");
					break;
				case 818:
					// Fills the unit-code field with whatever text another class posts under this
					// code.
					mUnitCode.setText(msg.obj.toString());
					break;
				}
			}
		};
		// Listeners are wired before prefill and before the splash timer so the form works once it
		// becomes visible.
		button1_onClick();
		initPage();
		finishStartUi();
	}
	
	/**
	 * 进入登录界面，不显示启动页面
	 */
	void finishStartUi() {
		// The delayed message is delivered through the static handler on the main thread.
		handler.sendEmptyMessageDelayed(START_UI_FINISHED, 2000);
	}

	@Override
	protected void onDestroy() {
		// Cleared so classes posting to the static field stop reaching a destroyed activity; they
		// must null-check it.
		handler = null;
		super.onDestroy();
	}
	
	/* 初始化页面数据 */
	public void initPage()
	{
		try{
			String userInfo=getIntent().getStringExtra("user_info");
			// Expects "unit;user;password"; a missing extra or too few fields throws and is
			// swallowed, leaving fields set up to that point, e.g. "A01;138" fills unit and user
			// only.
			String[] loginFields=userInfo.split(";");
			mUnitCode.setText(loginFields[0]);
			mUserName.setText(loginFields[1]);
			// An empty third field leaves the password box unchanged.
			if (!loginFields[2].equals("")) {
				mUserPwd.setText(loginFields[2]);
			}

		}
		catch(Exception e1)
		{
					
			
		}
	}

	/**
	 * Wires every clickable view on the form; it must run after setContentView because it looks
	 * views up by id.
	 */
	public void button1_onClick() {
		Button btn = (Button) findViewById(R.id.login_btn);
		btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});

		RelativeLayout exp_view = (RelativeLayout) findViewById(R.id.exper_view);
		exp_view.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				experience();
			}
		});

		RelativeLayout reg_view = (RelativeLayout) findViewById(R.id.register_view);
		reg_view.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				reg();
			}
		});

		ImageView saoyisao = (ImageView) findViewById(R.id.saoyisao_btn);
		saoyisao.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				saoyisao();
			}
		});

		RelativeLayout share_view = (RelativeLayout) findViewById(R.id.share_view);
		share_view.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent shareIntent=new Intent(Intent.ACTION_SEND);   
			        shareIntent.setType("text/*");  
			        shareIntent.putExtra(Intent.EXTRA_TEXT, "嘿！工作竟如此轻松!\nhttp://m.company.example");  
			        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share"); 
			        // NEW_TASK flag is set on the share intent before it is wrapped in the
			        // chooser.
			        shareIntent.setFlags(Intent  .FLAG_ACTIVITY_NEW_TASK);
			        startActivity(Intent.createChooser(shareIntent, "分享")); 
			}
		});

		RelativeLayout weima2_view = (RelativeLayout) findViewById(R.id.weima2_view);
		weima2_view.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				View imgEntryView = LayoutInflater.from(regJoin.this).inflate(R.layout.ma_dialog, null);
				// The dialog is final so both click listeners below can cancel it.
				final AlertDialog dialog = new AlertDialog.Builder(regJoin.this).create();
				ImageView img = (ImageView)imgEntryView.findViewById(R.id.btnma2);
				dialog.setView(imgEntryView);
				dialog.show();

				img.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				// Tapping anywhere on the inflated view, not just the image, closes the dialog.
				imgEntryView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
					}
				});
			}
		});
	}

	// 跳到体验用界面
	public void experience() {
		Intent intent = new Intent();
		intent.setClass(regJoin.this, ExperienceActivity.class);
		startActivity(intent);
		// finish removes this screen, so Back from the experience screen does not return here.
		finish();
	}

	// 跳到注册页面
	public void reg() {
		Intent intent = new Intent();
		intent.setClass(regJoin.this, regNew.class);
		startActivity(intent);

		finish();
	}

	// 二维码扫描
	public void saoyisao() {
		Intent intent=new Intent(); 
		intent.setClass(regJoin.this,CaptureActivity.class); 
		// Marks this screen as the caller; unlike reg and experience, this screen stays on the
		// back stack.
		intent.putExtra("laiyuan", "regJoin");
		this.startActivity(intent); 
	}

	/**
	 * Frames any text as "LZ" + byte length padded to at least four digits + text, e.g. "abc"
	 * gives "LZ0003abc".
	 */
	public static char[] getSendStr2(String sendStr) {

		String sendBody = sendStr;
		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setMinimumIntegerDigits(4);

		formatter.setGroupingUsed(false);
		// The prefix counts bytes but the text is copied as chars, so with UTF-8 "中" gets prefix
		// "0003" while adding only one char.
		String bodyLen = formatter.format(sendBody.getBytes().length);

		char[] bodyChars = (bodyLen + sendBody).toCharArray();

		int bodylen = bodyChars.length;

		char[] sendStrs = new char[bodylen + 2];
		sendStrs[0] = 'L';
		sendStrs[1] = 'Z';
		for (int i = 0; i < bodylen; i++) {
			sendStrs[i + 2] = bodyChars[i];
		}
		return sendStrs;
	}
	
	public void login()
	{
		EditText reg_dw = (EditText)findViewById(R.id.unitName);
		EditText reg_xm = (EditText)findViewById(R.id.uName);
		// 登录信息非空判断
		if (reg_xm.getText().toString().equals("") || mUnitCode.getText().toString().equals("") || mUserPwd.getText().toString().equals("") || mUserName.getText().toString().equals(""))
		{
			Toast.makeText(regJoin.this, "所有项都必须填写！！",2).show();

		}
		else if(reg_xm.length()<2 || reg_xm.length()>4 )
		{
			Toast.makeText(regJoin.this, "请填写真实姓名！！",2).show();
		}
		else if (mUnitCode.length()<2 || mUnitCode.length()>18)
		{
			Toast.makeText(regJoin.this, "单位代码必须2—18位！",2).show();
		}
		else if (mUserPwd.length()<6 || mUserPwd.length()>18)
		{
			Toast.makeText(regJoin.this, "密码必须6—18位！",2).show();

		}
		else if (mUserName.length() != 11)
		{
			Toast.makeText(regJoin.this, "用户名应填写手机号码！！",2).show();

		}
		else
		{
			// 网络链接，启用登录界面提示
			
			Toast.makeText(regJoin.this, "正在进入，请稍后！",2).show();


			// 请求在线程里发出，界面不等服务器
			new Thread() {
				public void run() {
			// Parameter names and values pair up by index, so both arrays must keep the same
			// order.
			String[] arrParaName={"unitCode","password","mobi","unitName","userName"};
			String[] arrPataValue={mUnitCode.getText().toString(),mUserPwd.getText().toString(),mUserName.getText().toString(),reg_dw.getText().toString(),reg_xm.getText().toString()};
			WosWebServiceTool wosWebServiceTool=new WosWebServiceTool();
			String xml;
			try
			{
				 String uurl="http://portal.company.example/Common/WosWebservices/Mobuserreg.aspx?";
				 xml=wosWebServiceTool.getWosWebServiceXml(uurl,arrParaName,arrPataValue);
				
				// A reply is treated as success only when its first ';' field is "ok"; the fourth
				// field is used as the unit code.
				String[] arrS = xml.split(";");
				if(arrS[0].equals("ok"))
				{
					
					// Record layout is unit code, mobile, password, "no", each ending in ';',
					// matching the split in initPage.
					String wS=arrS[3] + ";" + mUserName.getText().toString() + ";";
					wS=wS+mUserPwd.getText().toString()+";";
					wS = wS + "no;";
					writeFileData("logininfo.txt", wS);
					String okInfo="注册成功！！\r\n单位代码："+arrS[3]+"\r\n用户名：";
					okInfo+=mUserName.getText().toString()+"\r\n";
					Intent intent=new Intent();
					intent.setClass(regJoin.this, wos.class);
					startActivity(intent);
					// This screen is closed after the next activity starts, so Back does not
					// return to registration.
					finish();
				}
				else
				{
					// Any non-ok reply is shown to the user exactly as received.
					Toasts.toast(regJoin.this, ""+xml);
				}
			}
			catch(Exception e)
		{
				// Network errors and replies with fewer than four fields both land here.
				Toasts.toast(regJoin.this, "服务器未响应，请稍后再试");
		}
				}
			}.start();
			

		}

	}
	

	
	//写文件
	public void writeFileData(String fileName,String message){   
	    // MODE_PRIVATE replaces the file's contents each call; try-with-resources closes the
	    // stream even when the write fails.
	    try (FileOutputStream fout = openFileOutput(fileName,MODE_PRIVATE)){    
	         byte [] bytes = message.getBytes();       
	         fout.write(bytes);    
	         }    
	         catch(Exception e){       
	             e.printStackTrace();  
	             }  

	}
	
	//读文件
	public String readFileData(String fileName){     
	    // Returns "" when the file is missing or unreadable, so callers cannot tell that apart
	    // from an empty file.
	    String res="";   
	    try{      
	        FileInputStream fin = openFileInput(fileName); 
	        // available() is taken as the whole file size and a single read fills the buffer.
	        int length = fin.available();
	        byte [] buffer = new byte[length];  
	        fin.read(buffer);      
	        res = EncodingUtils.getString(buffer, "UTF-8");    
	        fin.close();    
	        }     
	    catch(Exception e){     
	        e.printStackTrace();  
	      }   
	    return res;  
	} 
	
	/**
	 * Builds the body "100|1|unit|user|pwd|1|2|ver" and frames it like getSendStr2, e.g. unit
	 * "AB", user "u", pwd "p", ver "3" gives "LZ0018100|1|AB|u|p|1|2|3".
	 */
	public static char[] getSendStr(String unitCode,String userName,String passwd,String myver) {

		String sendBody = "100" + "|1|" + unitCode
				+ "|" + userName + "|" + passwd + "|1|2|" +myver;
		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setMinimumIntegerDigits(4);

		formatter.setGroupingUsed(false);
		// Lengths above 9999 bytes simply use more digits, because only a minimum digit count is
		// set.
		String bodyLen = formatter.format(sendBody.getBytes().length);

		char[] bodyChars = (bodyLen + sendBody).toCharArray();

		int bodylen = bodyChars.length;

		char[] sendStrs = new char[bodylen + 2];
		sendStrs[0] = 'L';
		sendStrs[1] = 'Z';
		for (int i = 0; i < bodylen; i++) {
			sendStrs[i + 2] = bodyChars[i];
		}
		return sendStrs;
	}

	public String[] splitPackage(String packages) {
		// The pipe is escaped because split takes a regular expression and a bare "|" would split
		// between every character.
		return packages.split("\\|");
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Stores the zero-based position of the selected spinner item.
		mUserLoginState = position;
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}
	@Override
	public void onClick(View v) {
		// The logo and the header image each open a web page in the default viewer through
		// ACTION_VIEW.
		switch (v.getId()) {
		case R.id.bralavia_logo:
			Intent intent=new Intent(); 
            intent.setAction("android.intent.action.VIEW"); 
            Uri  content_url = Uri.parse("http://www.company.example/"); 
            intent.setData(content_url); 
            startActivity(intent);
			break;
		case R.id.head_middle_img:
			Intent intent1=new Intent(); 
            intent1.setAction("android.intent.action.VIEW"); 
            Uri  content_url1 = Uri.parse("http://portal.company.example"); 
            intent1.setData(content_url1); 
            startActivity(intent1);
			break;

		}
	}
}

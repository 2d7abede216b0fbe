/*
 * Runs the sign-up screen. It prefills the device's phone number, sends a six-digit code through
 * the sendSms web method, and registers through Reg2 only when the typed code matches the code
 * that was sent. The get-code button also serves as the countdown label: startCount's timer thread
 * lowers count and posts what 2 to regnewhandler, which repaints the label and puts "获取" back at
 * zero. A successful registration stores the unit code, mobile and password in logininfo.txt and
 * returns to the wos activity.
 */
package bralavia.wos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alsalia.webservice.WosWebService;
import com.alsalia.webservice.WosWebServiceTool;

import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

/** 
 * 用户注册窗体
 * @extends Activity
 */
public class regNew extends Activity {
	/**
	 * android的消息处理器，用于处理多线程间的交互
	 */
	public static Handler regnewhandler;
	
	/**
	 * Holds the code from the last send that answered "ok". It stays null until then, so xreg
	 * turns down every code typed before a successful send.
	 */
	public String smsCode;
	
	Button btnCode;
	
	/**
	 * WebView加载时显示的图像
	 */
	private View mLoadingView;
	/**
	 * 用于显示网页的窗体
	 */
	private WebView web_content;
	
	/** 计时器对象 */
	private Timer timer;
	/** 计时器内部任务 */
	private TimerTask timerTask;
	
	/**
	 * Seconds left on the countdown. The timer thread lowers it, and regnewhandler reads it and
	 * resets it on the main thread.
	 */
	int count = 30;
	/**
	 * 创建窗体时，执行的代码
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置心窗体的布局文件
		setContentView(R.layout.reg_new);

		View v = findViewById(R.id.title_bar);
		if (WosApplication.getmVersionType() == 2) {
			v.setBackgroundResource(R.drawable.title_bar_bg_2);
		} 
		button1_onClick();
		try{  
			TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		    String phoneNo = tm.getLine1Number();
		    // A 14-character number loses its first three characters, which leaves the 11 that the
		    // mobile checks need. Any failure here, a null number included, leaves the field as
		    // the layout set it.
		    if(phoneNo.length()==14)
		    	phoneNo = phoneNo.substring(3);
		    EditText phoneEdit = (EditText) findViewById(R.id.reg_mobi);
		    phoneEdit.setText(phoneNo);
		}
		catch(Exception e){
			
		}
		regnewhandler = new Handler() {  	
			public void handleMessage(Message msg) {
					if (msg.what == 1) {
						web_content.setVisibility(View.VISIBLE);
						mLoadingView.setVisibility(View.GONE);
					}else if (msg.what == 2) {
						// 倒计时显示，结束后恢复按钮
						if(count>0)
							btnCode.setText(count+"");
						else{
							// The first tick fires at once and takes count to 29, so the label
							// shows 29 down to 1. The 30th tick, about 29 seconds in, takes count
							// to 0. That puts "获取" back so xbtnCode acts again, stops the timer
							// and resets count to 30.
							btnCode.setText("获取");
							timer.cancel();
							count = 30;
						}
							
					}
				}
		};
	}
	
	/**
	 * 注册按钮点击事件要触发的代码
	 */
	public void button1_onClick() {
		Button registerBtn = (Button)findViewById(R.id.register_btn);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			//重写按钮点击事件处理代码，该方法默认要被执行
			public void onClick(View v) {
				xreg();
			}
		});
		// btnCode is kept as a field because both the countdown handler and xbtnCode use it.
		btnCode = (Button) findViewById(R.id.button1);
		btnCode.setOnClickListener(new View.OnClickListener() {
			//重写按钮点击事件处理代码，该方法默认要被执行
			public void onClick(View v) {
				xbtnCode();
			}
		});
		Button reg_back_btn = (Button)findViewById(R.id.reg_back_btn);
		reg_back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//创建Intent对象
				Intent intent = new Intent();
				Class<?> TClass;
				TClass = wos.class;
				//设置Intent对象，要指向的目标类为TClass
				intent.setClass(regNew.this, TClass);
				//启动intent
				startActivity(intent);
				// finish takes this screen off the back stack, so pressing back in wos does not
				// come back to the form.
				finish();
			}
		});
	}
	
	public void xbtnCode(){
		
		
		// The check against the idle label makes presses during a countdown do nothing, because
		// the label then holds a number.
		if(btnCode.getText().equals("获取")){
			EditText reg_mobi = (EditText)findViewById(R.id.reg_mobi);
			TextView showMsg = (TextView)findViewById(R.id.textXid);
			TextView reg_mobiErr = (TextView)findViewById(R.id.reg_mobiErr);
			TextView reg_nameErr = (TextView)findViewById(R.id.reg_nameErr);
			
			showMsg.setText("");
			reg_mobiErr.setText("");
			reg_nameErr.setText("");
			//手机号码长度验证
			if(reg_mobi.length() != 11){
				showMsg.setText("手机号码不正确");
				reg_mobiErr.setText("**");
				return;
			}
			
			// Only the first two digits are checked, and they must be 13 to 19. So 13812345678
			// passes and 12812345678 is turned down.
			String sjprv2 = reg_mobi.getText().toString().substring(0, 2);
			if(!(sjprv2.equals("13") || sjprv2.equals("14") || sjprv2.equals("15") || sjprv2.equals("16") || sjprv2.equals("17") || sjprv2.equals("18") || sjprv2.equals("19"))){
				showMsg.setText("手机号码不正确");
				reg_mobiErr.setText("**");
				return;
			}
			// The countdown starts before the web call, so the button stays locked for the full
			// count even when the send fails.
			startCount();
			/* 生成六位随机验证码 */
			int randomCode = new SecureRandom().nextInt(900000)+100000; 
			
			// nextInt(900000)+100000 gives a value from 100000 to 999999, always six digits. It
			// goes to sendSms as the "password" parameter beside the mobile.
			String[] arrParaName = {"mobi","password"};
			String[] arrPataValue = {reg_mobi.getText().toString(),randomCode+""};
			WosWebService wosWebService=new WosWebService();
			wosWebService.setWebServiceAsmx("LoginWeb.asmx");
			wosWebService.setMethodName("sendSms");
			
			WosWebServiceTool wosWebServiceTool= new WosWebServiceTool();
			String xml;
			try {
				xml = wosWebServiceTool.getWosWebServiceXml(wosWebService,arrParaName, arrPataValue);
				// The reply is split on ";". Only a first field of "ok" records the code, and any
				// other reply is shown to the user as it came.
				String[] arrS = xml.split(";");
				if(arrS[0].equals("ok")){
					smsCode = randomCode+"";
				}
				else{
					showMsg.setText(xml+"");
					
				}
			} catch (Exception e) {
				showMsg.setText("服务器未响应，请稍后再试"+e.getMessage());
				
			}
		}
		
	}
	/**
	 * Each call builds a new Timer that fires at once and then every 1000 ms. The handler reads
	 * count directly rather than arg1.
	 */
	public void startCount(){
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
			    count--;
				/* 发送Message消息到UIHandler */
				Message message = new Message();
				message.what = 2;
				message.arg1 = count;
				regnewhandler.sendMessage(message);
			}
		};	
		timer.schedule(timerTask, 0, 1000);
	}
	
	public void xreg(){
		
		EditText reg_mobi = (EditText)findViewById(R.id.reg_mobi);
		EditText reg_dw = (EditText)findViewById(R.id.reg_dw);
		EditText reg_xm = (EditText)findViewById(R.id.reg_xm);
		EditText reg_name = (EditText)findViewById(R.id.reg_name);
		EditText reg_password = (EditText)findViewById(R.id.reg_password);
		EditText reg_mobi_code = (EditText)findViewById(R.id.reg_mobi_code);
		
		TextView showMsg = (TextView)findViewById(R.id.textXid);
		TextView reg_mobiErr = (TextView)findViewById(R.id.reg_mobiErr);
		TextView reg_nameErr = (TextView)findViewById(R.id.reg_nameErr);
		
		showMsg.setText("");
		reg_mobiErr.setText("");
		reg_nameErr.setText("");
		// The checks run in order and stop at the first failure. All four fields must be filled;
		// unit name is 2–50 characters, real name 2–4, unit code 4–18 and password 6–18. The
		// mobile and SMS-code checks come last.
		if(reg_dw.getText().toString().equals("") || reg_xm.getText().toString().equals("") ||
		   reg_name.getText().toString().equals("") || reg_password.getText().toString().equals("")){
			Toast.makeText(this, "所有项都必须填写！！", 2).show();
			return;
		}
		
		//小于2位的验证
		if(reg_dw.length()<2 || reg_dw.length()>50){
			Toast.makeText(this, "请填写正确的单位名称", 2).show();
			return;
		}
		if(reg_xm.length()<2 || reg_xm.length()>4){
			Toast.makeText(this, "请填写真实姓名！！", 2).show();
			return;
		}
		if(reg_name.length()<4 || reg_name.length()>18){
			Toast.makeText(this, "单位代码必须4—18位！",  2).show();
			reg_nameErr.setText("**");
			return;
		}
		if(reg_password.length()<6 || reg_password.length()>18){
			Toast.makeText(this, "密码必须6—18位！", 2).show();
			return;
		}
		if(reg_mobi.length() != 11){
			showMsg.setText("手机号码不正确");
			reg_mobiErr.setText("**");
			return;
		}
		
		String sjprv2 = reg_mobi.getText().toString().substring(0, 2);
		if(!(sjprv2.equals("13") || sjprv2.equals("14") || sjprv2.equals("15") || sjprv2.equals("16") || sjprv2.equals("17") || sjprv2.equals("18") || sjprv2.equals("19"))){
			showMsg.setText("手机号码不正确");
			reg_mobiErr.setText("**");
			return;
		}
		// equals against a null smsCode is false, so nothing is registered until a code send has
		// succeeded.
		if(!reg_mobi_code.getText().toString().equals(this.smsCode)){
			showMsg.setText("验证码不正确！");
			return;
		}
		showMsg.setText("正在注册请稍后！！");
		
		// Reg2 takes the values by position, so the two arrays must stay aligned. userID takes the
		// unit code field and userName takes the real name.
		String[] arrParaName = {"userID","password","mobi","unitName","userName"};
		String[] arrPataValue = {reg_name.getText().toString(),reg_password.getText().toString(),reg_mobi.getText().toString(),reg_dw.getText().toString(),reg_xm.getText().toString()};
		WosWebService wosWebService=new WosWebService();
		wosWebService.setWebServiceAsmx("LoginWeb.asmx");
		wosWebService.setMethodName("Reg2");
		
		WosWebServiceTool wosWebServiceTool= new WosWebServiceTool();
		String xml;
		try {
			xml = wosWebServiceTool.getWosWebServiceXml(wosWebService,arrParaName, arrPataValue);
			String[] arrS = xml.split(";");
			if(arrS[0].equals("ok")){
				String wS = "";
				// On "ok" the fourth field is the unit code. A reply with fewer than four fields
				// throws here and ends up in the catch below.
				wS+=arrS[3] + ";";
				wS+=reg_mobi.getText().toString() + ";";
				wS+=reg_password.getText().toString() + ";";
				wS+= "no;";
				
				// For unit code U001, mobile 13812345678 and password abc123, the stored text is
				// "U001;13812345678;abc123;no;".
				writeFileData("logininfo.txt", wS);
				String okInfo = "注册成功！！\r\n";
				okInfo+="单位代码：";
				okInfo+=arrS[3] + "\r\n";
				okInfo+="用户名：";
				okInfo+=reg_mobi.getText().toString() + "\r\n";

				showMsg.setText("注册成功！！");
				//创建Intent对象
				Intent intent = new Intent();
				Class<?> TClass;
				TClass = wos.class;
				//设置Intent对象，要指向的目标类为TClass
				intent.setClass(this, TClass);
				//启动intent
				this.startActivity(intent);
				finish();
			}
			else{
				showMsg.setText(""+xml);
				
			}
		} catch (Exception e) {
			showMsg.setText("服务器未响应，请稍后再试"+e.getMessage());
			
		}
		
	}
	public void writeFileData(String fileName,String message){
		// MODE_PRIVATE replaces any earlier contents. Failures are only logged, so callers carry
		// on as if the write had worked.
		try (FileOutputStream fout = openFileOutput(fileName, MODE_PRIVATE)){
				byte [] bytes = message.getBytes();
				fout.write(bytes);
			}
			 catch(Exception e){
				e.printStackTrace();
			}
	}

}

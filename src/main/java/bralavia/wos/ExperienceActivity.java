/*
 * Demo sign-in screen that logs into the chat server with a fixed demo unit code and password,
 * under a user name picked from a radio group, after the phone number has been proven. If the
 * device reports its own number, the login button sends that number to the web service directly.
 * Otherwise the user types a number and requests an SMS code, and a content observer on the SMS
 * inbox fills the code in before it is checked. Web calls run on worker threads and report back to
 * mHandler with a result code. A "100" reply leads to login(), which stores its socket, writer and
 * reader in WosApplication for the next activity.
 */
package bralavia.wos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alsalia.common.Base64;
import com.alsalia.common.FileUtils;
import com.alsalia.common.MyRadioGroup;
import com.alsalia.common.UserInfo;
import com.alsalia.common.WosConstant;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class ExperienceActivity extends Activity implements View.OnClickListener{
	/**
	 * Created in onCreate on the main thread, so every worker thread posts its result here and all
	 * view changes happen on the UI thread.
	 */
	private Handler mHandler;
	
	//短信接受
	private SMSBroadcastReceiver mSMSBroadcastReceiver;
	//短信内容观察者
	private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * At most one observer is registered at a time: it is replaced on each successful code request
	 * and unregistered in onDestroy.
	 */
	private SmsObserver smsObserver;
	// loading
	private LinearLayout mLoadingView;
	
	private Button mGoLoginBtn;
	private Button mGotCheckNumBtn;
	private Button mBackButton;
	private EditText mExpPhoneEdit, mExpCheckNumEdit;
	private MyRadioGroup mRadioGroup;
	private LinearLayout mCheckView;
	/**
	 * Empty when the device reports no usable number, which makes initView choose the manual
	 * SMS-code path.
	 */
	private String mUserPhoneNum;
	private TextView mPhoneTv;
	/**
	 * Values of Message.what that mHandler handles.
	 */
	private static final int GOT_SMSNUM_FINISH = 1, CHECK_SMSNUM_FINISH=2,SEND_PHONE_FINISH=3, START_LOADING=4, FINISH_LOADING=5; 
	// 测试用户信息
	private String mUnitCode = "demo";
	/**
	 * Changed by OnCheckedChangeListenerImp when a role is picked; login() sends whatever value it
	 * holds when its thread runs.
	 */
	private String mUserName = "workerA";
	private String mUserPsw = "<demo-password>";
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.experience_activity);
        initView();
        mHandler = new Handler(){
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch(msg.what)
				{
				case GOT_SMSNUM_FINISH:
					
						String receiveCode = (String)msg.obj;
						 
						// Only a "100" reply starts watching the inbox; any other reply is dropped
						// without a message to the user.
						if(receiveCode.equals("100"))
						{
							Toast.makeText(ExperienceActivity.this, "正在向手机发送验证码..", 2).show();
							//注册短信内容观察者
							if (smsObserver != null)
								getContentResolver().unregisterContentObserver(smsObserver);
							// Here this is the Handler itself, so the observer's onChange, and
							// with it doReadSMS, runs on the main thread where touching the code
							// field is allowed.
							smsObserver = new SmsObserver(this);
							Uri SMSUri = Uri.parse("content://sms/inbox");
							// notifyForDescendants is true, so changes to individual messages
							// under the inbox URI also fire the observer.
							getContentResolver().registerContentObserver(SMSUri, true, smsObserver);
						}
					break;
				case CHECK_SMSNUM_FINISH:
					String returnCode = (String)msg.obj;
					// Codes 100, 101 and 102 mean success, wrong code and expired code; any other
					// reply is ignored silently.
					if(returnCode.equals("100"))
					{
						Toast.makeText(ExperienceActivity.this, "校验成功正在登录..", 2).show();
						login();
					}
					else if(returnCode.equals("101"))
					{
						Toast.makeText(ExperienceActivity.this, "验证码错误", 2).show();		
					}
					else if(returnCode.equals("102"))
					{
						Toast.makeText(ExperienceActivity.this, "验证码已过期，请重新获取", 2).show();
					}
					break;
				// Reply to the direct phone-number request, which is used when the device supplied
				// its own number.
				case SEND_PHONE_FINISH:
					String sendFinishCode = (String)msg.obj;
					if(sendFinishCode.equals("100"))
					{
						login();
					}
					break;
				case START_LOADING:
					mLoadingView.setVisibility(View.VISIBLE);
					break;
				// arg1 holds the status set in login(). Status 1 needs nothing here because
				// login() has already switched activities. Statuses 2 to 4 show a user-info error,
				// and -1 means the connection or the reading of the reply failed.
				case FINISH_LOADING:
					mLoadingView.setVisibility(View.GONE);
					int finishAction = msg.arg1;
					switch(finishAction)
					{
					case 1:
						break;
					case 2:
						Toast.makeText(ExperienceActivity.this, "用户信息不正确", 2).show();
						break;
					case 3:
						Toast.makeText(ExperienceActivity.this, "用户信息不正确", 2).show();
						break;
					case 4:
						Toast.makeText(ExperienceActivity.this, "用户信息不正确", 2).show();
						break;
					case -1:
						Toast.makeText(ExperienceActivity.this, "服务器异常", 2).show();
						break;
					}
					break;
				}
			}
		};
    }
    
    @Override
    protected void onDestroy() {
    	// Unregisters the observer so the content resolver stops calling into an activity that is
    	// gone.
    	if (smsObserver != null)
    		getContentResolver().unregisterContentObserver(smsObserver);
    	super.onDestroy();
    }
    
    /**
     * Binds the views and chooses between the two flows. With a known phone number, the
     * code-request controls are hidden and the number is only displayed.
     */
    void initView()
    {
    	View v=findViewById(R.id.title);
    	// Version type 2 selects an alternate title bar background.
    	if(WosApplication.getmVersionType()==2)
    	{
    		
    		v.setBackgroundResource(R.drawable.title_bar_bg_2);
    	}
    	mRadioGroup = (MyRadioGroup) ExperienceActivity.super.findViewById(R.id.role);
    	mRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListenerImp());
    	
    	mGotCheckNumBtn = (Button) findViewById(R.id.got_checknum);
    	mGotCheckNumBtn.setOnClickListener(this);
    	
    	mGoLoginBtn = (Button) findViewById(R.id.exp_login);
    	mGoLoginBtn.setOnClickListener(this);
    	
    	mCheckView = (LinearLayout)findViewById(R.id.check_view);
    	
    	mExpPhoneEdit = (EditText)findViewById(R.id.exp_mobi);
    	mExpCheckNumEdit = (EditText)findViewById(R.id.check_code);
    	
    	mPhoneTv=(TextView)this.findViewById(R.id.phone_tv);
    	
    	//获取手机号码
    	mUserPhoneNum = getUserPhone();
    	// The mCheckView visibility set here is what onClick later tests to pick the login path.
    	if(!mUserPhoneNum.equals(""))
    	{
        	mGotCheckNumBtn.setVisibility(View.GONE);
        	mCheckView.setVisibility(View.GONE);
        	mExpPhoneEdit.setVisibility(View.GONE);
        	mPhoneTv.setVisibility(View.VISIBLE);
        	mPhoneTv.setText(mUserPhoneNum);
    	}
    	else
    	{
    		mExpPhoneEdit.setVisibility(View.VISIBLE);
    		mPhoneTv.setVisibility(View.GONE);
        	mGotCheckNumBtn.setVisibility(View.VISIBLE);
        	mCheckView.setVisibility(View.VISIBLE);
    	}
    	mLoadingView = (LinearLayout)findViewById(R.id.login_bar);
    	
    	this.mBackButton = (Button)this.findViewById(R.id.reg_back_btn);
        // Back returns to the wos activity and finishes this one, so this screen leaves the back
        // stack.
        this.mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(ExperienceActivity.this, wos.class);
					startActivity(intent);
					ExperienceActivity.this.finish();
			}
		});
    }
    
    /**
     * Keeps the TelephonyManager line number only when it is exactly 14 characters long, and drops
     * its first three characters. A 14-character value therefore becomes 11 characters, the same
     * length required for typed numbers. Null or any other length gives an empty string.
     */
    public String getUserPhone() {
    	String phoneNum = "";
    	TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    	String phoneNo= tm.getLine1Number();
    	if(phoneNo != null && phoneNo.length()==14)
    	{
    		phoneNum=phoneNo.substring(3);
    	}
		return phoneNum;
	}
    
    
    
    public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.got_checknum:
			final String phoneNum = mExpPhoneEdit.getText().toString().trim();
			// Requires exactly 11 characters after trimming; the length test also covers the empty
			// case.
			if(!(phoneNum.equals(""))&&phoneNum.length()==11)
			{
				Thread gotCheckNumThread = new Thread(){
					public void run()
					{
						// The network call runs off the main thread. A failure only prints the
						// stack trace and sends no result message, so the UI stays as it is.
						String url = "http://demo-login.example/Common/WosWebservices/demoLogin.aspx?ac=sms&mobi="+phoneNum;
						try {
							String returnCode = NetworkTool.getOnceContent(url);
							
							Message msg = new Message();
							msg.what = GOT_SMSNUM_FINISH;
							msg.obj = returnCode;
							mHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				gotCheckNumThread.start();
			}
			else {
				Toast.makeText(this, "请输入正确的手机号", 2).show();
			}
			break;
		case R.id.exp_login:
			//检验验证码
			if(mCheckView.getVisibility()==View.GONE){
				// A hidden check view means the device number was found, so that number is sent
				// directly without any code.
				Thread sendPhoneThread=new Thread(){
					public void run()
					{
						String url = "http://demo-login.example/Common/WosWebservices/demoLogin.aspx?ac=mobi&mobi="+mUserPhoneNum;
						try {
							String returnCode = NetworkTool.getOnceContent(url);
							Message msg = new Message();
							msg.what = SEND_PHONE_FINISH;
							msg.obj = returnCode;
							mHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				sendPhoneThread.start();
			}
			else{
				// Blocks the request while the code field is empty, which it is until the user
				// types a code or doReadSMS fills one in.
				if(mExpCheckNumEdit.getText().toString().trim().equals("")){
					Toast.makeText(this, "请填入验证码", 2).show();
				}
				else{
					Thread checkSMSThread = new Thread(){
						public void run()
						{
							// The fields are read when the worker thread runs, so the number and
							// code present at that moment are what gets checked.
							String phoneNum = mExpPhoneEdit.getText().toString().trim();
							String checkNum = mExpCheckNumEdit.getText().toString().trim();
							String url = "http://demo-login.example/Common/WosWebservices/demoLogin.aspx?ac=chksms&mobi="
								+phoneNum+"&code="+checkNum;
							
							try {
								String returnCode = NetworkTool.getOnceContent(url);
								Message msg = new Message();
								msg.what = CHECK_SMSNUM_FINISH;
								msg.obj = returnCode;
								mHandler.sendMessage(msg);
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					};
					checkSMSThread.start();
				}
			}
			break;
		}
	}
    
    /**
     * Runs the socket login on a worker thread and always ends with a FINISH_LOADING message from
     * the finally block, whether it succeeds or not. Order matters: the credentials are sent, the
     * first reply is read and split, and only then are the follow-up requests written.
     */
    public void login()
	{
        Thread loginThread = new Thread()
        {
        	public void run()
        	{
        		//开始登录，发送通知改变UI
        		mHandler.sendEmptyMessage(START_LOADING);
        		
        		String[] revStrs = null;
        		WosApplication wosApplication = (WosApplication)getApplication();
				try {
					// The socket and its streams are handed to WosApplication as soon as they are
					// opened, so later screens reuse this connection.
					Socket socket = new Socket(WosConstant.SOCKET_IP,WosConstant.SOCKET_PORT);
					wosApplication.setmSocket(socket);
    				PrintWriter out = new PrintWriter(
							new BufferedWriter(new OutputStreamWriter(
									socket.getOutputStream(), "gb2312")), true);
					wosApplication.setmOut(out);
					
    				// The password is sent Base64-encoded inside the string built by
    				// wos.getSendStr, whose final argument is left empty.
    				String encodeUserPsw = Base64.encode(mUserPsw.getBytes());//编码
    				// 拼成一串字符
    				char[] sendS = wos.getSendStr(mUnitCode, mUserName,
							encodeUserPsw, "");
					out.println(sendS);
					
					// 获取输入流
					DataInputStream serverIn = new DataInputStream(
							socket.getInputStream());
					wosApplication.setmServerIn(serverIn);
					
    				// 读取字符串
					byte[] b = new byte[4096];
					// One read of at most 4096 bytes is taken as the whole login reply and decoded
					// as GBK; outgoing text uses the GB2312 writer above.
					serverIn.read(b, 0, 4096); // 读取第一次的登录返回
					String loginRevStr = new String(b, "gbk").trim();
	
					revStrs = FileUtils.myLoginRevSplit(loginRevStr);

					// Written only after the reply has been read, so it never goes out before the
					// login answer arrives.
					out.println(wos.getSendStr2("100|9|"));
				} catch (Exception e) {
					e.printStackTrace();
					// 出错的连接不再使用，关掉它
					try { wosApplication.getmSocket().close(); } catch (Exception ce) {}
				} finally {
					// 结束loading，准备转页面
					Message msg = new Message();
					msg.what = FINISH_LOADING;
					// revStrs stays null when anything in the try block failed, including the
					// socket connect, so the screen reports -1.
					if( revStrs == null ){ //登录出错
						msg.arg1 = -1;
					}
					else { // 正常登录
						// Index 2 of the split reply is the status and becomes arg1; indexes 3 to
						// 6 are read only when the status is "1".
						msg.arg1 = Integer.parseInt(revStrs[2]);
						if( revStrs[2].equals("1")){ // 登录成功，保存用户信息
							UserInfo userInfo = new UserInfo();
							userInfo.setmUserLoginName(mUserName);// 用户名
							userInfo.setmUserId(Integer.parseInt(revStrs[3]));// 用户id
							userInfo.setmUstatePhone(Integer.parseInt(revStrs[4]));// 用户状态（手机）
							userInfo.setmName(revStrs[5]);// 用户姓名
							userInfo.setmIsFixPsw(Integer.parseInt(revStrs[6]));// 是否固定密码
							userInfo.setmUserPsw(mUserPsw);
							userInfo.setmUserUnicode(mUnitCode);

							// 和登录页一样，要单位名称和部门
							PrintWriter out = wosApplication.getmOut();
							// These requests go through the writer stored in WosApplication, which
							// is the same connection that WosMainActivity inherits.
							out.println(wos.getSendStr2("102|/0"));
							out.println(wos.getSendStr2("101|0|"));
							
							// 准备转页面
							Intent intent = new Intent();
							intent.setClass(ExperienceActivity.this, WosMainActivity.class);
							// The FLG value 1 and the user_info extra carry the demo user to
							// WosMainActivity; finish() then removes this screen.
							intent.putExtra("FLG", 1);
							intent.putExtra("user_info", userInfo);
							startActivity(intent);
							ExperienceActivity.this.finish();
						}
					}
					// Sent after the activity switch as well, which hides the loading view.
					mHandler.sendMessage(msg);
				}
        	}
        };
        loginThread.start();
	}
    
    /**
     * Reads only the newest unread inbox message, found by sorting on date descending. If its body
     * contains the service's marker text, the text between the first full-width colon and the
     * first full-width comma is copied into the code field. A body "...：123456，..." gives
     * "123456". If either mark is missing, substring throws and the catch leaves the field
     * unchanged.
     */
    public void doReadSMS()
    {
    	Cursor c = managedQuery(Uri.parse("content://sms/inbox"), new String[] { "_id", "address", "body", "read" }, "read=?", new String[]{"0"},  "date desc");
    	if( c!= null )
    	{
	    	c.moveToFirst();
	    	if (c.moveToFirst()) 
	    	{
	    		String smsbody=c.getString(c.getColumnIndex("body"));
	    		if (smsbody.contains("demo-login.example"))
	    		{
	    			try 
	    			{
	    				String code=smsbody.substring(smsbody.indexOf("：")+1, smsbody.indexOf("，"));
	    				mExpCheckNumEdit.setText(code);
	    			} catch (Exception e) {}
	            }
        	}
    	}
    }
    
    
    /**
	 * 单选按钮RadioButton事件
	 */
	public class OnCheckedChangeListenerImp implements MyRadioGroup.OnCheckedChangeListener {
		/**
		 * Maps each radio id to a fixed user name; an unknown id keeps the previous name.
		 */
		public void onCheckedChanged(MyRadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.workerA:
				mUserName = "workerA";
				break;
			case R.id.workerB:
				mUserName = "workerB";
				break;
			case R.id.workerC:
				mUserName = "workerC";
				break;
			case R.id.workerD:
				mUserName = "workerD";
				break;
			case R.id.managerA:
				mUserName = "managerA";
				break;
			case R.id.managerB:
				mUserName = "managerB";
				break;
			case R.id.managerC:
				mUserName = "managerC";
				break;
			case R.id.admin:
				mUserName = "admin";
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 监听短信内容改变的观察者
	 */
	class SmsObserver extends ContentObserver {

		/**
		 * The handler passed in decides which thread onChange is delivered on.
		 */
		public SmsObserver(Handler handler) {
			super(handler);
		}

		/**
		 * 接到短信时
		 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			//执行扫描内容的方法
			doReadSMS();
		}
	}
    
}

/*
 * Lets the signed-in user change the password. onClick checks the form on the UI thread, then a
 * background thread sends the new password with the encoded current credentials to the server and
 * posts FIX_SUCCESS or FIX_FAIL to the static mPswFixHander. On success the handler updates the
 * in-memory user, loads a cache-removal page in a hidden WebView, rewrites the password in
 * logininfo.txt and closes the screen. mIsFixing blocks a second submit until a reply or an error
 * arrives.
 */
package bralavia.wos;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.util.Toasts;
import com.alsalia.common.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.NumberFormat;

import org.apache.http.util.EncodingUtils;

public class PasswordFixActivity extends Activity implements
		View.OnClickListener {

	/** Members */
	private WosApplication application;
	private PrintWriter mOut;
	private EditText mOldPswEditText;
	private EditText mNewPswEditText;
	private EditText mNewPswAgainEditText;
	private Button mEnsureBtn;
	private Button mExitBtn;
	private String	mNewPsw;
	private WebView webView;
	/**
	 * True from submit until the handler or the thread's catch clears it; onClick refuses new
	 * submits while it is set.
	 */
	private boolean mIsFixing;
	private String mRemoveCacheUrl="http://portal.example/Common/WosWebservices/CacheRemove.aspx?tbName=tb_Users" ;

	public static final int FIX_SUCCESS = 100;
	public static final int FIX_FAIL = 101;
	/**
	 * Static so the worker thread can post to it. Each onCreate reassigns it, so it holds the
	 * handler of the most recently created instance.
	 */
	public static Handler mPswFixHander;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fix_wd);

		application = (WosApplication) getApplication();
		mOut = application.getmOut();

		initView();

		mExitBtn = (Button) findViewById(R.id.btn_back);
		mExitBtn.setOnClickListener(this);

		mPswFixHander = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case FIX_FAIL:
					mIsFixing = false;
					Toast.makeText(PasswordFixActivity.this, "修改失败",
							2).show();
					break;
				case FIX_SUCCESS:
					mIsFixing = false;
					// mNewPsw was captured at submit time, so the session keeps the value that
					// passed the checks.
					WosMainActivity.mUserSelf.setmUserPsw(mNewPsw);
					Toast.makeText(PasswordFixActivity.this, "修改成功",
							2).show();
					webView.loadUrl(mRemoveCacheUrl);
					//更新logininfo.txt文件里的密码
					if(mNewPsw!=null&&!mNewPsw.equals("")){
						String  loginInfo=readFileData("logininfo.txt");
						String[] loginFields=loginInfo.split(";");
						// Only a file that splits into exactly four fields is rewritten. For
						// example, u;x;old;auto; gives [u, x, old, auto] because split drops the
						// trailing empty string, and it becomes u;x;new;auto;. A missing file
						// reads as empty, splits into one field and is left alone; the screen
						// closes either way.
						if(loginFields.length==4){
							String newLoginInfo=loginFields[0]+";"+loginFields[1]+";"+mNewPsw+";"+"auto;";
							writeFileData("logininfo.txt",newLoginInfo);
						}
						PasswordFixActivity.this.finish();
					}
					break;
				default:
					break;
				}
			}
		};

	}

	/**
	 * Sizes the buffer from available(), reads once and decodes the bytes as UTF-8. Any exception,
	 * such as a missing file, yields the empty string.
	 */
	public String readFileData(String fileName) {
		String res = "";
		try {
			FileInputStream fin = openFileInput(fileName);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);

			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 本地创建文件保存用户信息
	 * 
	 * @param fileName
	 * @param message
	 */
	public void writeFileData(String fileName, String message) {
		// MODE_PRIVATE replaces any earlier content; errors are printed and otherwise ignored.
		try (FileOutputStream fout = openFileOutput(fileName, MODE_PRIVATE)) {
			byte[] bytes = message.getBytes();
			fout.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void initView() {
		mOldPswEditText = (EditText) findViewById(R.id.old_psw);
		// The field starts filled with the stored password, so the old-password check in onClick
		// passes unless the user edits it.
		mOldPswEditText.setText(WosMainActivity.mUserSelf.getmUserPsw());
		mNewPswEditText = (EditText) findViewById(R.id.new_psw);
		mNewPswAgainEditText = (EditText) findViewById(R.id.new_psw_again);
		mEnsureBtn = (Button) findViewById(R.id.ensure_fix);
		mEnsureBtn.setOnClickListener(this);
		mExitBtn = (Button) findViewById(R.id.ensure_exit);
		mExitBtn.setOnClickListener(this);
		webView=(WebView)findViewById(R.id.remove_cache);
	}

	 public String getEncodeUserInfo(){
		 	int  userId=WosMainActivity.mUserSelf.getmUserId();
	        String userPsw=WosMainActivity.mUserSelf.getmUserPsw();
	    	String myUserInfo=String.valueOf(userId)+"$"+userPsw;
	    	// Uses the same double encoding as MsgNotifyActivity.encodeUrl, except the outer
	    	// padding becomes %25 instead of %; the inner pass still uses %.
	    	String encodedUserInfo = Base64.encode(Base64.encode(myUserInfo.getBytes()).replace("=", "%").trim().getBytes()).replace("=","%25").trim();
	    	return encodedUserInfo;
	 }
	 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.ensure_fix:
			// The checks run in order and stop at the first failure: submit in progress, either
			// new field under six characters, old password mismatch, new fields unequal.
			if(mIsFixing){
				Toast.makeText(PasswordFixActivity.this, "正在修改，请不要重复提交",
						2).show();
				break;
			}
			

                // 密码不能少于6位
               if (mNewPswEditText.getText().toString().length() < 6 || mNewPswAgainEditText.getText().toString().length() < 6) {
                        Toast.makeText(PasswordFixActivity.this, "密码不能少于六位",
                                        2).show();
                        break;
                }

			if (!mOldPswEditText.getText().toString().equals(WosMainActivity.mUserSelf.getmUserPsw())) {
				Toast.makeText(PasswordFixActivity.this, "原密码输入不正确", 2)
				.show();
				break;
			}
			//判断两个密码是否一致
			if (!mNewPswEditText.getText().toString()
					.equals(mNewPswAgainEditText.getText().toString())) {
				Toast.makeText(PasswordFixActivity.this, "两次密码不一致",
						2).show();
				break;
			}
			
			// Captured before the thread starts; the handler stores this value, while the thread
			// reads the field again to build the request.
			mNewPsw=mNewPswEditText.getText().toString();
			mIsFixing = true;
			new Thread(){
				@Override
				public void run(){
					try {
						
						String newPasswd = mNewPswEditText.getText().toString();										
						String attend_url = "http://portal.example/Common/WosWebservices/Attend.aspx?B1517CB2C="+getEncodeUserInfo()+"&type=91&newpwd="+URLEncoder.encode(newPasswd, "UTF-8");
						String attendReturnCode = NetworkTool.getOnceContent(attend_url);			
						// Only the exact reply ok counts as success. Any other text goes out as
						// FIX_FAIL with the reply in obj, which the handler does not read.
						if(attendReturnCode.equals("ok"))
						{
							Message message=new Message();
							message.what=FIX_SUCCESS;
							PasswordFixActivity.mPswFixHander.sendMessage(message);	
						}
						else{
							Message message=new Message();
							message.what=FIX_FAIL;
							message.obj=attendReturnCode;
							PasswordFixActivity.mPswFixHander.sendMessage(message);	
						}
					} catch (Exception e) {						
						// No handler message is sent on this path, so clearing the flag here is
						// what lets the user submit again.
						mIsFixing = false;
						Toasts.toast(PasswordFixActivity.this, "网络异常请重试");
						e.printStackTrace();
					}
				}
			}.start();
			
			// Shown right after the thread starts, without waiting for the reply.
			final TextView textTip=(TextView)findViewById(R.id.textView1);
			textTip.setText("正在等待服务器回应....\n新密码必须介于6和12个字符之间,且必须包含字母和数字。");
			Toast.makeText(PasswordFixActivity.this, "正在提交", 2).show();

			break;
		case R.id.ensure_exit:
			finish();
			// Ends the whole process after finishing, not just this screen.
			System.exit(0);
			break;
		default:
			break;
		}

	}
	/**
	 * Frames a request as LZ, then the body's byte length zero-padded to at least four digits,
	 * then the body 100|7|old|new|. For abc123 and xyz789 the body is 20 bytes, giving
	 * LZ0020100|7|abc123|xyz789|. Lengths of 10000 or more print with more digits, since only a
	 * minimum is set.
	 */
	public char[] getSendStr(String oldPasswd, String newPasswd) {
		//发送数据
		String qingqiu="100";
		String fasong="7";
		String sendBody =qingqiu+"|"+fasong+"|"+oldPasswd+"|"+newPasswd+"|";

		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setMinimumIntegerDigits(4);// 整数部分中所允许的最小位数
		formatter.setGroupingUsed(false);// 设置返回的格式中不含组分隔符
		// 得到格式化后的数字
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}

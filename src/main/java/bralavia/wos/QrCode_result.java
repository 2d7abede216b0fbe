/*
 * Registration form prefilled from the "result" extra and the phone's own number, validated when
 * the register button is pressed and sent to the Reg method of LoginWeb.asmx. On an "ok" reply it
 * stores unit code, account and password in the private file logininfo.txt, then opens regOk with
 * a summary and closes itself. Any other reply, or an exception, is shown in the textXid view.
 */
package bralavia.wos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alsalia.webservice.WosWebService;
import com.alsalia.webservice.WosWebServiceTool;

import java.io.FileOutputStream;

public class QrCode_result extends Activity {
	/**
	 * Raw string from the "result" intent extra, copied into the unit-name field reg_dw.
	 */
	public  String resultCode=""; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState); 
		// 设置布局文件
		setContentView(R.layout.qr_result);
		resultCode=getIntent().getStringExtra("result");

		View v = findViewById(R.id.title_bar);
		
		if(WosApplication.getmVersionType() == 2){
				v.setBackgroundResource(R.drawable.title_bar_bg_2);
		}		
		button1_onClick();	
		EditText reg_dw = (EditText) findViewById(R.id.reg_dw);
		reg_dw.setText(resultCode);
		try {
			TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);  
			String phoneNo = tm.getLine1Number();
			// A 14-character number loses its first 3 characters, leaving the 11 that xreg
			// requires; a null number throws, and the empty catch leaves the field blank.
			if(phoneNo.length()==14){
				phoneNo=phoneNo.substring(3);
			}
			EditText phoneEdit = (EditText) findViewById(R.id.reg_mobi);
			phoneEdit.setText(phoneNo);
		} catch (Exception e) {
		}
	}
	
	public void button1_onClick() {	
		Button registerBtn = (Button) findViewById(R.id.register_btn);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				xreg();
			}
		});
	}

	/**
	 * Checks run in a fixed order and stop at the first failure: four fields non-empty, unit name
	 * 2–50 characters, real name 2–4, account 2–18, password 6–18 and mobile exactly 11. The
	 * mobile field is not in the empty check, but an empty one fails the length test, and its
	 * error goes to showMsg instead of a toast.
	 */
	public void xreg(){
		
		EditText reg_mobi = (EditText) findViewById(R.id.reg_mobi);
		EditText reg_dw = (EditText) findViewById(R.id.reg_dw);
		EditText reg_xm = (EditText) findViewById(R.id.reg_xm);
		EditText reg_name = (EditText) findViewById(R.id.reg_name);
		EditText reg_password = (EditText) findViewById(R.id.reg_password);
		TextView showMsg = (TextView) findViewById(R.id.textXid);
		
		
		if(reg_dw.getText().toString().equals("") || reg_xm.getText().toString().equals("") ||
			reg_name.getText().toString().equals("") ||reg_password.getText().toString().equals(""))
		{
			Toast.makeText(this, "所有项都必须填写！！",	2).show();
		} else {
			if(reg_dw.length()<2 || reg_dw.length()>50){
				Toast.makeText(this, "请填写正确的单位名称",	2).show();
			} else {
				if(reg_xm.length()<2 || reg_xm.length()>4){
					Toast.makeText(this, "请填写真实姓名！！",	2).show();
				} else {
					if(reg_name.length()<2 || reg_name.length()>18){
						Toast.makeText(this, "帐号必须2——18位！",	2).show();
					} else {
						if(reg_password.length()<6 || reg_password.length()>18){
							Toast.makeText(this, "密码必须6——18位！",	2).show();
						} else {
							if(reg_mobi.length()!=11){
								showMsg.setText("手机号码不正确");
							} else {
								
								// 注册信息，显示提示
								showMsg.setText("正在注册请稍后！！");
								// Names and values are matched by position, so the two arrays must
								// keep the same order.
								String [] arrParaName = new String[]{"userID","password","mobi","unitName","userName"}; 
								String [] arrPataValue= new String[]{reg_name.getText().toString(),reg_password.getText().toString(),reg_mobi.getText().toString(),reg_dw.getText().toString(),reg_xm.getText().toString()};
										
						        WosWebService 	wosWebService       = new WosWebService();
				    			wosWebService.setWebServiceAsmx("LoginWeb.asmx");
				    			wosWebService.setMethodName("Reg");
				    			
				    			WosWebServiceTool wosWebServiceTool = new WosWebServiceTool();
				    		
				    			 try 
						   		 {
							    		String xml = wosWebServiceTool.getWosWebServiceXml(wosWebService, arrParaName, arrPataValue);
							    		// The reply is split on ";": field 0 must be "ok" and
							    		// field 3 is the unit code. A reply of "ok" with fewer
							    		// than four fields throws, and the exception message is
							    		// shown.
							    		String []arrS =xml.split(";");
							    		if(arrS[0].equals("ok")){
							    			// 注册成功，把单位代码，用户名密码写入文件！！
							    			String wS=arrS[3]+";";
							    			wS=wS+reg_name.getText().toString()+";";
							    			wS=wS+reg_password.getText().toString()+";";
							    			wS=wS+"no;";
							    			writeFileData("logininfo.txt",wS);
							    			// 显示注册信息！！
							    			String okInfo="注册成功！！\r\n单位代码："+arrS[3]+"\r\n用户名：";
							    			okInfo=okInfo+ reg_name.getText().toString()+"\r\n";
							    			showMsg.setText(okInfo);
							    			Intent intent = new Intent();

							  			   	intent.putExtra("one",okInfo);

							    			
							    			intent.setClass(QrCode_result.this, regOk.class);
							  			  	
									  		startActivity(intent);
									  		finish();
							    		} else {
							    				showMsg.setText("服务器未响应，请稍后再试!"+xml);
							    		}
						   		 }
						   			    				    		 
						   		 catch(Exception e)
						   		 {
						   			showMsg.setText("服务器未响应，请稍后再试"+e.getMessage());
						   			
						   			
						   		 }

				    		}
							}
						} 
					}
				}
			}
		}
	
	/**
	 * MODE_PRIVATE replaces any earlier contents, so only the latest registration is kept; write
	 * errors are printed and otherwise ignored. The bytes come from the platform default charset.
	 */
	public void writeFileData(String fileName, String message) 
	{
	    try (FileOutputStream fout = openFileOutput(fileName, MODE_PRIVATE)) 
	    {
		    byte[] bytes = message.getBytes();
		    fout.write(bytes);
	    }
	    catch (Exception e) 
	    {
		    e.printStackTrace();
	    }
	} 
    
}

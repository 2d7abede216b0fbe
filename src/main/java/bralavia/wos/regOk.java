/*
 * Shows the text passed in the "one" extra. Its button opens wos and closes this screen.
 */
package bralavia.wos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** 
 * 注册完成后，显示成功信息
 * @extends Activity
 */
public class regOk extends Activity {

	/**
	 * 创建窗体时，执行的代码
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置心窗体的布局文件
		setContentView(R.layout.regok);
		
		String okInfo = getIntent().getStringExtra("one");
		TextView showMsg = (TextView)findViewById(R.id.textXid);
		showMsg.setText(okInfo);
		
		Button gotoin_btn = (Button)findViewById(R.id.gotoin_btn);
		gotoin_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoin();
			}
		});

	}
	//登录成功对的界面，进行跳转
	public void gotoin(){
		//创建Intent对象
		Intent intent = new Intent();
		Class<?> TClass;
		TClass = wos.class;
		//设置Intent对象，要指向的目标类为TClass
		intent.setClass(this, TClass);
		//启动intent
		this.startActivity(intent);
		// Finishing takes this screen off the back stack, so pressing back in wos does not show
		// the message again.
		finish();
	
	}
}

/*
 * Shows the recent-conversation list held by WosApplication and lets the user mark everything
 * read. initView binds a new RecentChatAdapter to the application's list and switches between the
 * list and an empty view. It runs on create, restart and resume, so the screen follows changes
 * made elsewhere. Other code refreshes the list through the static mRecentHandler, which exists
 * only between onCreate and onDestroy.
 */
package bralavia.wos;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alsalia.common.WosConstant;

import java.text.NumberFormat;
import java.util.List;

public class RecentChatActivity extends Activity {

	private LinearLayout mRecentChatView;
	private ListView mRecentList;
	private LinearLayout mNoChatView;
	private TextView mTitleBarTv;
	private List<RecentMsgEntity> mList;
	private RecentChatAdapter mAdapter;
	private RecentMsgEntity mGroupRecentMsg;
	private Button bt_read;
	private CheckBox ck_all;
	public static Handler mRecentHandler;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("devuser", "消息oncreate");
		setContentView(R.layout.activity_recentchat);
		bt_read=(Button)findViewById(R.id.button1);
		bt_read.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends one "105|5|" command, then a "105|6|<id>|" command for every notify entry,
				// and zeroes each entry's unread count while adding it up. The total goes to
				// WosMainActivity as DEL_MSG_COUNT in arg1, and the view is rebuilt.
				WosApplication app = (WosApplication) getApplication();
			
				 // 设置通知消息已读
				app.mOut.println(WosMainActivity.getSendStr("105|5|"));
				String msgId="";
				int cleared=0;
				for(int i=0;i<mList.size();i++){
					if(mList.get(i).ismIsNotifyMsg()){
										
						msgId=mList.get(i).getmNotifyMsgId();
						StringBuilder body=new StringBuilder();
						body.append("105|6|");
						body.append(msgId);
						body.append("|");
						app.mOut.println(WosMainActivity.getSendStr(body.toString()));
					}
				
					// Counts are cleared for every entry, not only notify ones, so cleared holds
					// the full unread total: entries with 2 and 3 unread give arg1 = 5.
					cleared+=mList.get(i).getmMsgCount();
					mList.get(i).setmMsgCount(0);
				}
				Message msg = new Message();
				msg.obj = "";
				msg.arg1 = cleared;
				msg.what = WosConstant.DEL_MSG_COUNT;
				WosMainActivity.mHandler.sendMessage(msg);
				initView();
				
			}
			
		});
		initView();
		// Both message types do the same refresh, using whichever adapter initView built last.
		mRecentHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
					case WosConstant.MSG_TO_RECENT:
						mAdapter.notifyDataSetChanged();
						mRecentList.setVisibility(View.VISIBLE);
						mNoChatView.setVisibility(View.GONE);
						break;
					case WosConstant.MSG_FROM_BG:
						mAdapter.notifyDataSetChanged();
						mRecentList.setVisibility(View.VISIBLE);
						mNoChatView.setVisibility(View.GONE);
						break;
			
				}
			}
			
		};		
		
	}

	@Override
	protected void onDestroy() {
		// Set to null here, so senders must check it for null once the activity is destroyed.
		mRecentHandler = null;
		super.onDestroy();
	}
	/**
	 * Frames a body as "LZ", then the body's byte length padded to four digits, then the body. For
	 * "105|5|" (6 bytes) it returns the chars of "LZ0006105|5|". The length counts bytes in the
	 * default charset but the body is copied as chars, so multibyte text gives a prefix larger
	 * than the number of characters that follow; lengths over 9999 give five digits.
	 */
	public static char[] getSendStr(String body) {
		char[] sendStrs;
		String sendBody = body;
		NumberFormat formatter = NumberFormat.getNumberInstance(); // 前四位为字节数
		formatter.setMinimumIntegerDigits(4);
		formatter.setGroupingUsed(false);
		String bodyLen = formatter.format(sendBody.getBytes().length);
		sendBody = bodyLen + sendBody;
		char[] bodyChars = sendBody.toCharArray();
		int bodylen = bodyChars.length;

		sendStrs = new char[bodylen + 2];
		sendStrs[0] = 'L';
		sendStrs[1] = 'Z';
		for (int i = 0; i < bodylen; i++) {
			sendStrs[i + 2] = bodyChars[i];
		}
		return sendStrs;
	}
	@Override
	protected void onResume() {
		initView();
		super.onResume();
	}

	@Override
	protected void onRestart() {
		// onResume follows onRestart, so after a restart initView runs twice.
		initView();
		super.onRestart();
	}
	void initView(){
		mRecentChatView = (LinearLayout)findViewById(R.id.recentChat_layout);
		mTitleBarTv = (TextView)findViewById(R.id.titlebar_text);
		LinearLayout titlebar_lay = (LinearLayout) findViewById(R.id.titlebar_layout);
		if(WosApplication.getmVersionType() == 2){
			mRecentChatView.setBackgroundResource(R.drawable.wossy_02_2);
			titlebar_lay.setBackgroundResource(R.drawable.title_bar_bg_2);
		}		
		mNoChatView = (LinearLayout)findViewById(R.id.no_chat_view);
		mRecentList = (ListView)findViewById(R.id.recent_listView);
		// Entries are read from the application each time, so counts changed by the button show
		// once the adapter is rebuilt.
		mList = ((WosApplication)getApplication()).getmList();
		mAdapter = new RecentChatAdapter(this, mList);
		mRecentList.setAdapter(mAdapter);
		if(mList.size() == 0)
		{
			mRecentList.setVisibility(View.GONE);
			mNoChatView.setVisibility(View.VISIBLE);
		}
		else{
			mRecentList.setVisibility(View.VISIBLE);
			mNoChatView.setVisibility(View.GONE);
		}
	}
}

/*
 * Base for screens that take chat messages from GetMsgService. While an activity is resumed it is
 * recorded in mFront, which the service reads to route messages, and its receiver is registered,
 * so only the resumed screen gets the broadcasts. onPause undoes both.
 */
package bralavia.wos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alsalia.common.WosConstant;

/**
 * 能接收聊天消息的界面。GetMsgService 收到属于前台聊天的消息时发出广播 WosConstant.ACTION，
 * 消息放在 WosConstant.MSGKEY 里，由前台界面的 getMessage 处理。
 */
public abstract class MyActivity extends Activity {

	/** 当前在前台的界面 */
	static volatile MyActivity mFront;

	private final BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getMessage((ChatMsgEntity) intent.getSerializableExtra(WosConstant.MSGKEY));
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		mFront = this;
		registerReceiver(mMsgReceiver, new IntentFilter(WosConstant.ACTION));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mMsgReceiver);
		// Cleared only if no other screen has already taken the slot, so a screen that resumed
		// first is not wiped out.
		if (mFront == this) {
			mFront = null;
		}
		super.onPause();
	}

	public abstract void getMessage(ChatMsgEntity msg);
}

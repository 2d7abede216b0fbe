/*
 * Broadcast receiver whose onReceive ignores both arguments and returns at once.
 */
package bralavia.wos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 短信广播接收者。ExperienceActivity 只声明了它的字段，没有注册它，所以它什么也不做。
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

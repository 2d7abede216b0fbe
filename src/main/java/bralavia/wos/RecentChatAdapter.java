/*
 * Adapter over the recent-message list, held by reference. Each row shows either a notice or a
 * chat, plus an unread badge. The click listener is bound again on every getView, so a recycled
 * row always opens the entry now at its position: a notice goes to MsgNotifyActivity and a chat to
 * WosChatActivity.
 */
package bralavia.wos;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 最近消息列表：聊天显示对方（或群）、最后一条内容、时间和未读数；通知显示标题和发布人。
 * 点一行打开它代表的聊天或通知页面。
 */
public class RecentChatAdapter extends BaseAdapter {

	private Context mContext;
	private List<RecentMsgEntity> mList;
	private LayoutInflater mInflater;

	public RecentChatAdapter(Context context, List<RecentMsgEntity> list) {
		mContext = context;
		mList = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.recent_chat_item, parent, false);
		}
		final RecentMsgEntity entity = mList.get(position);
		TextView name = (TextView) convertView.findViewById(R.id.recent_name);
		TextView text = (TextView) convertView.findViewById(R.id.recent_msg);
		TextView count = (TextView) convertView.findViewById(R.id.recent_new_num);
		String date = entity.getmDate();
		// Notices keep the entry's own date. Chats show the group title for chat type 1, otherwise
		// the partner's name from WosMainActivity, and replace the date with the newest message's
		// time.
		if (entity.ismIsNotifyMsg()) {
			name.setText("通知：" + entity.getmRecentMsg());
			text.setText("发布人：" + entity.getmUserName());
		} else {
			// 单聊的 getmMsgFromId() 是对方的 id；内容和时间取最新的一条
			name.setText(entity.getmChatType() == 1 ? mContext.getString(R.string.group_title)
					: WosMainActivity.getNameFromId(entity.getmMsgFromId()));
			// A chat entry must hold at least one message, since the last element is read
			// unconditionally.
			ChatMsgEntity last = entity.getmMsgList().get(entity.getmMsgList().size() - 1);
			text.setText(last.getmChatMessage());
			date = last.getmSendDate();
		}
		((TextView) convertView.findViewById(R.id.recent_time)).setText(date);
		count.setText(String.valueOf(entity.getmMsgCount()));
		// The badge shows only for counts above 0.
		count.setVisibility(entity.getmMsgCount() > 0 ? View.VISIBLE : View.GONE);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if (entity.ismIsNotifyMsg()) {
					intent.setClass(mContext, MsgNotifyActivity.class);
					intent.putExtra("msg_id", entity.getmNotifyMsgId());
				} else {
					intent.setClass(mContext, WosChatActivity.class);
					intent.putExtra("from", "recent_chat");
					// The row's position in this list goes along as list_no, with chat_type and,
					// when present, the chat user.
					intent.putExtra("list_no", position);
					intent.putExtra("chat_type", entity.getmChatType());
					if (entity.getmChatUser() != null) {
						intent.putExtra("chatuser", entity.getmChatUser());
					}
				}
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
}

/*
 * Turns a list of ChatMsgEntity into chat rows, choosing a left or right row layout for each
 * message from its ismIsComMeg flag and filling in send time, user name and text. The list is held
 * by reference, not copied, so getCount and getView always read its current contents.
 */
package bralavia.wos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 聊天记录列表：收到的消息在左边，自己发的在右边，各显示时间、姓名和内容。
 */
public class ChatMsgViewAdapter extends BaseAdapter {

	private List<ChatMsgEntity> mMsgList;
	private LayoutInflater mInflater;

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> msgList) {
		mMsgList = msgList;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mMsgList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMsgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Two view types, 0 for received and 1 for sent, so the list only hands getView a recycled
		// row that was built from the same side's layout.
		return mMsgList.get(position).ismIsComMeg() ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMsgEntity msg = mMsgList.get(position);
		// A recycled row already has the right layout because of the view types, so only its three
		// texts are reset below.
		if (convertView == null) {
			convertView = mInflater.inflate(msg.ismIsComMeg() ? R.layout.chatting_item_msg_text_left
					: R.layout.chatting_item_msg_text_right, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(msg.getmSendDate());
		((TextView) convertView.findViewById(R.id.tv_username)).setText(msg.getmUserName());
		((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(msg.getmChatMessage());
		return convertView;
	}
}

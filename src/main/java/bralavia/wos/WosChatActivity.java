/*
 * Runs one conversation screen, either a single chat with one user or the group chat, over message
 * lists shared through the application object. initView picks the conversation from the launching
 * intent, reuses its list from the recent entries or the group entry, sends a request line to the
 * server, and binds the list to the adapter. Outgoing text is framed as an "LZ" header plus a
 * "|"-separated body and written to the server. Incoming messages arrive through getMessage, which
 * shows those that belong here and hands the rest to the recent-chat screen.
 */
package bralavia.wos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alsalia.common.FileUtils;
import com.alsalia.common.UserInfo;
import com.alsalia.common.WosConstant;

import java.io.DataInputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class WosChatActivity extends MyActivity implements View.OnClickListener {
	private ListView mListView;
	private Button mBtnSend;
	private Button mBtnBack;
	private EditText mEditTextContent;
	private ChatMsgViewAdapter mAdapter;
	private DataInputStream mServerIn;
	private PrintWriter mOut;
	private List<RecentMsgEntity> mRecentMsgList;
	private WosApplication mWosApplication;
	private RecentMsgEntity mGroupRecentMsg;
	private TextView mChatName;
	private Intent mIntent;
	private UserInfo mUserSelf;
	List<ChatMsgEntity> mMsgList;

	/** 聊天信息通道，0:单人，1:群组 */
	private int mChatType;

	/** 聊天的是单聊，获取聊天用户 */
	private UserInfo mChatUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_main);

		mWosApplication = (WosApplication) getApplicationContext();
		initView();
		// Scrolls to the newest message, which is last in the list.
		mListView.setSelection(mAdapter.getCount() - 1);// 最后一条

	}

	/** 初始化视图 */
	public void initView() {
		View titleBar = findViewById(R.id.rl_layout);
		View bottom_bg = findViewById(R.id.rl_bottom);
		if (WosApplication.getmVersionType() == 2) {
			titleBar.setBackgroundResource(R.drawable.title_bar_bg_2);
			bottom_bg.setBackgroundResource(R.drawable.title_bar_bg_2);
		}
		mIntent = this.getIntent();
		mRecentMsgList = ((WosApplication) getApplication()).getmList();
		mGroupRecentMsg = ((WosApplication) getApplication())
				.getmGroupRecentMsg();

		// Starts empty; the "from" extra, which must be present, then chooses the source:
		// recent_chat takes the entry at index list_no, friend_list searches the recent entries
		// for the user, and all_chat uses the group entry.
		mMsgList = new ArrayList<ChatMsgEntity>();

		// 判断从最近联系人还是通讯录和 Type 是个人还是群组，类型判断
		if (mIntent.getStringExtra("from").equals("recent_chat")) {
			int listNo = mIntent.getIntExtra("list_no", -1);
			if (listNo != -1) {
				mMsgList = mRecentMsgList.get(listNo).getmMsgList();
			}

			// chat_type 1 is the group; 0, also the default when the extra is absent, is a single
			// chat.
			if (mIntent.getIntExtra("chat_type", 0) == 1) {
				mChatType = 1;
			} else if (mIntent.getIntExtra("chat_type", 0) == 0) {
				if (mIntent.getSerializableExtra("chatuser") != null) {// 从最近联系人点进来
					mChatUser = (UserInfo) mIntent.getSerializableExtra("chatuser");
				} else {// 未传入聊天用户时从第一条消息取得

					mChatUser = new UserInfo();
					// Without a chatuser extra the partner comes from the first message, so the
					// list must not be empty here: for an incoming message the partner is its
					// sender, for an outgoing one its recipient, whose name is looked up by id.
					if (mMsgList.get(0).ismIsComMeg()) {
						mChatUser.setmName(mMsgList.get(0).getmUserName());
						mChatUser.setmUserId(mMsgList.get(0).getmFromId());
					} else {
						mChatUser.setmName(getNameFromId(mMsgList.get(0).getmToId()));
						mChatUser.setmUserId(mMsgList.get(0).getmToId());
					}
				}
				mChatType = 0;
			}

		} else if (mIntent.getStringExtra("from").equals("friend_list")) {
			// 通讯录作为集合参数类 UserInfo
			mChatUser = (UserInfo) mIntent.getSerializableExtra("chatUser");

			// If several single-chat entries match the user, the last one wins; if none matches,
			// the empty list created above is used and the first message will register it as a new
			// entry.
			for (int i = 0; i < mRecentMsgList.size(); i++) {
				if (mRecentMsgList.get(i).getmMsgFromId() == mChatUser.getmUserId()
						&& mRecentMsgList.get(i).getmChatType() == 0) {
					mMsgList = mRecentMsgList.get(i).getmMsgList();
				}
			}
			mChatType = 0;
		} else if (mIntent.getStringExtra("from").equals("all_chat")) {
			mChatType = 1;
			if (mGroupRecentMsg != null) {
				mMsgList = mGroupRecentMsg.getmMsgList();
			}
		}

		// userSelf
		mUserSelf = WosMainActivity.mUserSelf;
		// 设定有关的值
		mServerIn = ((WosApplication) getApplication()).getmServerIn();
		mOut = ((WosApplication) getApplication()).getmOut();
		mListView = (ListView) findViewById(R.id.listview);
		mChatName = (TextView) findViewById(R.id.chatName);
		// Sends a request line built by WosMainActivity.getSendStr: "105|7|" plus the partner id
		// for a single chat, "105|4|" for the group.
		if (mChatType == 0) {
			mChatName.setText(mChatUser.getmName());
			mWosApplication.mOut.println(WosMainActivity.getSendStr("105|7|"
					+ mChatUser.getmUserId() + "|"));
		} else if (mChatType == 1) {
			mWosApplication.mOut
					.println(WosMainActivity.getSendStr("105|4|"));
			mChatName.setText(getResources().getText(R.string.group_title));
		}
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);

		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
		// 设置适配器
		mAdapter = new ChatMsgViewAdapter(this, mMsgList);
		mListView.setAdapter(mAdapter);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_send :
				send();
				break;
			case R.id.btn_back :
				finish();
				break;
		}
	}

	/** 发送 */
	private void send() {
		String contString = mEditTextContent.getText().toString();
		if (contString.length() > 0) {
			ChatMsgEntity entity = new ChatMsgEntity();
			entity.setmCTtype(mChatType);
			entity.setmUserName(mUserSelf.getmName());
			entity.setmFromId(mUserSelf.getmUserId());

			if (mChatType == 0) {
				entity.setmToId(mChatUser.getmUserId());
			} else if (mChatType == 1) {
				entity.setmToId(0);
			}
			// This length counts bytes in the platform default charset, not characters.
			entity.setmMsgLen(contString.getBytes().length);
			entity.setmSendDate(FileUtils.getDate());
			entity.setmMsgId(-1);
			entity.setmChatMessage(contString);
			entity.setmIsComMeg(false);

			char[] bodyChar = getpacakgeBody("104", entity);
			char[] headChar = getHeadChar(bodyChar);

			// The header is printed without a line break and the body with println, so each packet
			// ends with one line separator after the body.
			mOut.print(headChar);
			mOut.println(bodyChar);

			// addRecent must run before the add below, because it recognises a first message by
			// the list still being empty.
			addRecent(entity);
			mMsgList.add(entity);
			mAdapter.notifyDataSetChanged();
			mEditTextContent.setText("");
			mListView.setSelection(mListView.getCount() - 1);

		}
	}

	/**
	 * The first message of a new conversation, sent or received, creates its recent entry. That
	 * entry shares mMsgList, so the message the caller adds next shows up in it too.
	 */
	private void addRecent(ChatMsgEntity entity) {
		// A single-chat entry is keyed on the partner's id, which the friend_list search in
		// initView matches on later.
		if (mMsgList.size() == 0 && mChatType==0) {
			RecentMsgEntity recentMsgEntity = new RecentMsgEntity();
			recentMsgEntity.setmChatUser(mChatUser);
			recentMsgEntity.setmMsgFromId(mChatUser.getmUserId());
			recentMsgEntity.setmDate(entity.getmSendDate());
			recentMsgEntity.setmRecentMsg(entity.getmChatMessage());
			recentMsgEntity.setmUserName(entity.getmUserName());
			recentMsgEntity.setmMsgList(mMsgList);
			recentMsgEntity.setmChatType(mChatType);
			mRecentMsgList.add(recentMsgEntity);
			if (RecentChatActivity.mRecentHandler != null) {
				RecentChatActivity.mRecentHandler.sendEmptyMessage(WosConstant.MSG_TO_RECENT);
			}

		} else if (mMsgList.size() == 0 && mChatType ==1) {
			// 群组
			RecentMsgEntity recentMsgEntity = new RecentMsgEntity();
			recentMsgEntity.setmRecentMsg(entity.getmChatMessage());
			recentMsgEntity.setmUserName(entity.getmUserName());
			recentMsgEntity.setmDate(entity.getmSendDate());
			recentMsgEntity.setmMsgList(mMsgList);
			recentMsgEntity.setmChatType(mChatType);
			// Storing the entry in the application as well lets a later all_chat visit find this
			// same list.
			mGroupRecentMsg = recentMsgEntity;
			((WosApplication) getApplication())
					.setmGroupRecentMsg(mGroupRecentMsg);

			mRecentMsgList.add(recentMsgEntity);
			if (RecentChatActivity.mRecentHandler != null) {
				RecentChatActivity.mRecentHandler.sendEmptyMessage(WosConstant.MSG_TO_RECENT);
			}
		}
	}

	/**
	 * Joins the code and the message fields with "|", text last, so text containing "|" cannot
	 * shift the fields before it: code 104, single chat, from 12 to 34, length 5, date D, id -1
	 * and text "hello" give "104|0|12|34|5|D|-1|hello".
	 */
	public char[] getpacakgeBody(String bodyHead, ChatMsgEntity chatEntity) {
		// 发送包的构造

		char bodyChar[] = (bodyHead + "|" + chatEntity.getmCTtype() + "|"
				+ chatEntity.getmFromId() + "|" + chatEntity.getmToId() + "|"
				+ chatEntity.getmMsgLen() + "|" + chatEntity.getmSendDate()
				+ "|" + chatEntity.getmMsgId() + "|"
				+ chatEntity.getmChatMessage()).toCharArray();

		return bodyChar;
	}

	/**
	 * For a body of 27 gbk bytes the padded length is "0027", giving the header "LZ0027"; four
	 * digits is only a minimum, so a body of 10000 bytes or more yields five digits and a longer
	 * header.
	 */
	public char[] getHeadChar(char[] bodyChar) {
		// 包头为 "LZ" 加四位的包体 gbk 字节长度

		char headTop[] = {'L', 'Z'};
		char packageLen[] = null;
		// 包头的构造
		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setMinimumIntegerDigits(4);
		formatter.setGroupingUsed(false);// 将整数部分的,去除
		String body = new String(bodyChar);
		try {
			// Counted in gbk bytes, so a common Chinese character adds 2 and an ASCII character
			// adds 1.
			String bodyLen = formatter.format(body.getBytes("gbk").length);
			packageLen = bodyLen.toCharArray();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		char[] headChar = new char[headTop.length + packageLen.length];
		for (int i = 0; i < headChar.length; i++) {
			if (i < headTop.length) {
				headChar[i] = headTop[i];
			} else {
				headChar[i] = packageLen[i - headTop.length];
			}
		}
		return headChar;

	}

	/** 获取发送来的消息 */
	@Override
	public void getMessage(ChatMsgEntity msg) {
		// In the group chat every delivered message is shown without checking its type; in a
		// single chat only messages from the partner, or from this user to the partner, are shown.
		if (mChatType == 1) {
			msg.setmUserName(getNameFromId(msg.getmFromId()));
			addRecent(msg);
			mMsgList.add(msg);
			mAdapter.notifyDataSetChanged();
			mListView.setSelection(mListView.getCount() - 1);
		} else if (mChatType == 0) {
			if (msg.getmFromId() == mChatUser.getmUserId()) {
				msg.setmUserName(getNameFromId(msg.getmFromId()));
				addRecent(msg);
				mMsgList.add(msg);
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mListView.getCount() - 1);
			} else if (msg.getmFromId() == mUserSelf.getmUserId()
					&& msg.getmToId() == mChatUser.getmUserId()) {
				// A message sent under this user's own id is shown as outgoing even though it came
				// in from the server.
				msg.setmIsComMeg(false);
				msg.setmUserName(getNameFromId(msg.getmFromId()));
				addRecent(msg);
				mMsgList.add(msg);
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mListView.getCount() - 1);
			} else {
				// Messages for other conversations go to the recent-chat screen as the message's
				// obj, with MSG_TO_RECENT as its what.
				Message message = new Message();
				message.obj = msg;
				message.what = WosConstant.MSG_TO_RECENT;
				RecentChatActivity.mRecentHandler.sendMessage(message);
			}
		}
	}

	/** GetMsgService 用：这条消息是否属于这个聊天（群聊，或与对方的单聊） */
	boolean isChatOf(ChatMsgEntity msg) {
		// Unlike getMessage, this also checks the chat type field, so a single-chat message never
		// matches the group chat and a group message never matches a single chat.
		if (mChatType == 1) {
			return msg.getmCTtype() == 1;
		}
		return msg.getmCTtype() == 0 && (msg.getmFromId() == mChatUser.getmUserId()
				|| (msg.getmFromId() == mUserSelf.getmUserId() && msg.getmToId() == mChatUser.getmUserId()));
	}

	/**
	 * Scans the main screen's user list; returns "" when no user has this id, and the last match
	 * when several do.
	 */
	public String getNameFromId(int id) {
		String name = "";
		for (int i = 0; i < WosMainActivity.mUserInfoList.size(); i++) {
			if (id == WosMainActivity.mUserInfoList.get(i).getmUserId()) {
				name = WosMainActivity.mUserInfoList.get(i).getmName();
			}
		}
		return name;
	}
}

/*
 * Holds one row of the recent-chat list: the chat partner, the latest message text and date, the
 * unread count and the list of messages. Notify rows carry a flag and an id, which
 * RecentChatActivity sends back in "105|6|" commands when marking them read. All fields are plain
 * getters and setters with no checks.
 */
package bralavia.wos;

import com.alsalia.common.UserInfo;

import java.util.List;

public class RecentMsgEntity {

	/**
	 * True marks a notification row; only for such rows is mNotifyMsgId sent as a read
	 * acknowledgement.
	 */
	private boolean mIsNotifyMsg;
	private String mNotifyMsgId;
	private int mChatType;
	private String mDate;
	private int mMsgFromId;
	private String mUserName;
	private String mRecentMsg;
	/**
	 * Added to the total and then set to 0 by RecentChatActivity's mark-all-read button.
	 */
	private int mMsgCount;												//未读消息数量
	private UserInfo mChatUser;
	private List<ChatMsgEntity> mMsgList;
	
	public boolean ismIsNotifyMsg() {
		return mIsNotifyMsg;
	}
	public void setmIsNotifyMsg(boolean mIsNotifyMsg) {
		this.mIsNotifyMsg = mIsNotifyMsg;
	}
	public String getmNotifyMsgId() {
		return mNotifyMsgId;
	}
	public void setmNotifyMsgId(String mNotifyMsgId) {
		this.mNotifyMsgId = mNotifyMsgId;
	}
	public int getmChatType() {
		return mChatType;
	}
	public void setmChatType(int mChatType) {
		this.mChatType = mChatType;
	}
	
	public UserInfo getmChatUser() {
		return mChatUser;
	}
	public void setmChatUser(UserInfo mChatUser) {
		this.mChatUser = mChatUser;
	}
	public List<ChatMsgEntity> getmMsgList() {
		return mMsgList;
	}
	public void setmMsgList(List<ChatMsgEntity> mMsgList) {
		this.mMsgList = mMsgList;
	}
	public int getmMsgFromId() {
		return mMsgFromId;
	}
	public void setmMsgFromId(int mMsgFromId) {
		this.mMsgFromId = mMsgFromId;
	}
	public String getmUserName() {
		return mUserName;
	}
	public void setmUserName(String mUserName) {
		this.mUserName = mUserName;
	}
	public String getmRecentMsg() {
		return mRecentMsg;
	}
	public void setmRecentMsg(String mRecentMsg) {
		this.mRecentMsg = mRecentMsg;
	}
	public int getmMsgCount() {
		return mMsgCount;
	}
	public void setmMsgCount(int mMsgCount) {
		this.mMsgCount = mMsgCount;
	}
	public String getmDate() {
		return mDate;
	}
	public void setmDate(String mDate) {
		this.mDate = mDate;
	}
	
	
}

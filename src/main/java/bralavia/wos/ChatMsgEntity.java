/*
 * A serializable holder for one chat message: sender and receiver ids, message type, length, id,
 * sender name, send time, text, font settings and a received flag. The nine-argument constructor
 * sets every field except the four font fields, which keep their initial values unless their
 * setters are called.
 */
package bralavia.wos;

import java.io.Serializable;

/**
 * 聊天信息实体类
 * 
 */
public class ChatMsgEntity implements Serializable {
	private int mCTtype;// 通信类型
	private int mFromId;// 发送方账号
	private int mToId;// 接收方账号
	private int mMsgLen;// 信息长度
	private String mSendDate;// 发送时间
	/**
	 * Neither constructor assigns the four font fields, so they change only through their setters.
	 */
	private String mFontName = "simsun";// 字体名称
	private int mFontColor = 0x0;// 字体颜色
	private int mFontDwEffects = 0;// 字体样式
	private int mFontSize = 196;// 字体大小
	private String mUserName;// 用户户名
	private int mMsgId;// 信息ID
	private String mChatMessage;// 聊天信息
	/**
	 * Defaults to true, so an entity built with the no-argument constructor counts as received
	 * until setmIsComMeg(false) is called.
	 */
	private boolean mIsComMeg = true;// 是否为收到的消息

	public ChatMsgEntity() {
	}

	/**
	 * The parameter order differs from the field order (mMsgId comes before mUserName, and
	 * mSendDate before mChatMessage), so callers must follow this signature rather than the field
	 * list.
	 */
	@SuppressWarnings("hiding")
	public ChatMsgEntity(int mCTtype, int mFromId, int mToId, int mMsgLen,
			int mMsgId, String mUserName, String mSendDate,
			String mChatMessage, boolean mIsComMeg) {
		super();
		this.mCTtype = mCTtype;
		this.mFromId = mFromId;
		this.mToId = mToId;
		// Stored as passed; it is not computed from mChatMessage, so the two can differ if a
		// caller passes another value.
		this.mMsgLen = mMsgLen;
		this.mSendDate = mSendDate;
		this.mUserName = mUserName;
		this.mMsgId = mMsgId;
		this.mChatMessage = mChatMessage;
		this.mIsComMeg = mIsComMeg;
	}

	public int getmMsgId() {
		return mMsgId;
	}

	public void setmMsgId(int mMsgId) {
		this.mMsgId = mMsgId;
	}

	public String getmUserName() {
		return mUserName;
	}

	public void setmUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public boolean ismIsComMeg() {
		return mIsComMeg;
	}

	public void setmIsComMeg(boolean mIsComMeg) {
		this.mIsComMeg = mIsComMeg;
	}

	public int getmCTtype() {
		return mCTtype;
	}

	public void setmCTtype(int mCTtype) {
		this.mCTtype = mCTtype;
	}

	public int getmFromId() {
		return mFromId;
	}

	public void setmFromId(int mFromId) {
		this.mFromId = mFromId;
	}

	public int getmToId() {
		return mToId;
	}

	public void setmToId(int mToId) {
		this.mToId = mToId;
	}

	public int getmMsgLen() {
		return mMsgLen;
	}

	public void setmMsgLen(int mMsgLen) {
		this.mMsgLen = mMsgLen;
	}

	public String getmSendDate() {
		return mSendDate;
	}

	public void setmSendDate(String mSendDate) {
		this.mSendDate = mSendDate;
	}

	public String getmFontName() {
		return mFontName;
	}

	public void setmFontName(String mFontName) {
		this.mFontName = mFontName;
	}

	public int getmFontColor() {
		return mFontColor;
	}

	public void setmFontColor(int mFontColor) {
		this.mFontColor = mFontColor;
	}

	public int getmFontDwEffects() {
		return mFontDwEffects;
	}

	public void setmFontDwEffects(int mFontDwEffects) {
		this.mFontDwEffects = mFontDwEffects;
	}

	public int getmFontSize() {
		return mFontSize;
	}

	public void setmFontSize(int mFontSize) {
		this.mFontSize = mFontSize;
	}

	public String getmChatMessage() {
		return mChatMessage;
	}

	public void setmChatMessage(String mChatMessage) {
		this.mChatMessage = mChatMessage;
	}

}

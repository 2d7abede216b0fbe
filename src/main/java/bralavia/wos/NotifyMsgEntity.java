/*
 * Holds a notification message's id, title and writer name as plain strings, with getters and
 * setters that do no checking.
 */
package bralavia.wos;

public class NotifyMsgEntity {
	public String getmWriterName() {
		return mWriterName;
	}
	public void setmWriterName(String mWriterName) {
		this.mWriterName = mWriterName;
	}
	private String mMsgId;
	private String mMsgTitle;
	private String mWriterName;
	public String getmMsgId() {
		return mMsgId;
	}
	public void setmMsgId(String mMsgId) {
		this.mMsgId = mMsgId;
	}
	public String getmMsgTitle() {
		return mMsgTitle;
	}
	public void setmMsgTitle(String mMsgTitle) {
		this.mMsgTitle = mMsgTitle;
	}
}

/*
 * Holds one user's identity, department link, login details and three presence states (web,
 * computer, phone). DbTask writes only the id, unit, department, sex, name and the three states to
 * the user_infos table.
 */
package com.alsalia.common;

import java.io.Serializable;

public class UserInfo implements Serializable {
	
	

	int mUserId;
	int mUnitId;
	/**
	 * Must equal a department's mId for DeptInfo.setDeptMemb to accept this user.
	 */
	int mDeptId;
	int mSex;
	int mIsFixPsw=0;//0是初始化默认密码显示默认密码
	String mName;
	/**
	 * The codes follow WosConstant.US_OFLINE through US_LEAVE, whose order also matches the
	 * WosConstant.spinner labels.
	 */
	int mUstateWeb;  //0离线，1在线输入，2在线隐，3正忙，4请勿打扰，5离开,特别设定： ___如果右下角状态为在线，而终端在线状态7为离线，则所有上述状态全部盖住，显示离线
	/**
	 * TreeElementParser counts a user as online when either mUstateCmp or mUstatePhone equals 1;
	 * any other value counts as offline there.
	 */
	int mUstateCmp;
	int mUstatePhone;
	String mUserUnicode;
	String mUserLoginName;
	String mUserPsw;
	
	
	public int getmIsFixPsw() {
		return mIsFixPsw;
	}

	public void setmIsFixPsw(int mIsFixPsw) {
		this.mIsFixPsw = mIsFixPsw;
	}

	public String getmUserLoginName() {
		return mUserLoginName;
	}

	public void setmUserLoginName(String mUserLoginName) {
		this.mUserLoginName = mUserLoginName;
	}

	public String getmUserUnicode() {
		return mUserUnicode;
	}

	public void setmUserUnicode(String mUserUnicode) {
		this.mUserUnicode = mUserUnicode;
	}

	public String getmUserPsw() {
		return mUserPsw;
	}

	public void setmUserPsw(String mUserPsw) {
		this.mUserPsw = mUserPsw;
	}

	public int getmSex() {
		return mSex;
	}

	public void setmSex(int mSex) {
		this.mSex = mSex;
	}

	public int getmUserId() {
		return mUserId;
	}

	public void setmUserId(int mUserId) {
		this.mUserId = mUserId;
	}

	public int getmUnitId() {
		return mUnitId;
	}

	public void setmUnitId(int mUnitId) {
		this.mUnitId = mUnitId;
	}

	public int getmDeptId() {
		return mDeptId;
	}

	public void setmDeptId(int mDeptId) {
		this.mDeptId = mDeptId;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public int getmUstateWeb() {
		return mUstateWeb;
	}

	public void setmUstateWeb(int mUstateWeb) {
		this.mUstateWeb = mUstateWeb;
	}

	public int getmUstateCmp() {
		return mUstateCmp;
	}

	public void setmUstateCmp(int mUstateCmp) {
		this.mUstateCmp = mUstateCmp;
	}

	public int getmUstatePhone() {
		return mUstatePhone;
	}

	public void setmUstatePhone(int mUstatePhone) {
		this.mUstatePhone = mUstatePhone;
	}


}

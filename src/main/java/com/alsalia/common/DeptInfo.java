/*
 * Holds one department: its id, its parent id (0 marks a top-level department in
 * TreeElementParser) and its name, plus the users added to it.
 */
package com.alsalia.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeptInfo implements Serializable
{
	int mId;
	int mPid;
	int mlevel;//部门层次
	String mDeptName;
	List<UserInfo> mDeptMembList=new ArrayList<UserInfo>();
	
	public int getlevel() {
		return mlevel;
	}

	public void setlevel(int mlevel) {
		this.mlevel = mlevel;
	}

	public int getmId() {
		return mId;
	}

	public void setmId(int id) {
		this.mId = id;
	}

	public int getmPid() {
		return mPid;
	}

	public void setmPid(int pid) {
		this.mPid = pid;
	}

	public String getmDeptName() {
		return mDeptName;
	}

	public void setmDeptName(String deptName) {
		this.mDeptName = deptName;
	}
	
	
	/**
	 * A user whose department id differs from mId is dropped without notice, so setmId must be
	 * called before any member is added.
	 */
	public void setDeptMemb(UserInfo user)
	{
		if (user.getmDeptId() == mId) //只添加本部门成员
		{
			mDeptMembList.add(user);
		}
	}
	
	public List<UserInfo> getDeptMemb()
	{
		return mDeptMembList;
	}

}

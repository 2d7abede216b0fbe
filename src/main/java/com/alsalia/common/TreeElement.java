/*
 * Data holder for one node of the colleague tree, kept in a flat list where parentId links a node
 * to its parent's id. TreeViewAdapter uses level for the indent and for how far a collapse
 * reaches, fold for the open or closed state, and userInfo to draw person rows.
 */
package com.alsalia.common;

import java.util.List;

/**
 * 同事树的一个节点：部门，或部门下的一个人。
 */
public class TreeElement {
	/**
	 * Matched against other nodes' parentId with String.equals, so both must use the same text
	 * form.
	 */
	private String id;
	private int level; // 层次，顶层部门为 1
	private String title;
	private boolean fold; // 是否已展开
	private boolean hasParent;
	private String parentId;
	private boolean hasChild; // 部门为 true，人员为 false
	private List<UserInfo> deptUserInfoList;
	private UserInfo userInfo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isFold() {
		return fold;
	}

	public void setFold(boolean fold) {
		this.fold = fold;
	}

	public void setHasParent(boolean hasParent) {
		this.hasParent = hasParent;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}

	public void setDeptUserInfoList(List<UserInfo> deptUserInfoList) {
		this.deptUserInfoList = deptUserInfoList;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
}

/*
 * Plain holder of a column's id, name and list position, filled through setters. Nothing here
 * checks the values, so strings that are never set stay null.
 */
package com.alsalia.ui.common.entity;

/**
 * 可配置窗体（栏目）：编号、名称和在列表中的位置。
 */
public class TitleEntity {
	private String titleName;
	private String titleid;
	private int tilteIndex;

	public String getTitleName() {
		return titleName;
	}

	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}

	public String getTitleid() {
		return titleid;
	}

	public void setTitleid(String titleid) {
		this.titleid = titleid;
	}

	public void setTilteIndex(int tilteIndex) {
		this.tilteIndex = tilteIndex;
	}
}

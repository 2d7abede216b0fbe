// Stand-in for a drag-and-drop channel grid library: one grid cell (id, name, delete-mark picture).
package com.tisson.test;

public class ChannelItem {
	private final int mId;
	private final String mName;
	private final int mImg;

	public ChannelItem(int id, String name, int img) {
		mId = id;
		mName = name;
		mImg = img;
	}

	public int getmId() {
		return mId;
	}

	public String getmName() {
		return mName;
	}

	public int getmImg() {
		return mImg;
	}
}

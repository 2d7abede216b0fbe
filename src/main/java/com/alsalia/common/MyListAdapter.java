/*
 * Wifi scan-result adapter that builds each row once and keeps it in mRows by position, ignoring
 * convertView, so whatever the user sets in a row survives scrolling. A row's texts are filled
 * only when it is created, from the ScanResult at that position.
 */
package com.alsalia.common;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import bralavia.wos.R;

/**
 * 扫描到的 wifi 列表：每行一个勾选框、网络的 BSSID（签到时以它识别 wifi）和信号强度。
 * 每行的视图留着不复用，滚出屏幕的行也保留勾选和填写，上报时逐行读取。
 */
public class MyListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<ScanResult> mList;
	private final SparseArray<View> mRows = new SparseArray<View>();

	public MyListAdapter(Context context, List<ScanResult> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The same view object comes back for a position every time, so its checkbox and edited
		// text persist.
		View row = mRows.get(position);
		if (row == null) {
			row = mInflater.inflate(R.layout.item_wifi, parent, false);
			// The signal level, in dBm, goes into an editable field as its starting text.
			ScanResult result = mList.get(position);
			((TextView) row.findViewById(R.id.textView)).setText(result.BSSID);
			((EditText) row.findViewById(R.id.editText1)).setText(String.valueOf(result.level));
			mRows.put(position, row);
		}
		return row;
	}
}

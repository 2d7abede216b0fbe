package com.alsalia.common;

import android.content.Context;
import android.net.wifi.ScanResult;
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
 */
public class MyListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<ScanResult> mList;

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
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_wifi, parent, false);
		}
		ScanResult result = mList.get(position);
		((TextView) convertView.findViewById(R.id.textView)).setText(result.BSSID);
		((EditText) convertView.findViewById(R.id.editText1)).setText(String.valueOf(result.level));
		return convertView;
	}
}

/*
 * Fills a grid with one cell per TitleEntity in the given list and shows each entry's name. The
 * cell's text view keeps the row position as its tag, so a click handler can find the entry again.
 * The list is held as given, so changes the caller makes to it show the next time the grid asks
 * for cells.
 */
package com.alsalia.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alsalia.ui.common.entity.TitleEntity;

import java.util.List;

import bralavia.wos.R;

/**
 * 可添加到桌面的栏目网格：格子显示栏目名称，column_tv_id 的 tag 是它的位置。
 */
public class ServiceColumnAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<TitleEntity> mList;

	public ServiceColumnAdapter(Context context, Activity activity, List<TitleEntity> list) {
		mInflater = LayoutInflater.from(activity);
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
		// Recycled cells are reused as they are, so the text and the tag are set on every call,
		// not only when a cell is first inflated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.column_edit_items, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.column_tv_id);
		title.setText(mList.get(position).getTitleName());
		title.setTag(position);
		return convertView;
	}
}

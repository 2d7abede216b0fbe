/*
 * Shows each map in a caller-owned list as a grid_item row by writing its item_image and item_text
 * values as text into two TextViews. The list is held by reference, so changes the caller makes
 * show after notifyDataSetChanged. A null list counts as zero rows.
 */
package com.alsalia.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import bralavia.wos.R;

public class gridadapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private Context context;
	private LayoutInflater layoutInflater;
	private List<HashMap<String, Object>> list;

	public gridadapter(Context context, List<HashMap<String, Object>> items) {
		try {
			this.context = context;
			layoutInflater = LayoutInflater.from(context);
			// The list is not copied; the adapter reads the caller's list directly.
			list = items;

		} catch (Exception e) {
			Log.e("kaijian", "gridadapter。gridadapter" + e.getMessage());
		}
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id equals the position, so an item's id changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		try {
			if (convertView == null) {
				// Inflates a row only when no recycled view is given; a recycled view is reused
				// and its texts are overwritten.
				v = layoutInflater.inflate(R.layout.grid_item, null);
			}
			TextView imageText = (TextView) v.findViewById(R.id.item_image);
			TextView nameText = (TextView) v.findViewById(R.id.item_text);
			// Both values go through toString. If a key is missing, the exception is logged and
			// the view is returned without its texts being updated.
			imageText.setText((list.get(position).get("item_image")).toString());
			nameText.setText((list.get(position).get("item_text")).toString());
		} catch (Exception e) {
			Log.e("kaijian", "gridadapter。getView" + e.getMessage());
		}

		return v;
	}
}

// Stand-in for a drag-and-drop channel grid library: the adapter of DragGrid; each cell shows the
// item's name and, in its top right corner, its delete mark (删除 on the item's image).
package com.tisson.test;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

public class DragAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<ChannelItem> mList;

	public DragAdapter(Context context, List<ChannelItem> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ChannelItem getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mList.get(position).getmId();
	}

	void remove(ChannelItem item) {
		mList.remove(item);
		notifyDataSetChanged();
	}

	void move(int from, int to) {
		mList.add(to, mList.remove(from));
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		FrameLayout cell = (FrameLayout) convertView;
		if (cell == null) {
			float d = mContext.getResources().getDisplayMetrics().density;
			cell = new FrameLayout(mContext);
			TextView name = new TextView(mContext);
			name.setGravity(Gravity.CENTER);
			name.setPadding((int) (6 * d), (int) (16 * d), (int) (6 * d), (int) (16 * d));
			cell.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			TextView mark = new TextView(mContext);
			mark.setText("删除");
			mark.setTextColor(Color.WHITE);
			mark.setTextSize(10);
			mark.setPadding((int) (4 * d), (int) (2 * d), (int) (4 * d), (int) (2 * d));
			cell.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
		final ChannelItem item = mList.get(position);
		((TextView) cell.getChildAt(0)).setText(item.getmName());
		View del = cell.getChildAt(1);
		del.setBackgroundResource(item.getmImg());
		// 点删除角标：交给所在的 DragGrid
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DragGrid) parent).delete(item);
			}
		});
		return cell;
	}
}

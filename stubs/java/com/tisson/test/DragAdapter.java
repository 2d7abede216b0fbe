// Stand-in for a drag-and-drop channel grid library: the adapter of DragGrid; each cell shows the
// item's name and, in its top right corner, the item's delete mark.
package com.tisson.test;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
			cell.addView(new ImageView(mContext), new FrameLayout.LayoutParams((int) (20 * d), (int) (20 * d),
					Gravity.TOP | Gravity.RIGHT));
		}
		final ChannelItem item = mList.get(position);
		((TextView) cell.getChildAt(0)).setText(item.getmName());
		ImageView del = (ImageView) cell.getChildAt(1);
		del.setImageResource(item.getmImg());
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

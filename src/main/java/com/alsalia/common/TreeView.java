/*
 * ListView showing the colleague tree. initData wraps the full element list in a TreeViewAdapter
 * whose visible list starts with the level-1 nodes. Each tap either expands or collapses a
 * department row through the adapter, or passes a person row's position and the adapter to the
 * callback.
 */
package com.alsalia.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 同事树：先显示顶层部门，点部门展开或收起它的下级，点人员交给回调。
 */
public class TreeView extends ListView implements AdapterView.OnItemClickListener {

	private LastLevelItemClickListener mItemClickCallBack;

	public interface LastLevelItemClickListener {
		void onLastLevelItemClick(int position, TreeViewAdapter adapter);
	}

	public TreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(this);
	}

	public void initData(Context context, List<TreeElement> elements) {
		List<TreeElement> visible = new ArrayList<TreeElement>();
		// Input order is kept, so top-level departments appear in the order given.
		for (TreeElement element : elements) {
			if (element.getLevel() == 1) {
				visible.add(element);
			}
		}
		setAdapter(new TreeViewAdapter(context, elements, visible));
	}

	public void setLastLevelItemClickCallBack(LastLevelItemClickListener callBack) {
		mItemClickCallBack = callBack;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TreeViewAdapter adapter = (TreeViewAdapter) getAdapter();
		if (adapter.getItem(position).isHasChild()) {
			adapter.foldOrUnfold(position);
		} else if (mItemClickCallBack != null) {
			// position indexes the adapter's current visible list; the callback reads the element
			// with adapter.getItem.
			mItemClickCallBack.onLastLevelItemClick(position, adapter);
		}
	}
}

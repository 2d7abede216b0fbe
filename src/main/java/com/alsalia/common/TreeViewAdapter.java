/*
 * Adapter over two lists: mAllElements is the complete tree and mVisibleElements the rows shown,
 * which foldOrUnfold edits in place before refreshing the list. getView indents each row by its
 * level and picks the icon from the fold state for departments, or from the online state for
 * people.
 */
package com.alsalia.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import bralavia.wos.R;

/**
 * 同事树的适配器：显示当前可见的节点，按层次缩进。
 */
public class TreeViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<TreeElement> mAllElements;
	private List<TreeElement> mVisibleElements;
	private int mIndent;

	public TreeViewAdapter(Context context, List<TreeElement> allElements, List<TreeElement> visibleElements) {
		mInflater = LayoutInflater.from(context);
		mAllElements = allElements;
		mVisibleElements = visibleElements;
		// 20 dp converted to pixels for this screen's density, applied once per level.
		mIndent = (int) (20 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		return mVisibleElements.size();
	}

	@Override
	public TreeElement getItem(int position) {
		return mVisibleElements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 展开的部门收起（连同所有下级），收起的部门展开直接下级
	void foldOrUnfold(int position) {
		TreeElement dept = mVisibleElements.get(position);
		if (dept.isFold()) {
			dept.setFold(false);
			// Removes every following row deeper than this department, e.g. an open level-1
			// department loses its level-2 departments and level-3 people up to the next level-1
			// row; each removed node is closed, so reopening shows only direct children.
			while (position + 1 < mVisibleElements.size()
					&& mVisibleElements.get(position + 1).getLevel() > dept.getLevel()) {
				mVisibleElements.remove(position + 1).setFold(false);
			}
		} else {
			dept.setFold(true);
			int index = position + 1;
			// Direct children go in right after the department, in their mAllElements order;
			// grandchildren stay hidden until their own parent is opened.
			for (TreeElement element : mAllElements) {
				if (dept.getId().equals(element.getParentId())) {
					mVisibleElements.add(index++, element);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.tree_view_item_layout, parent, false);
		}
		TreeElement element = mVisibleElements.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.tree_view_item_icon);
		if (element.isHasChild()) {
			icon.setImageResource(element.isFold() ? R.drawable.tree_view_icon_open : R.drawable.tree_view_icon_close);
		} else {
			UserInfo user = element.getUserInfo();
			// A person counts as online when the cmp or the phone state is 1; the web state plays
			// no part here.
			boolean online = user.getmUstateCmp() == 1 || user.getmUstatePhone() == 1;
			icon.setImageResource(online ? R.drawable.avatar_default : R.drawable.mini_avatar_shadow);
		}
		((TextView) convertView.findViewById(R.id.tree_view_item_title)).setText(element.getTitle());
		// Level 1 is indented 20 dp and level 2 40 dp; the other paddings are kept as they are.
		convertView.setPadding(mIndent * element.getLevel(), convertView.getPaddingTop(),
				convertView.getPaddingRight(), convertView.getPaddingBottom());
		return convertView;
	}
}

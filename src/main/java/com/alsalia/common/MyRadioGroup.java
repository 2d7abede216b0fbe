/*
 * LinearLayout that acts as one radio group across nested layouts. After inflation, forEachRadio
 * walks the whole child tree and hooks the shared mChildListener onto every RadioButton. When a
 * button becomes checked, the listener walks the tree again to uncheck all the others, then
 * reports the checked button's id to the group listener.
 */
package com.alsalia.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * 单选组：单选按钮可以放在嵌套的布局里，同一时间只有一个被选中。
 */
public class MyRadioGroup extends LinearLayout {

	private OnCheckedChangeListener mOnCheckedChangeListener;

	public interface OnCheckedChangeListener {
		void onCheckedChanged(MyRadioGroup group, int checkedId);
	}

	private final CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if (isChecked) {
				// Unchecking the others fires this listener with isChecked false, which does
				// nothing, so there is no recursion.
				forEachRadio(MyRadioGroup.this, button);
				if (mOnCheckedChangeListener != null) {
					mOnCheckedChangeListener.onCheckedChanged(MyRadioGroup.this, button.getId());
				}
			}
		}
	};

	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Only buttons present at inflation are wired; buttons added later take no part.
		forEachRadio(this, null);
	}

	// checked 为 null 时给每个单选按钮挂上监听，否则取消其余按钮的选中
	private void forEachRadio(ViewGroup group, CompoundButton checked) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				if (checked == null) {
					((RadioButton) child).setOnCheckedChangeListener(mChildListener);
				} else if (child != checked) {
					((RadioButton) child).setChecked(false);
				}
			} else if (child instanceof ViewGroup) {
				// Nested layouts are searched at any depth.
				forEachRadio((ViewGroup) child, checked);
			}
		}
	}
}

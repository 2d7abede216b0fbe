/*
 * A LinearLayout that hands every size change, such as the one when the soft keyboard shows, to
 * one optional listener once the base class has handled it. Setting a listener replaces the
 * previous one, and null stops the callbacks.
 */
package com.alsalia.ui.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 尺寸变化（如软键盘弹出）时回调 OnResize 的布局。
 */
public class ResizeLayout extends LinearLayout {

	private OnResizeListener mOnResizeListener;

	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener listener) {
		mOnResizeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOnResizeListener != null) {
			mOnResizeListener.OnResize(w, h, oldw, oldh);
		}
	}
}

/*
 * Grid that turns a long press into a drag. onItemLongClick records the pressed position and dims
 * that cell; onTouchEvent then consumes every touch until the finger lifts or the gesture is
 * cancelled. At that point it restores all cells and reports the cell under the finger through the
 * listener.
 */
package com.alsalia.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * 可拖动的网格：长按拿起一项，松手放到另一格时回调 onChange(from, to)；轻点仍是普通的点击。
 */
public class DragGridView extends GridView implements AdapterView.OnItemLongClickListener {

	private OnChanageListener mOnChanageListener;
	/**
	 * INVALID_POSITION means no drag is in progress; any other value is the picked-up position.
	 */
	private int mDragPosition = INVALID_POSITION;

	public interface OnChanageListener {
		void onChange(int from, int to);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(this);
	}

	public void setOnChangeListener(OnChanageListener listener) {
		mOnChanageListener = listener;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		mDragPosition = position;
		view.setAlpha(0.5f);
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int from = mDragPosition;
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			mDragPosition = INVALID_POSITION;
			// All visible children are reset, rather than tracking which view was dimmed.
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setAlpha(1f);
			}
			// A synthetic cancel lets GridView clear its pressed and long-press state without
			// treating the release as a tap.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			// A cancel, or a release on empty space or on the starting cell, changes nothing.
			if (action == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != from
					&& mOnChanageListener != null) {
				mOnChanageListener.onChange(from, to);
			}
		}
		return true;
	}
}

package com.tc.plan;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.touchchina.cityguide.R;

/**
 * A ListView whose rows can be dragged by their handle (R.id.draglistview_indicator) while in
 * edit mode. A drag starts only on a visible handle; on release, onDrop(from, to) gets the row's
 * adapter position and the position it is dropped on.
 */
public class DragListView extends ListView {

	public interface onDropListener {
		void onDrop(int from, int to);
	}

	private boolean editing;
	private onDropListener dropListener;
	// adapter position of the row being dragged, or INVALID_POSITION
	private int dragFrom = INVALID_POSITION;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isEditing() {
		return editing;
	}

	public void setEdit() {
		editing = true;
	}

	public void setNormal() {
		editing = false;
		dragFrom = INVALID_POSITION;
	}

	public void setOnDropListener(onDropListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (editing && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				View row = getChildAt(position - getFirstVisiblePosition());
				View handle = row.findViewById(R.id.draglistview_indicator);
				if (handle != null && handle.isShown()) {
					Rect rect = new Rect();
					handle.getHitRect(rect);
					// the handle may sit inside nested layouts of the row
					for (View v = (View) handle.getParent(); v != row; v = (View) v.getParent()) {
						rect.offset(v.getLeft(), v.getTop());
					}
					if (rect.contains(x - row.getLeft(), y - row.getTop())) {
						dragFrom = position;
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// near the top or bottom edge the list scrolls so far rows can be reached
			if (y < getHeight() / 8) {
				smoothScrollBy(-getHeight() / 8, 100);
			} else if (y > getHeight() * 7 / 8) {
				smoothScrollBy(getHeight() / 8, 100);
			}
			break;
		case MotionEvent.ACTION_UP:
			int to = pointToPosition((int) ev.getX(), y);
			if (to == INVALID_POSITION) {
				to = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
			}
			int from = dragFrom;
			dragFrom = INVALID_POSITION;
			if (to != from && dropListener != null) {
				dropListener.onDrop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			dragFrom = INVALID_POSITION;
			break;
		}
		return true;
	}

}

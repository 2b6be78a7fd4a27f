/*
 * Stand-in for the com.baoyz.swipemenulistview library, which is not served here: a ListView
 * whose rows carry a menu that a swipe opens. The menu opens at once, without an animation.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

	public static final int DIRECTION_LEFT = 1;

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private OnSwipeListener mOnSwipeListener;
	private OnMenuStateChangeListener mOnMenuStateChangeListener;
	private Interpolator mOpenInterpolator;
	private BaseAdapter mMenuAdapter;
	private int mDirection = DIRECTION_LEFT;
	private int mOpenPosition = INVALID_POSITION;
	private int mTouchPosition;
	private float mDownX;
	private boolean mSwiping;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Wraps the adapter, so that each row carries the menu that the creator builds for it. */
	@Override
	public void setAdapter(final ListAdapter adapter) {
		mMenuAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return adapter.getCount();
			}

			@Override
			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			// Builds a fresh row on every call and ignores convertView, where the library reuses
			// the recycled row.
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// The row is as wide as the list; an open menu scrolls the row's content aside.
				LinearLayout row = new LinearLayout(getContext());
				row.addView(adapter.getView(position, null, row), new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				final SwipeMenu menu = new SwipeMenu();
				// No null check here, so a list without a creator throws. The library skips
				// building the menu instead.
				mMenuCreator.create(menu);
				int menuWidth = 0;
				for (int i = 0; i < menu.getMenuItems().size(); i++) {
					final int index = i;
					View item = menu.getMenuItems().get(i).createView();
					menuWidth += item.getLayoutParams().width;
					item.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mOnMenuItemClickListener == null || !mOnMenuItemClickListener
									.onMenuItemClick(position, menu, index)) {
								closeMenu();
							}
						}
					});
					row.addView(item);
				}
				row.scrollTo(position == mOpenPosition ? menuWidth : 0, 0);
				return row;
			}
		};
		adapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				mMenuAdapter.notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				mMenuAdapter.notifyDataSetInvalidated();
			}
		});
		super.setAdapter(mMenuAdapter);
	}

	/** A swipe in the set direction opens the row's menu; any other swipe or tap closes it. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mSwiping = false;
			mTouchPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
			closeMenu();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mSwiping && Math.abs(ev.getX() - mDownX) > ViewConfiguration.get(getContext())
					.getScaledTouchSlop()) {
				mSwiping = true;
				if (mOnSwipeListener != null) {
					mOnSwipeListener.onSwipeStart(mTouchPosition);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mSwiping) {
				if (mOnSwipeListener != null) {
					mOnSwipeListener.onSwipeEnd(mTouchPosition);
				}
				if ((ev.getX() - mDownX) * mDirection < 0 && mTouchPosition != INVALID_POSITION) {
					openMenu(mTouchPosition);
				}
				// a swipe is no tap on the row
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void openMenu(int position) {
		mOpenPosition = position;
		mMenuAdapter.notifyDataSetChanged();
		if (mOnMenuStateChangeListener != null) {
			mOnMenuStateChangeListener.onMenuOpen(position);
		}
	}

	private void closeMenu() {
		int position = mOpenPosition;
		if (position != INVALID_POSITION) {
			mOpenPosition = INVALID_POSITION;
			mMenuAdapter.notifyDataSetChanged();
			if (mOnMenuStateChangeListener != null) {
				mOnMenuStateChangeListener.onMenuClose(position);
			}
		}
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	/**
	 * The interpolator is stored but never read. The library uses it to animate the menu opening.
	 */
	public void setOpenInterpolator(Interpolator interpolator) {
		mOpenInterpolator = interpolator;
	}

	public void setSwipeDirection(int direction) {
		mDirection = direction;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		mOnSwipeListener = listener;
	}

	public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
		mOnMenuStateChangeListener = listener;
	}

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	public interface OnMenuStateChangeListener {
		void onMenuOpen(int position);

		void onMenuClose(int position);
	}
}

/*
 * Stand-in for the com.baoyz.swipemenulistview library, which is not served here: one button of
 * a row's menu.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SwipeMenuItem {

	private Context mContext;
	private Drawable mBackground;
	private Drawable mIcon;
	private String mTitle;
	private int mWidth;
	private int mTitleSize;
	private int mTitleColor;

	public SwipeMenuItem(Context context) {
		mContext = context;
	}

	public void setBackground(Drawable background) {
		mBackground = background;
	}

	public void setIcon(int resId) {
		mIcon = mContext.getResources().getDrawable(resId);
	}

	public void setTitle(int resId) {
		mTitle = mContext.getString(resId);
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setTitleSize(int titleSize) {
		mTitleSize = titleSize;
	}

	public void setTitleColor(int titleColor) {
		mTitleColor = titleColor;
	}

	/**
	 * Builds one TextView with the icon drawn above the title. The library builds a separate icon
	 * view and title view for each item.
	 */
	View createView() {
		TextView view = new TextView(mContext);
		view.setLayoutParams(new LinearLayout.LayoutParams(mWidth,
				LinearLayout.LayoutParams.MATCH_PARENT));
		view.setBackground(mBackground);
		view.setGravity(Gravity.CENTER);
		view.setCompoundDrawablesWithIntrinsicBounds(null, mIcon, null, null);
		view.setText(mTitle);
		view.setTextSize(mTitleSize);
		view.setTextColor(mTitleColor);
		return view;
	}
}

/*
 * Stand-in for the com.baoyz.swipemenulistview library, which is not served here: the items of
 * the menu that SwipeMenuListView shows beside a row.
 */
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

	private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	/**
	 * Package-private here; public in the library.
	 */
	List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}
}

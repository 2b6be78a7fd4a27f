/*
 * Stand-in for the com.baoyz.swipemenulistview library, which is not served here: builds the
 * menu of each row.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}

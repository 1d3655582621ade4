package net.garrario.android;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager under the tabs, one page a tab.
 */
public class TabPager extends ViewPager {
	public TabPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

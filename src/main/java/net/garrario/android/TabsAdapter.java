package net.garrario.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins a TabHost to a ViewPager: each tab has a page holding a fragment, and moving the pager
 * selects the same tab.
 */
public class TabsAdapter extends FragmentPagerAdapter {
	protected final FragmentActivity activity;
	private final TabHost tabHost;
	private final List<Class<?>> fragmentClasses = new ArrayList<Class<?>>();
	private final List<Bundle> fragmentArgs = new ArrayList<Bundle>();
	private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();

	public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		this.tabHost = tabHost;
		pager.setAdapter(this);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				TabsAdapter.this.tabHost.setCurrentTab(position);
			}
		});
	}

	/**
	 * The tab itself shows nothing; its page shows a fragment of the given class.
	 */
	public void addTab(TabSpec tab, Class<?> fragmentClass, Bundle args) {
		tab.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(activity);
			}
		});
		fragmentClasses.add(fragmentClass);
		fragmentArgs.add(args);
		tabHost.addTab(tab);
		notifyDataSetChanged();
	}

	/**
	 * Returns null until the page has been made.
	 */
	public Fragment getFragmentAt(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragmentClasses.size();
	}

	@Override
	public Fragment getItem(int position) {
		return Fragment.instantiate(activity, fragmentClasses.get(position).getName(), fragmentArgs.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}

	/**
	 * FragmentPagerAdapter never calls the older finishUpdate(View), which subclasses override.
	 */
	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
		finishUpdate((View) container);
	}
}

/*
 * Supplies the guide's pages to the pager, creating a new UsageGuideViewPagerFragment for each
 * position it is asked for.
 */
package com.gc.afirehouse.haru.guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class UsageGuideViewPagerAdapter extends FragmentStatePagerAdapter {
	private final String TAG = UsageGuideViewPagerAdapter.class.getSimpleName();
	
	/**
	 * Fixed page count: positions 0 through 6.
	 */
	private int mMaxCount = 7;
	
	public UsageGuideViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// The state adapter may drop and later rebuild pages, so this can run more than once per
		// position.
		UsageGuideViewPagerFragment fragment = new UsageGuideViewPagerFragment(position);
		return fragment;
	}

	@Override
	public int getCount() {
		return mMaxCount;
	}

}

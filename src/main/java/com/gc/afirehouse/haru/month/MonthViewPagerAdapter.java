/*
 * Supplies one MonthViewPageFragment per month, from January of the year in HARU_FIRST_DATE up to
 * the month of the calendar given to the constructor. The page count is fixed at construction.
 * getItem maps a position to that month's first day, so the last position is the given month.
 */
package com.gc.afirehouse.haru.month;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.gc.afirehouse.haru.CommonVariables;

import java.util.Calendar;

public class MonthViewPagerAdapter extends FragmentStatePagerAdapter implements CommonVariables{

	// =============================================================
	// Constants
	// =============================================================

	private final String TAG = "MonthPagerAdapter";
	
    private Calendar mBaseCalendar;
    private Calendar mAdaptorCalendar;
    private int mMaxCount;	
	
	// =============================================================
	// Constructor
	// =============================================================

	public MonthViewPagerAdapter(FragmentManager fm, Calendar c) {
		super(fm);
		
		mBaseCalendar = Calendar.getInstance();
		mAdaptorCalendar = Calendar.getInstance();
		mAdaptorCalendar.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));

		setBaseCalendar();
		mMaxCount = getTheNumberOfMonth();
	}
	
	// =============================================================
	// FragmentStatePagerAdapter Override
	// =============================================================

	@Override
	public Fragment getItem(int position) {
		MonthViewPageFragment mf = new MonthViewPageFragment(
				getPositionCalendar(position));
		return mf;
	}

	@Override
	public int getCount() {
		return mMaxCount;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}
	
	// =============================================================
	// Original Method
	// =============================================================
	
	private int getTheNumberOfMonth() {
		
		// Example: base year Y and constructor month index 2 of year Y+1 give 12 + 3 = 15 pages;
		// the base month and day do not enter the count.
		int gapMonth = (mAdaptorCalendar.get(Calendar.YEAR)
				- mBaseCalendar.get(Calendar.YEAR)) * 12;
		return gapMonth + (mAdaptorCalendar.get(Calendar.MONTH) + 1);
	}

	private void setBaseCalendar() {
		
		// HARU_FIRST_DATE must split on '-' into three integers in year, month, day order; the
		// month number goes straight to Calendar.set.
		String[] arrStartDate = HARU_FIRST_DATE.split("-");
		mBaseCalendar.set(Integer.parseInt(arrStartDate[0]),
				Integer.parseInt(arrStartDate[1]),
				Integer.parseInt(arrStartDate[2]));
	}	
	
	private Calendar getPositionCalendar(int position) {
		
		// Offset from the last page: with 15 pages, position 14 gives 0 and position 0 gives -14,
		// which reaches back to January of the base year.
		int monthOffset = (position+1) - mMaxCount;
		
		Calendar temp = Calendar.getInstance();
		temp.set(mAdaptorCalendar.get(Calendar.YEAR),
				 mAdaptorCalendar.get(Calendar.MONTH), 1);
		temp.add(Calendar.MONTH, monthOffset);
		
		return temp;
	}
}

/*
 * Supplies one fragment per day from the configured first date through the end date given to the
 * constructor, inclusive, by counting days from the first date and offsetting backwards from the
 * end date.
 */
package com.gc.afirehouse.haru.day;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.gc.afirehouse.haru.CommonVariables;
import com.gc.afirehouse.haru.util.HaruUtils;

import java.util.Calendar;

public class DayViewPagerAdapter extends FragmentStatePagerAdapter implements CommonVariables {

	private Calendar mBaseCalendar = Calendar.getInstance();
	private Calendar mAdaptorCalendar = Calendar.getInstance();
	private Context mContext;
	/**
	 * The 365 default is always replaced in the constructor by the inclusive day count.
	 */
	private int mMaxCount = 365;
	private final String TAG = "DayPagerAdapter";

	public DayViewPagerAdapter(FragmentManager fm, Calendar c, Context con) {
		super(fm);
		mContext = con;
		// Copies only the date fields, so later changes to the caller's calendar don't shift the
		// pages.
		mAdaptorCalendar.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		setBaseCalendar();
		mMaxCount = getTheNumberOfDay();
	}

	@Override
	public Fragment getItem(int position) {
		// The last position gives offset 0, the end date; with mMaxCount 5, position 0 gives -4,
		// four days before it, which is the first date.
		DayViewPageFragment df = new DayViewPageFragment(getPositionCalendar(mAdaptorCalendar, (position + 1 - mMaxCount)));
		return df;
	}

	@Override
	public int getCount() {
		return mMaxCount;
	}

	private Calendar getPositionCalendar(Calendar c, int which) {
		Calendar temp = Calendar.getInstance();
		temp.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		temp.add(Calendar.DAY_OF_MONTH, which);
		return temp;
	}

	private int getTheNumberOfDay() {
		long startDay = HaruUtils.getLocalDay(mBaseCalendar);
		long endDay = HaruUtils.getLocalDay(mAdaptorCalendar);
		// The +1 counts both ends, so equal start and end dates give one page.
		int count = (int) (endDay - startDay) + 1;
		return count;
	}

	private void setBaseCalendar() {
		String[] arrStartDate = HARU_FIRST_DATE.split("-");
		mBaseCalendar.set(Integer.parseInt(arrStartDate[0]), Integer.parseInt(arrStartDate[1]), Integer.parseInt(arrStartDate[2]));
	}

	public Calendar getBaseCalendar() {
		return mBaseCalendar;
	}
}

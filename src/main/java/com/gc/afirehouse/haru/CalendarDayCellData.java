/*
 * Holds one calendar day cell: date parts, week number, in-month and today flags, a base path, a
 * memo count, and HARU_MAX_COUNT (4) description and tint-color slots. Setters fill it.
 * getHaruValueBooleanArray unpacks the digit-coded mHaruValue into per-slot flags, and
 * getCurrentMonth formats mYear and mMonth as yyyy-MM.
 */
package com.gc.afirehouse.haru;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarDayCellData implements CommonVariables {

	private String[] mHaruDescriptions = new String[HARU_MAX_COUNT];
	private String[] mTintColors = new String[HARU_MAX_COUNT];
	
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;
	private int mWeekNumber = 0;
	
	private boolean inMonth = false;
	private boolean isToday = false;
	
	private int mHaruValue = 0;
	private String mHaruBasePath = "";
	
	private int mCountMemos = 0;

	public CalendarDayCellData() {
		mHaruDescriptions = new String[HARU_MAX_COUNT];
		mTintColors = new String[HARU_MAX_COUNT];
		mCountMemos = 0;
	}
	
	public int getDay() {
		return mDay;
	}

	public void setDay(int day) {
		this.mDay = day;
	}

	public boolean isInMonth() {
		return inMonth;
	}

	public void setInMonth(boolean inMonth) {
		this.inMonth = inMonth;
	}

	public void setToday(boolean isToday) {
		this.isToday = isToday;
	}

	public boolean isToday() {
		return isToday;
	}

	public void setHaruBasePath(String haruBasePath) {
		this.mHaruBasePath = haruBasePath;
	}
	
	public String getHaruBasePath() {
		return mHaruBasePath;
	}
	
	public int getWeekNumber() {
		return mWeekNumber;
	}

	public void setWeekNumber(int weekNumber) {
		this.mWeekNumber = weekNumber;
	}

	public int getHaruValue() {
		return mHaruValue;
	}

	public void setHaruValue(int haruValue) {
		this.mHaruValue = haruValue;
	}
	
	/**
	 * Reads mHaruValue as four decimal digits, thousands down to ones, and sets a slot only when
	 * its digit is exactly 1: 1010 gives {true, false, true, false}. A digit of 2 leaves its slot
	 * false. For 11000 the thousands quotient is 11, so slot 0 stays false.
	 */
	public boolean[] getHaruValueBooleanArray() {
		boolean[] valueArray = new boolean[HARU_MAX_COUNT];
		int temp1 = mHaruValue / 1000;
		if(temp1 == 1) valueArray[0] = true;
		int temp2 = (mHaruValue%1000) / 100;
		if(temp2 == 1) valueArray[1] = true;
		int temp3 = (mHaruValue%100) / 10;
		if(temp3 == 1) valueArray[2] = true;
		int temp4 = (mHaruValue%10) / 1;
		if(temp4 == 1) valueArray[3] = true;
		return valueArray;
	}

	public int getYear() {
		return mYear;
	}

	public void setYear(int mYear) {
		this.mYear = mYear;
	}

	public int getMonth() {
		return mMonth;
	}

	public void setMonth(int mMonth) {
		this.mMonth = mMonth;
	}

	/**
	 * Returns the internal array itself, so writes by the caller change this cell.
	 */
	public String[] getHaruDescriptions() {
		return mHaruDescriptions;
	}

	/**
	 * Copies into the existing array: null entries keep the old value and the rest are trimmed.
	 * The argument needs at least HARU_MAX_COUNT elements.
	 */
	public void setHaruDescriptions(String[] haruDescriptions) {
		for (int i = 0; i < HARU_MAX_COUNT; i++) {
			if (haruDescriptions[i] != null)
				mHaruDescriptions[i] = haruDescriptions[i].trim();
		}
	}
	
	public String[] getTintColors() {
		return mTintColors;
	}

	/**
	 * The parameter shadows the field, so this.mTintColors is the target. The copy rules are the
	 * same as in setHaruDescriptions.
	 */
	public void setTintColors(String[] mTintColors) {
		for (int i = 0; i < HARU_MAX_COUNT; i++) {
			if (mTintColors[i] != null)
				this.mTintColors[i] = mTintColors[i].trim();
		}
	}

	public String getCurrentMonth() {
		Calendar cal = Calendar.getInstance();
		// Calendar months count from zero, so mMonth 0 formats as month 01. Fixing the day at 1
		// keeps a short month from rolling over into the next one.
		cal.set(mYear, mMonth, 1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		return sdf.format(cal.getTime());
	}

	public int getCountMemos() {
		return mCountMemos;
	}

	public void setCountMemos(int mCountMemos) {
		this.mCountMemos = mCountMemos;
	}

}

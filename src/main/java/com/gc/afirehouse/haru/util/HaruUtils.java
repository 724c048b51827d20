package com.gc.afirehouse.haru.util;

import com.gc.afirehouse.haru.CommonVariables;

import java.util.Calendar;

/**
 * Lookups on icon base paths, and the day count the day and month pagers take positions from. A
 * path is "maker_package_name" (e.g. haru_basic_clover), or "maker_package" for a whole pack as
 * the store list passes it.
 */
public class HaruUtils implements CommonVariables {

	/**
	 * True when the path is one of HARU_FREE_PACKAGE_LIST or an icon inside one of them.
	 */
	public static boolean isFreePackage(String haruPath) {
		for (String freePackage : HARU_FREE_PACKAGE_LIST) {
			if (haruPath.equals(freePackage) || haruPath.startsWith(freePackage + "_"))
				return true;
		}
		return false;
	}

	/**
	 * True when the icon is listed in HARU_ICON_TINT_AVAILABLE.
	 */
	public static boolean isAvailableTintColor(String haruPath) {
		for (String tintIcon : HARU_ICON_TINT_AVAILABLE) {
			if (tintIcon.equals(haruPath))
				return true;
		}
		return false;
	}

	/**
	 * Whole days from 1 January 1970 to the calendar's local date: its time plus the zone's offset
	 * at that instant (1960's included), rounded down so that dates before 1970 count too.
	 */
	public static long getLocalDay(Calendar c) {
		return (long) Math.floor((c.getTimeInMillis() + c.getTimeZone().getOffset(c.getTimeInMillis()))
				/ (24 * 60 * 60 * 1000.0)); /* millis(/1000) -> second(/60) -> min(/60) -> hour(/24) -> day */
	}
}

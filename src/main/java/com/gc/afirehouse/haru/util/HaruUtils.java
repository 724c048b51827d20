package com.gc.afirehouse.haru.util;

import com.gc.afirehouse.haru.CommonVariables;

/**
 * Lookups on icon base paths. A path is "maker_package_name" (e.g. haru_basic_clover), or
 * "maker_package" for a whole pack as the store list passes it.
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
}

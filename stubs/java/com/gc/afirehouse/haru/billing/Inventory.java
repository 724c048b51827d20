// Stand-in for Google Play's in-app billing helper, whose billing service this build cannot have:
// the stand-in's inventory, which never owns anything.
package com.gc.afirehouse.haru.billing;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

	Inventory() {
	}

	/** The stand-in owns nothing: always a new, empty list. */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>();
	}
}

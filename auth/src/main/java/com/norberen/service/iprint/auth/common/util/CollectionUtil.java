/*
 * Returns a new raw-typed HashSet holding the elements of the first set that the second set does
 * not contain.
 */
package com.norberen.service.iprint.auth.common.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CollectionUtil {
	
	public static Set differences(final Set set1, final Set set2) {
		// A null first set gives an empty set; a null second set gives a copy of the first.
		if (set1 == null) {
			return new HashSet();
		}
		
		if (set2 == null) {
			return new HashSet(set1);
		}
		
		Set set = new HashSet();
		Iterator iter = set1.iterator();
		while (iter.hasNext()) {
			Object o = iter.next();
			if (!set2.contains (o)) {
				set.add(o);
			}
		}
		
		return set;
	}

}

package com.norberen.service.iprint.common.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Put static utils here.
 *
 */

public class CollectionUtil {
    
    /**
     * Return a new set that is the minuend of the left minus the right side
     * 
     * @param minuend the starting set
     * @param subtrahend the set to subtract
     * @return a new set that has entries that are only in the minuend
     */
    
    public static Set differences(Set minuend, Set subtrahend ) {
        if (minuend == null) {
            return new HashSet();
        }
        
        if (subtrahend == null) {
            return new HashSet(minuend);
        }
        
        Set set = new HashSet();
        
        for (Iterator iter = minuend.iterator(); iter.hasNext();) {
            Object o = iter.next();
            
            if (! subtrahend.contains(o)) {
                set.add(o);
            }
        }
        
        return set;
        
    }    

}

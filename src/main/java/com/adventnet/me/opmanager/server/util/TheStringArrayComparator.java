/*
 * Orders String arrays by element 2 read as a Double, largest first; arrays with a null there
 * compare as equal, and equals matches any instance of this comparator.
 */
package com.adventnet.me.opmanager.server.util;

import java.util.Comparator;

class TheStringArrayComparator implements Comparator{

    public int compare(Object o1, Object o2) {
        String[] x = (String[]) o1;
        String[] y = (String[]) o2;
        if(x[2] != null && y[2] != null){
            return -(new Double(x[2]).compareTo(new Double(y[2])));
        }
        return 0;
    }

    public boolean equals(Object rhs) {
        if(!(rhs instanceof TheStringArrayComparator)){
            return false;
        }
        return true;
    }

}

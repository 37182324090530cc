/* Stand-in for the persistence framework's QueryConstants: the comparator codes that Criteria takes
 * (the numbers the callers pass: 0 equal, 1 not equal, 2 like, 3 not like, 4 greater or equal,
 * 5 greater than, 6 less or equal, 7 less than, 8 in, 9 not in, 10 contains, 11 not contains,
 * 12 starts with, 13 ends with, 14 between, 15 not between). */
package com.adventnet.ds.query;

public interface QueryConstants
{
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int LIKE = 2;
    int NOT_LIKE = 3;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_EQUAL = 6;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;
    int CONTAINS = 10;
    int NOT_CONTAINS = 11;
    int STARTS_WITH = 12;
    int ENDS_WITH = 13;
    int BETWEEN = 14;
    int NOT_BETWEEN = 15;
}

/* Stand-in for the persistence framework's Query: the common type of the query objects that
 * RelationalAPI runs (select, union). */
package com.adventnet.ds.query;

import java.io.Serializable;

public interface Query extends Serializable, Cloneable
{
    Object clone();
}

/* Stand-in for the host framework's TransactionAPI: the handle of a storage transaction. The code
 * only declares it; transactions run through JDBC connections (ConnectionPool, RelationalAPI). */
package com.adventnet.management.transaction;

public interface TransactionAPI
{
}

/* Stand-in for the persistence framework's MySQL SQL generator. There is no MySQL here; the SQL it
 * gives (for logs) is the one this program runs, PostgreSQL's. */
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.SQLGenerator;

public class MysqlSQLGenerator extends SQLGenerator
{
}

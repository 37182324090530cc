/* Stand-in for the persistence framework's PersistenceUtil: the provider of database passwords. This
 * stand-in keeps them as given (database.properties), so there is nothing to decrypt. */
package com.adventnet.persistence;

public class PersistenceUtil
{
    public static class DBPasswordProvider
    {
        public String getPassword(String password)
        {
            return password;
        }
    }

    public static DBPasswordProvider getDBPasswordProvider()
    {
        return new DBPasswordProvider();
    }
}

/* Stand-in for the database tools' RestoreBackup, in the flag the server reads: whether a restore of a backup is running (none is started here). */
package jdbc;

public class RestoreBackup {

    public static volatile boolean restoreInProgress = false;
}

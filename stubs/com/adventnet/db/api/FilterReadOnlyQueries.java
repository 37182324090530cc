/* Stand-in for the persistence framework's FilterReadOnlyQueries: whether a query text only reads:
 * one statement, starting with SELECT or WITH, with no data-changing part (INSERT/UPDATE/DELETE in a
 * WITH, SELECT INTO, FOR UPDATE/SHARE) and no call of a server function with side effects, outside
 * of quoted text. */
package com.adventnet.db.api;

import java.util.Locale;
import java.util.regex.Pattern;

public class FilterReadOnlyQueries
{
    private static final Pattern WRITES = Pattern.compile(
            "\\b(insert|update|delete|merge|into|truncate|drop|alter|create|grant|revoke|copy|lock|share|"
            + "set_config|pg_sleep|pg_terminate_backend|pg_cancel_backend|pg_reload_conf|pg_read_file|pg_read_binary_file|"
            + "pg_ls_dir|pg_write_file|lo_import|lo_export|lo_unlink|dblink|dblink_exec|nextval|setval)\\b");

    public static boolean isReadOnly(String query)
    {
        if (query == null) {
            return false;
        }
        String q = query.toLowerCase(Locale.ROOT).replaceAll("'(?:[^']|'')*'", "''").replaceAll("\"[^\"]*\"", "\"\"").trim();
        if (q.indexOf('\'') != q.lastIndexOf('\'') && q.replace("''", "").indexOf('\'') >= 0) {
            return false;
        }
        if (q.contains(";") || q.contains("--") || q.contains("/*") || q.contains("$$")) {
            return false;
        }
        if (!(q.startsWith("select") || q.startsWith("with"))) {
            return false;
        }
        return !WRITES.matcher(q).find();
    }
}

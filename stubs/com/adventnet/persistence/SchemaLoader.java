/* Part of the persistence stand-in: the schema loader. It runs the statements of the program's
 * schema.sql (from the class path, or the file named as argument) on the database of
 * database.properties, so that the program's tables exist (CREATE TABLE IF NOT EXISTS ...).
 * Callable as main (exit status 1 when a statement failed) and from code (SchemaLoader.load()). */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class SchemaLoader
{
    /** Applies schema.sql from the class path; gives the number of tables that it created. */
    public static int load() throws IOException, SQLException
    {
        try (InputStream in = SchemaLoader.class.getResourceAsStream("/schema.sql")) {
            if (in == null) {
                throw new IOException("schema.sql is not on the class path");
            }
            return load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Runs each statement of the script; a failed statement does not stop the others, and the
     * failures are reported together at the end. Gives the number of tables that it created.
     */
    public static int load(String script) throws SQLException
    {
        List<String> failures = new ArrayList<String>();
        int before;
        int after;
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            before = countTables(st);
            for (String sql : split(script)) {
                try {
                    st.execute(sql);
                }
                catch (SQLException e) {
                    failures.add(e.getMessage() + "\n    in: " + sql);
                }
            }
            after = countTables(st);
        }
        finally {
            MetaDataUtil.clearTableDefinitions();
        }
        if (!failures.isEmpty()) {
            throw new SQLException(failures.size() + " statement(s) of the schema failed:\n" + String.join("\n", failures));
        }
        return after - before;
    }

    private static int countTables(Statement st) throws SQLException
    {
        try (ResultSet rs = st.executeQuery("SELECT count(*) FROM information_schema.tables WHERE table_schema = current_schema()")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** The statements of a script: split at ';' outside quotes, comments and dollar-quoted bodies. */
    static List<String> split(String script)
    {
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        int n = script.length();
        for (int i = 0; i < n; i++) {
            char ch = script.charAt(i);
            if (ch == '-' && i + 1 < n && script.charAt(i + 1) == '-') {
                int end = script.indexOf('\n', i);
                i = end < 0 ? n : end;
                cur.append('\n');
                continue;
            }
            if (ch == '/' && i + 1 < n && script.charAt(i + 1) == '*') {
                int end = script.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 1;
                continue;
            }
            if (ch == '\'' || ch == '"') {
                int end = i + 1;
                while (end < n && script.charAt(end) != ch) {
                    end++;
                }
                cur.append(script, i, Math.min(end + 1, n));
                i = end;
                continue;
            }
            if (ch == '$') {
                int tagEnd = script.indexOf('$', i + 1);
                if (tagEnd > 0 && script.substring(i + 1, tagEnd).matches("\\w*")) {
                    String tag = script.substring(i, tagEnd + 1);
                    int end = script.indexOf(tag, tagEnd + 1);
                    end = end < 0 ? n : end + tag.length();
                    cur.append(script, i, end);
                    i = end - 1;
                    continue;
                }
            }
            if (ch == ';') {
                add(out, cur);
                continue;
            }
            cur.append(ch);
        }
        add(out, cur);
        return out;
    }

    private static void add(List<String> out, StringBuilder cur)
    {
        String s = cur.toString().trim();
        if (!s.isEmpty()) {
            out.add(s);
        }
        cur.setLength(0);
    }

    public static void main(String[] args)
    {
        try {
            int created;
            if (args.length > 0) {
                try (InputStream in = new FileInputStream(args[0])) {
                    created = load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            else {
                created = load();
            }
            System.out.println("Schema applied to " + RelationalAPI.getURL() + ": " + created + " table(s) created");
        }
        catch (Exception e) {
            System.err.println("Schema not applied: " + e.getMessage());
            System.exit(1);
        }
    }
}

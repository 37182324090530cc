/* Stand-in for the task engine's PersistenceUtil: the ids of schedules and tasks by name, from the Schedule and TaskEngine_Task tables. */
package com.adventnet.taskengine.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PersistenceUtil {

    /** The id of the schedule of that name; an exception when there is none. */
    public static Long getIDByNameForSchedule(String scheduleName) throws Exception {
        return getId("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME=?", scheduleName, "schedule");
    }

    /** The id of the task of that name; an exception when there is none. */
    public static Long getIDByNameForTask(String taskName) throws Exception {
        return getId("SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME=?", taskName, "task");
    }

    private static Long getId(String sql, String name, String kind) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        }
        throw new Exception("No " + kind + " named " + name);
    }
}

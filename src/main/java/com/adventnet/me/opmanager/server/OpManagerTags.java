/*
 * Stores and reads the tag names of an entity, keyed by entity id and entity type, in the
 * OpManagerTags table. addTag reads the entity's current names first and inserts only trimmed,
 * non-blank names not already present. updateTag replaces all of an entity's tags by deleting them
 * and then adding the given ones. getTags returns the names sorted and comma-joined. Database
 * errors are logged and swallowed, so callers get an empty result or an incomplete insert loop
 * rather than an exception.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tags attached to an entity (a workflow, ...): each row of OpManagerTags holds one tag name of
 * one entity of a given type.
 */
public class OpManagerTags {

    /**
     * Lazily created single instance. No tag data is cached between calls.
     */
    private static OpManagerTags instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized OpManagerTags getInstance() {
        if (instance == null) {
            instance = new OpManagerTags();
        }
        return instance;
    }

    public void addTag(String[] tags, Long entityId, String entityType) {
        // A null array or id writes nothing. A null id would otherwise fail when unboxed by
        // setLong.
        if (tags == null || entityId == null) {
            return;
        }
        // This set also collects the names inserted during this call, so repeats within the array
        // are inserted once. Example: {"a", " a ", ""} inserts only "a".
        Set<String> existing = getTagSet(entityId, entityType);
        PreparedStatement ps = null;
        try {
            // One statement serves every insert; only its three parameters change per tag. If an
            // insert fails, the loop stops at that tag.
            ps = ConnectionPool.getInstance().getPreparedStatement("insert into OpManagerTags (ENTITYID, ENTITYTYPE, TAGNAME) values (?, ?, ?)");
            for (String tag : tags) {
                tag = tag == null ? "" : tag.trim();
                if (tag.length() == 0 || existing.contains(tag)) {
                    continue;
                }
                ps.setLong(1, entityId);
                ps.setString(2, entityType);
                ps.setString(3, tag);
                ps.executeUpdate();
                existing.add(tag);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "OpManagerTags :: Exception while adding tags for " + entityType + " " + entityId, e);
        } finally {
            // addTag opens no result set, so only the statement is passed to be closed.
            OpManagerDBUtil.closeResultSetAndPreparedStmt(null, ps);
        }
    }

    /** Replaces the tags of the entity with the given ones. */
    public void updateTag(String[] tags, Long entityId, String entityType) {
        // The delete runs first. If it fails it is only logged, and the add still runs, inserting
        // just the names not already stored.
        deleteTag(entityId, entityType);
        addTag(tags, entityId, entityType);
    }

    public void deleteTag(Long entityId, String entityType) {
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement("delete from OpManagerTags where ENTITYID=? and ENTITYTYPE=?");
            // A null entityId fails on unboxing here and is logged by the catch.
            ps.setLong(1, entityId);
            ps.setString(2, entityType);
            ps.executeUpdate();
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "OpManagerTags :: Exception while deleting tags for " + entityType + " " + entityId, e);
        } finally {
            OpManagerDBUtil.closeResultSetAndPreparedStmt(null, ps);
        }
    }

    /** The tags of the entity joined by commas, "" when it has none. */
    public String getTags(Long entityId, String entityType) {
        // An entity with no rows gives an empty set, which joins to "". Names arrive in TAGNAME
        // order: stored "b" and "a" give "a,b".
        return String.join(",", getTagSet(entityId, entityType));
    }

    private Set<String> getTagSet(Long entityId, String entityType) {
        // LinkedHashSet keeps the sorted order of the query while dropping any repeated names.
        Set<String> tags = new LinkedHashSet<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement("select TAGNAME from OpManagerTags where ENTITYID=? and ENTITYTYPE=? order by TAGNAME");
            // A null entityId fails here. The catch logs it and the method returns an empty set.
            ps.setLong(1, entityId);
            ps.setString(2, entityType);
            rs = ps.executeQuery();
            while (rs.next()) {
                tags.add(rs.getString(1));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "OpManagerTags :: Exception while getting tags for " + entityType + " " + entityId, e);
        } finally {
            OpManagerDBUtil.closeResultSetAndPreparedStmt(rs, ps);
        }
        return tags;
    }
}

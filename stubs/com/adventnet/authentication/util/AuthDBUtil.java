/*
 * Stand-in for the sign-in framework's AuthDBUtil: reads the user tables (AaaUser, AaaLogin,
 * AaaService, AaaAccount, AaaAccPassword, AaaPassword, AaaRole, AaaAuthorizedRole) through the
 * persistence stand-in. A local login's domain is stored as "-".
 */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AuthDBUtil {

    /** A login's account for a service, with the stored password when it has one. */
    public static final class Account {
        public final long userId;
        public final long loginId;
        public final long accountId;
        public final String loginName;
        public final String domainName;
        public final String serviceName;
        public final Long passwordId;
        public final String password;
        public final String salt;
        public final String algorithm;

        Account(ResultSet rs, String loginName, String domainName, String serviceName) throws Exception {
            this.userId = rs.getLong(1);
            this.loginId = rs.getLong(2);
            this.accountId = rs.getLong(3);
            long pid = rs.getLong(4);
            this.passwordId = rs.wasNull() ? null : pid;
            this.password = rs.getString(5);
            this.salt = rs.getString(6);
            this.algorithm = rs.getString(7);
            this.loginName = loginName;
            this.domainName = domainName;
            this.serviceName = serviceName;
        }
    }

    /** The stored form of a domain name: "-" for a local login (null, empty, "-" or "NULL"). */
    public static String toStoredDomain(String domainName) {
        if (domainName == null || domainName.trim().isEmpty() || "-".equals(domainName) || "NULL".equalsIgnoreCase(domainName)) {
            return "-";
        }
        return domainName;
    }

    /** The account of the login in the domain for the service; null when there is none. */
    public static Account getAccount(String loginName, String domainName, String serviceName) throws Exception {
        String domain = toStoredDomain(domainName);
        String sql = "SELECT l.USER_ID, l.LOGIN_ID, a.ACCOUNT_ID, p.PASSWORD_ID, p.PASSWORD, p.SALT, p.ALGORITHM"
                + " FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID=l.LOGIN_ID JOIN AaaService s ON s.SERVICE_ID=a.SERVICE_ID"
                + " LEFT JOIN AaaAccPassword ap ON ap.ACCOUNT_ID=a.ACCOUNT_ID LEFT JOIN AaaPassword p ON p.PASSWORD_ID=ap.PASSWORD_ID"
                + " WHERE l.NAME=? AND l.DOMAINNAME=? AND s.NAME=?";
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, loginName);
            ps.setString(2, domain);
            ps.setString(3, serviceName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new Account(rs, loginName, domain, serviceName) : null;
            }
        }
    }

    /** The first row of the table whose column holds the value; null when none does. */
    public static Row getRowMatching(String tableName, String columnName, Object value) throws Exception {
        DataObject dobj = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, columnName), value, 0));
        return dobj == null || dobj.isEmpty() ? null : dobj.getFirstRow(tableName);
    }

    /** The value of resultColumn in the first row whose criteriaColumn holds the value; null when none does. */
    public static Object getObject(String tableName, String resultColumn, String criteriaColumn, Object value) throws Exception {
        Row row = getRowMatching(tableName, criteriaColumn, value);
        return row == null ? null : row.get(resultColumn);
    }

    /** The AaaUser, AaaLogin, AaaAccount and AaaService rows of the local login's account for the service. */
    public static DataObject getAccountDO(String loginName, String serviceName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new Join("AaaUser", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 2));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2));
        query.addJoin(new Join("AaaAccount", "AaaService", new String[] {"SERVICE_ID"}, new String[] {"SERVICE_ID"}, 2));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        query.addSelectColumn(Column.getColumn("AaaService", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", 0))
                .and(new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, 0)));
        return DataAccess.get(query);
    }

    /** The credential of the login's account for the service, with its roles; null when there is no such account. */
    public static Credential constructCredential(String loginName, String serviceName, String domainName) throws Exception {
        Account account = getAccount(loginName, domainName, serviceName);
        if (account == null) {
            return null;
        }
        List<String> roles = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT r.NAME FROM AaaRole r JOIN AaaAuthorizedRole ar ON ar.ROLE_ID=r.ROLE_ID WHERE ar.ACCOUNT_ID=?")) {
            ps.setLong(1, account.accountId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    roles.add(rs.getString(1));
                }
            }
        }
        return new Credential(account.userId, account.loginId, account.accountId, -1L, -1L, loginName, serviceName, null,
                TimeZone.getDefault(), Locale.getDefault(), roles);
    }
}

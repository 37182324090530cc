/* Stand-in for the flow-analyser add-on's user API: the product's users, read from the login table through the persistence stand-in. */
package com.adventnet.netflow.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UsersApiHandler {
    private static final UsersApiHandler INSTANCE = new UsersApiHandler();

    public static UsersApiHandler getInstance() {
        return INSTANCE;
    }

    /** One map per login: "uID" the user id, "userName" the login name. */
    public ArrayList<Map> getAllUsers(String apiKey) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
        sq.addSelectColumn(new Column("AaaLogin", "*"));
        DataObject dobj = DataAccess.get(sq);
        ArrayList<Map> users = new ArrayList<Map>();
        Iterator rows = dobj.getRows("AaaLogin");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Map user = new HashMap();
            user.put("uID", row.get("USER_ID"));
            user.put("userName", row.get("NAME"));
            users.add(user);
        }
        return users;
    }
}

package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;

/**
 * The category of a discovered device: the one of its device template, else Router for a device
 * that routes, else Unknown.
 */
public class CategoryFinder {

    private static CategoryFinder finder = null;

    /**
     * Created on first use under the class lock, so all callers share one instance.
     */
    public static synchronized CategoryFinder getInstance() {
        if (finder == null) {
            finder = new CategoryFinder();
        }
        return finder;
    }

    public String checkAndGetCategory(OpManagerObject opmObj) {
        String category = null;
        if (opmObj.getType() != null) {
            category = OIDDataUtil.getInstance().getCategoryName(opmObj.getType());
        }
        // A device that routes becomes Router only when its template gave no category other than
        // Unknown and the Router category exists.
        if ((category == null || category.equals("Unknown")) && opmObj.getIsRouter() && CategoryHandler.getInstance().isCategoryPresent("Router")) {
            category = "Router";
        }
        return category == null ? "Unknown" : category;
    }
}

package com.adventnet.me.opmanager.server.utils;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.List;
import java.util.Properties;

/**
 * Places the symbols of the networks view (Maps.netmap) on a grid, as its topology says: 48 by 48
 * symbols, 100 apart, a fixed count per row and as many rows as needed (the map scrolls
 * vertically), in the order of their labels.
 */
public class GridLayout {

    private static GridLayout instance = null;

    private static final String MAP_NAME = "Maps.netmap";
    private static final int SYMBOL_SIZE = 48;
    private static final int GAP = 100;
    private static final int PER_ROW = 8;

    public static synchronized GridLayout getInstance() {
        if (instance == null) {
            instance = new GridLayout();
        }
        return instance;
    }

    /**
     * Synchronized so that two layouts of the same map never interleave their updates.
     */
    public synchronized void layoutIpNetMap() {
        MapAPI api = (MapAPI) NmsUtil.getAPI("MapAPI");
        if (api == null) {
            OpManagerLogger.printLog(2, "GridLayout :: The map service is not available");
            return;
        }
        // Sorting by NAME after LABEL keeps the order the same between runs when labels repeat.
        List<Object[]> symbols = OpManagerDBUtil.selectRows("select NAME from MapSymbol where MAPNAME=? order by LABEL, NAME", MAP_NAME);
        int i = 0;
        for (Object[] row : symbols) {
            String name = String.valueOf(row[0]);
            try {
                Properties props = api.getSymbolProperties(MAP_NAME, name);
                if (props == null) {
                    continue;
                }
                // The step is 48 + 100 = 148. For example, the 11th placed symbol (i = 10) goes to
                // column 2 of row 1, at x = 296, y = 148.
                props.setProperty("x", String.valueOf((i % PER_ROW) * (SYMBOL_SIZE + GAP)));
                props.setProperty("y", String.valueOf((i / PER_ROW) * (SYMBOL_SIZE + GAP)));
                api.updateSymbol(MAP_NAME, props);
                // i grows only after an update succeeds, so a symbol without properties or one
                // that fails leaves no gap in the grid.
                i++;
            } catch (Exception e) {
                OpManagerLogger.printErr(3, "GridLayout :: Unable to place the symbol " + name, e);
            }
        }
    }
}

/* Stand-in for the flow-analyser add-on's persistence handle: the Persistence the host framework serves. */
package com.adventnet.netflow.flow.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

public class NetFlowPersistenceRemote {
    public static Persistence getPersistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }
}

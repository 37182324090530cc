/*
 * Interface report that turns on needSpeedColumn and passes each value to getFormattedIfSpeed for
 * display.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.util.OpManagerUtil;

public class InterfaceTrafficReports extends InterfaceReports {
	OpManagerUtil opmUtil = OpManagerUtil.getInstance();

	public InterfaceTrafficReports(){
		this.needSpeedColumn = true;
	}

	@Override
	protected Object round(float utilVal) {
		return opmUtil.getFormattedIfSpeed(utilVal);
	}

}

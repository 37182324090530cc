/*
 * Builds the list of choices for a filter, chosen by a populator key. Only "PROBEDETAILS" is
 * handled: each non-null probe display name from OpmeeHandler becomes a map whose "value" and
 * "displayName" are both that name.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.me.opmanager.itomee.OpmeeHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvancedReportsFiltersPopulator {

	public static List populateFilterValues(String populator) {
		// Stays null for any key other than "PROBEDETAILS", so callers get null rather than an
		// empty list. A null key throws NullPointerException at the switch.
		List filtersList = null;
		switch(populator) {
			case "PROBEDETAILS" : 
					try {
						filtersList = new ArrayList<>();
						Map probeNameVsDisplayName = OpmeeHandler.getInstance().getProbeNameVsDisplayName();
						for(Object probeName : probeNameVsDisplayName.keySet()) {
							Map eachFilterMap = new HashMap<>();
							Object probeDisplayName = probeNameVsDisplayName.get(probeName);
							if(probeDisplayName == null) {
								continue;
							}
							probeDisplayName = probeDisplayName.toString();
							eachFilterMap.put("value", probeDisplayName);
							eachFilterMap.put("displayName", probeDisplayName);
							filtersList.add(eachFilterMap);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			default : break;
		}
		return filtersList;
	}
}

/*
 * Names the interface data tables as string constants: table prefixes, each ending in an
 * underscore, for raw, hourly and daily data in plain and HC forms with sum and rate kinds, and
 * six lookup names.
 */
package com.adventnet.me.opmanager.server.intfmonitoring;

public interface IntfDataTableNames {

    public static final String IFRAW = "IFRAW_";
    public static final String IFHCRAW = "IFHCRAW_";
    public static final String IFHOURLYSUM = "IFHOURLYSUM_";
    public static final String IFHCHOURLYSUM = "IFHCHOURLYSUM_";
    public static final String IFDAILYSUM = "IFDAILYSUM_";
    public static final String IFHCDAILYSUM = "IFHCDAILYSUM_";
    public static final String IFHOURLYRATE = "IFHOURLYRATE_";
    public static final String IFHCHOURLYRATE = "IFHCHOURLYRATE_";
    public static final String IFDAILYRATE = "IFDAILYRATE_";
    public static final String IFHCDAILYRATE = "IFHCDAILYRATE_";

    public static final String IFRAW_LOOKUP = "IfRaw";
    public static final String IFHCRAW_LOOKUP = "IfHCRaw";
    public static final String IFHOURLY_LOOKUP = "IfHourly";
    public static final String IFHCHOURLY_LOOKUP = "IfHCHourly";
    public static final String IFDAILY_LOOKUP = "IfDaily";
    public static final String IFHCDAILY_LOOKUP = "IfHCDaily";

    public static final String[] IF_LOOKUPTABLES = { IFRAW_LOOKUP, IFHCRAW_LOOKUP, IFHOURLY_LOOKUP, IFHCHOURLY_LOOKUP,
            IFDAILY_LOOKUP, IFHCDAILY_LOOKUP };
    /**
     * Holds six groups in the same order as IF_LOOKUPTABLES: the raw entries have one prefix each,
     * while each hourly and daily entry pairs its sum prefix with its rate prefix.
     */
    public static final String TO_BE_CLEANEDUP_TABLES[][] = { { IFRAW }, { IFHCRAW }, { IFHOURLYSUM, IFHOURLYRATE },
            { IFHCHOURLYSUM, IFHCHOURLYRATE }, { IFDAILYSUM, IFDAILYRATE }, { IFHCDAILYSUM, IFHCDAILYRATE }, };

}

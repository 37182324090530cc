/*
 * Names the SchedulerType table; TYPE sits at index 1 and TYPE_ID at 2.
 */
package com.adventnet.oputils;

public final class SCHEDULERTYPE {

public static final String TABLE = "SchedulerType";
public static final String TYPE = "TYPE";
public static final int TYPE_IDX = 1;
public static final String TYPE_ID = "TYPE_ID";
public static final int TYPE_ID_IDX = 2;

private SCHEDULERTYPE(){
}
}

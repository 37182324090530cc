/*
 * Names the SCHEDULERTASK_INFO table and its three columns, JOB_ID, TASK_ID and TASK_FOR, with
 * 1-based indexes 1 to 3.
 */
package com.adventnet.oputils;

public final class SCHEDULERTASK_INFO {

public static final String TABLE = "SCHEDULERTASK_INFO";
public static final String JOB_ID = "JOB_ID";
public static final int JOB_ID_IDX = 1;
public static final String TASK_ID = "TASK_ID";
public static final int TASK_ID_IDX = 2;
public static final String TASK_FOR = "TASK_FOR";
public static final int TASK_FOR_IDX = 3;

private SCHEDULERTASK_INFO(){
}
}

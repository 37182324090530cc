/*
 * Holds "Email_Template" under TABLE and five column strings with _IDX ints 1 to 5, ID first and
 * DESCRIPTION last.
 */
package com.adventnet.oputils;

public final class EMAIL_TEMPLATE
{
    private EMAIL_TEMPLATE() {}

    /**
     * The TABLE string keeps its underscore and mixed case as "Email_Template", while
     * EMAILALERTCONFIG spells its table "EMailAlertConfig".
     */
    public static final java.lang.String TABLE = "Email_Template";
    public static final java.lang.String ID = "ID";
    public static final int ID_IDX = 1;
    public static final java.lang.String TOOL_ID = "TOOL_ID";
    public static final int TOOL_ID_IDX = 2;
    public static final java.lang.String TYPE = "TYPE";
    public static final int TYPE_IDX = 3;
    public static final java.lang.String SUBJECT = "SUBJECT";
    public static final int SUBJECT_IDX = 4;
    public static final java.lang.String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 5;

}

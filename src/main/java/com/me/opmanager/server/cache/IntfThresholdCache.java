/*
 * Caches one interface's utilization, error and discard threshold settings so monitoring code can
 * read them without querying. The values come either from a query on the threshold tables for the
 * interface's MO id (single-argument constructor) or from a ResultSet the caller has already
 * positioned on its first row. Both routes go through loadDetails, which maps each row's severity
 * to the Attention, Trouble or Critical slot of its category. updateDetails later refreshes the
 * same fields from a DataObject holding changed rows. The owning InterfaceCache supplies the id
 * for the query and the name used in log messages.
 */
package com.me.opmanager.server.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.applnfw.services.server.ApplnLogManager;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.ResultSet;

public class IntfThresholdCache {

    /**
     * Failure counts and threshold severities come straight from the IntfThresholdSeverity columns
     * and change only through the setters; updateDetails leaves them alone.
     */
    private Integer utilFailureCount;
    private Integer utilThSeverity;
    private Integer errFailureCount;
    private Integer errThSeverity;
    private Integer discFailureCount;
    private Integer discThSeverity;
    /**
     * Severity of the most recently loaded threshold row per category; loadDetails uses it to pick
     * which of the three value slots receives that row's threshold value.
     */
    private Integer utilSeverity;
    private Integer errSeverity;
    private Integer discSeverity;
    private String utilThType;
    private String errThType;
    private String discThType;
    /**
     * One value slot per severity level; a slot stays null when no row for that severity was
     * loaded, and updateDetails sets it back to null when its row is absent.
     */
    private Float utilThValForAttention;
    private Float utilThValForTrouble;
    private Float utilThValForCritical;
    /**
     * Only one rearm value per category is kept, so whichever row is processed last sets it.
     */
    private Float utilRearmVal;
    private Float errThValForAttention;
    private Float errThValForTrouble;
    private Float errThValForCritical;
    private Float errRearmVal;
    private Float discThValForAttention;
    private Float discThValForTrouble;
    private Float discThValForCritical;
    private Float discRearmVal;
    /**
     * Read as PERFFAILURETHRESHOLD by the query and as FAILURETHRESHOLD from the
     * IntfCommonThresholdDetails row by updateDetails.
     */
    private Long failureThreshold;
    /**
     * Source of the numeric critical, trouble and attention severity codes that the slot mapping
     * compares against.
     */
    private OpManagerUtil opmutil = OpManagerUtil.getInstance();

    private InterfaceCache intf;

    /**
     * Loads thresholds immediately with its own query; failures are logged inside
     * loadThresholdDetails, so construction does not throw and fields may remain null.
     */
    public IntfThresholdCache(InterfaceCache intf) {
        this.intf = intf;
        loadThresholdDetails();
    }

    /**
     * The caller must already have advanced rs to a row for this interface, since loadDetails
     * reads before calling next(); errors from the ResultSet propagate to the caller.
     */
    public IntfThresholdCache(InterfaceCache intf, ResultSet rs) throws Exception {
        this.intf = intf;
        loadDetails(rs);
    }

    /**
     * Reads the current row first and then advances, so it needs a positioned cursor and consumes
     * every remaining row. Each row overwrites the counts, types and rearm values, so the last row
     * wins for those, while threshold values accumulate across rows by severity. Example: a row
     * with UTILSEVERITY critical followed by one with trouble fills utilThValForCritical and
     * utilThValForTrouble, and utilRearmVal ends with the trouble row's rearm value.
     */
    private void loadDetails(ResultSet rs) throws Exception {
        do {
            // JDBC getInt and getLong return 0 for SQL NULL, so these boxed fields are not null
            // after loading, and a missing joined row shows up as 0 here.
            failureThreshold = rs.getLong("PERFFAILURETHRESHOLD");
            utilFailureCount = rs.getInt("UTILFAILURECOUNT");
            utilThSeverity = rs.getInt("UTILTHSEVERITY");
            utilThType = rs.getString("UTILTHTYPE");
            utilSeverity = rs.getInt("UTILSEVERITY");

            errFailureCount = rs.getInt("ERRFAILURECOUNT");
            errThSeverity = rs.getInt("ERRTHSEVERITY");
            errThType = rs.getString("ERRTHTYPE");
            errSeverity = rs.getInt("ERRSEVERITY");

            discFailureCount = rs.getInt("DISCFAILURECOUNT");
            discThSeverity = rs.getInt("DISCTHSEVERITY");
            discThType = rs.getString("DISCTHTYPE");
            discSeverity = rs.getInt("DISCSEVERITY");
            // A null type is taken as no error threshold in this row, so the value and rearm slots
            // are skipped rather than filled with zeros.
            if (errThType != null) {
                if (errSeverity.intValue() == opmutil.getCriticalSeverity()) {
                    errThValForCritical = rs.getFloat("ERRTHVAL");
                } else if (errSeverity.intValue() == opmutil.getTroubleSeverity()) {
                    errThValForTrouble = rs.getFloat("ERRTHVAL");
                } else if (errSeverity.intValue() == opmutil.getAttentionSeverity()) {
                    errThValForAttention = rs.getFloat("ERRTHVAL");
                }
                // The rearm value is taken even when the severity matches none of the three codes.
                errRearmVal = rs.getFloat("ERRREARMVAL");
            }
            if (utilThType != null) {
                if (utilSeverity.intValue() == opmutil.getCriticalSeverity()) {
                    utilThValForCritical = rs.getFloat("UTILTHVAL");
                } else if (utilSeverity.intValue() == opmutil.getTroubleSeverity()) {
                    utilThValForTrouble = rs.getFloat("UTILTHVAL");
                } else if (utilSeverity.intValue() == opmutil.getAttentionSeverity()) {
                    utilThValForAttention = rs.getFloat("UTILTHVAL");
                }
                utilRearmVal = rs.getFloat("UTILREARMVAL");
            }
            if (discThType != null) {
                if (discSeverity.intValue() == opmutil.getCriticalSeverity()) {
                    discThValForCritical = rs.getFloat("DISCTHVAL");
                } else if (discSeverity.intValue() == opmutil.getTroubleSeverity()) {
                    discThValForTrouble = rs.getFloat("DISCTHVAL");
                } else if (discSeverity.intValue() == opmutil.getAttentionSeverity()) {
                    discThValForAttention = rs.getFloat("DISCTHVAL");
                }
                discRearmVal = rs.getFloat("DISCREARMVAL");
            }
        } while (rs.next());
    }

    private void loadThresholdDetails() {
        ResultSet rs = null;
        try {
            // The left joins chain from IntfThresholdSeverity through the common, utilization,
            // discard and error tables, but the WHERE clause tests UTIL.ID, so rows come back only
            // when a utilization threshold row exists for the id. The joins can return one row per
            // combination of utilization, discard and error severities, which loadDetails folds
            // into the slots.
            String qry = "SELECT ERR.THRESHOLDVALUE AS ERRTHVAL,ERR.REARMVALUE AS ERRREARMVAL,ERR.THRESHOLDTYPE AS ERRTHTYPE,ERR.SEVERITY AS ERRSEVERITY,UTIL.THRESHOLDVALUE AS UTILTHVAL,UTIL.REARMVALUE AS UTILREARMVAL,UTIL.THRESHOLDTYPE AS UTILTHTYPE,UTIL.SEVERITY AS UTILSEVERITY,DISC.THRESHOLDVALUE AS DISCTHVAL,DISC.REARMVALUE AS DISCREARMVAL,DISC.THRESHOLDTYPE AS DISCTHTYPE,DISC.SEVERITY AS DISCSEVERITY, ICTD.FAILURETHRESHOLD AS \"PERFFAILURETHRESHOLD\",TH.* FROM IntfThresholdSeverity TH left join IntfCommonThresholdDetails ICTD  on TH.ID=ICTD.ID left join IntfUtilThreshold UTIL on ICTD.ID=UTIL.ID left join IntfDiscThreshold DISC on UTIL.ID=DISC.ID left join IntfErrorThreshold As ERR on UTIL.ID=ERR.ID where UTIL.ID=" + intf.getMoID();
            rs = NmsUtil.relapi.query(qry);
            // With no rows, loadDetails is not called, every field keeps its null default and the
            // success message is still logged.
            if (rs.next()) {
                loadDetails(rs);
            }
            ApplnLogManager.APPLNOUT.log("DeviceCache: Threshold details are loaded for " + intf.getName(), 3);
        } catch (Exception ex) {
            ApplnLogManager.APPLNERR.fail("DeviceCache: Exception while loading thresholds for " + intf.getName(), ex);
        } finally {
            // Runs on both success and failure so the result set from relapi.query is closed; rs
            // is still null if the query itself threw.
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
    }

    /**
     * For each category, looks up the row for severity codes 1 to 3 and compares each code against
     * the three codes from opmutil to pick the slot. A present row sets that slot plus the
     * category's type and rearm value; an absent row clears only the slot, so type and rearm come
     * from the highest-numbered severity present. Example: utilization rows for 1 and 3 only leave
     * the type and rearm of row 3, and the slot matching code 2 null. Counts and threshold
     * severities are not touched.
     */
    void updateDetails(DataObject intfThDO) {
        try {
            Row row = intfThDO.getRow("IntfCommonThresholdDetails");
            // Without a common-details row the previous failure threshold is kept.
            if (row != null) {
                failureThreshold = (Long) row.get("FAILURETHRESHOLD");
            }
            for (int i = 1; i <= 3; i++) {
                Criteria utilCriteria = new Criteria(new Column("IntfUtilThreshold", "SEVERITY"), Integer.valueOf(i), QueryConstants.EQUAL);
                row = intfThDO.getRow("IntfUtilThreshold", utilCriteria);
                if (row != null) {
                    if (i == opmutil.getCriticalSeverity()) {
                        utilThValForCritical = (Float) row.get("THRESHOLDVALUE");
                    }
                    if (i == opmutil.getTroubleSeverity()) {
                        utilThValForTrouble = (Float) row.get("THRESHOLDVALUE");
                    }
                    if (i == opmutil.getAttentionSeverity()) {
                        utilThValForAttention = (Float) row.get("THRESHOLDVALUE");
                    }
                    utilThType = row.get("THRESHOLDTYPE").toString();
                    utilRearmVal = (Float) row.get("REARMVALUE");
                } else {
                    if (i == opmutil.getCriticalSeverity()) {
                        utilThValForCritical = null;
                    }
                    if (i == opmutil.getTroubleSeverity()) {
                        utilThValForTrouble = null;
                    }
                    if (i == opmutil.getAttentionSeverity()) {
                        utilThValForAttention = null;
                    }
                }
            }
            for (int i = 1; i <= 3; i++) {
                Criteria errCriteria = new Criteria(new Column("IntfErrorThreshold", "SEVERITY"), Integer.valueOf(i), QueryConstants.EQUAL);
                row = intfThDO.getRow("IntfErrorThreshold", errCriteria);
                if (row != null) {
                    if (i == opmutil.getCriticalSeverity()) {
                        errThValForCritical = (Float) row.get("THRESHOLDVALUE");
                    }
                    if (i == opmutil.getTroubleSeverity()) {
                        errThValForTrouble = (Float) row.get("THRESHOLDVALUE");
                    }
                    if (i == opmutil.getAttentionSeverity()) {
                        errThValForAttention = (Float) row.get("THRESHOLDVALUE");
                    }
                    errThType = row.get("THRESHOLDTYPE").toString();
                    errRearmVal = (Float) row.get("REARMVALUE");
                } else {
                    if (i == opmutil.getCriticalSeverity()) {
                        errThValForCritical = null;
                    }
                    if (i == opmutil.getTroubleSeverity()) {
                        errThValForTrouble = null;
                    }
                    if (i == opmutil.getAttentionSeverity()) {
                        errThValForAttention = null;
                    }
                }
            }

            for (int i = 1; i <= 3; i++) {
                Criteria discCriteria = new Criteria(new Column("IntfDiscThreshold", "SEVERITY"), Integer.valueOf(i), QueryConstants.EQUAL);
                row = intfThDO.getRow("IntfDiscThreshold", discCriteria);
                if (row != null) {
                    if (i == opmutil.getCriticalSeverity()) {
                        discThValForCritical = (Float) row.get("THRESHOLDVALUE");
                    }
                    if (i == opmutil.getTroubleSeverity()) {
                        discThValForTrouble = (Float) row.get("THRESHOLDVALUE");
                    }
                    if (i == opmutil.getAttentionSeverity()) {
                        discThValForAttention = (Float) row.get("THRESHOLDVALUE");
                    }
                    discThType = row.get("THRESHOLDTYPE").toString();
                    discRearmVal = (Float) row.get("REARMVALUE");
                } else {
                    if (i == opmutil.getCriticalSeverity()) {
                        discThValForCritical = null;
                    }
                    if (i == opmutil.getTroubleSeverity()) {
                        discThValForTrouble = null;
                    }
                    if (i == opmutil.getAttentionSeverity()) {
                        discThValForAttention = null;
                    }
                }
            }

            // Concatenating this goes through toString, so the log line lists every cached field.
            ApplnLogManager.APPLNOUT.log("DeviceCache: Interface threshold details updated successfully for " + intf.getName() + " : " + this, 3);
        } catch (Exception ex) {
            ApplnLogManager.APPLNERR.fail("DeviceCache: Exception while updating interface thresholds in cache for " + intf.getName(), ex);
        }
    }

    public Integer getErrFailureCount() {
        return errFailureCount;
    }

    public void setErrFailureCount(Integer errFailureCount) {
        this.errFailureCount = errFailureCount;
    }

    public Integer getUtilFailureCount() {
        return utilFailureCount;
    }

    public void setUtilFailureCount(Integer utilFailureCount) {
        this.utilFailureCount = utilFailureCount;
    }

    public Integer getDiscardFailureCount() {
        return discFailureCount;
    }

    public void setDiscardFailureCount(Integer discFailureCount) {
        this.discFailureCount = discFailureCount;
    }

    public Integer getErrThSeverity() {
        return errThSeverity;
    }

    public void setErrThSeverity(Integer errThSeverity) {
        this.errThSeverity = errThSeverity;
    }

    public Integer getUtilThSeverity() {
        return utilThSeverity;
    }

    public void setUtilThSeverity(Integer utilThSeverity) {
        this.utilThSeverity = utilThSeverity;
    }

    public Integer getDiscardThSeverity() {
        return discThSeverity;
    }

    public void setDiscardThSeverity(Integer discThSeverity) {
        this.discThSeverity = discThSeverity;
    }

    /**
     * @return the errThType
     */
    public String getErrThType() {
        return errThType;
    }

    /**
     * @return the utilThType
     */
    public String getUtilThType() {
        return utilThType;
    }

    /**
     * @return the discardThType
     */
    public String getDiscardThType() {
        return discThType;
    }

    /**
     * @return the errThValForAttention
     */
    public Float getErrThValForAttention() {
        return errThValForAttention;
    }

    /**
     * @return the errThValForTrouble
     */
    public Float getErrThValForTrouble() {
        return errThValForTrouble;
    }

    /**
     * @return the errThValForCritical
     */
    public Float getErrThValForCritical() {
        return errThValForCritical;
    }

    /**
     * @return the utilThValForAttention
     */
    public Float getUtilThValForAttention() {
        return utilThValForAttention;
    }

    /**
     * @return the utilThValForTrouble
     */
    public Float getUtilThValForTrouble() {
        return utilThValForTrouble;
    }

    /**
     * @return the utilThValForCritical
     */
    public Float getUtilThValForCritical() {
        return utilThValForCritical;
    }

    /**
     * @return the discardThValForAttention
     */
    public Float getDiscardThValForAttention() {
        return discThValForAttention;
    }

    /**
     * @return the discardThValForTrouble
     */
    public Float getDiscardThValForTrouble() {
        return discThValForTrouble;
    }

    /**
     * @return the discardThValForCritical
     */
    public Float getDiscardThValForCritical() {
        return discThValForCritical;
    }

    /**
     * @return the errRearmVal
     */
    public Float getErrRearmVal() {
        return errRearmVal;
    }

    /**
     * @return the utilRearmVal
     */
    public Float getUtilRearmVal() {
        return utilRearmVal;
    }

    /**
     * @return the discardRearmVal
     */
    public Float getDiscardRearmVal() {
        return discRearmVal;
    }

    /**
     * @return the failureThreshold
     */
    public Long getFailureThreshold() {
        return failureThreshold;
    }

    /**
     * Lists every cached field grouped by category, in the form used by updateDetails' log line.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[utilFailureCount=").append(utilFailureCount)
                .append(", utilThSeverity=").append(utilThSeverity);
        sb.append(", utilThType=").append(utilThType)
                .append(", utilRearmVal=").append(utilRearmVal)
                .append(", utilThValAttention=").append(utilThValForAttention)
                .append(", utilThValTrouble=").append(utilThValForTrouble)
                .append(", utilThValCritical=").append(utilThValForCritical);
        sb.append(", errFailureCount=").append(errFailureCount)
                .append(", errThSeverity=").append(errThSeverity);
        sb.append(", errThType=").append(errThType)
                .append(", errRearmVal=").append(errRearmVal)
                .append(", errThValAttention=").append(errThValForAttention)
                .append(", errThValTrouble=").append(errThValForTrouble)
                .append(", errThValCritical=").append(errThValForCritical);
        sb.append(", discFailureCount=").append(discFailureCount)
                .append(", discThSeverity=").append(discThSeverity);
        sb.append(", discThType=").append(discThType)
                .append(", discRearmVal=").append(discRearmVal)
                .append(", discThValAttention=").append(discThValForAttention)
                .append(", discThValTrouble=").append(discThValForTrouble)
                .append(", discThValCritical=").append(discThValForCritical);
        sb.append(", failureThreshold=").append(failureThreshold)
                .append("]");
        return sb.toString();
    }
}

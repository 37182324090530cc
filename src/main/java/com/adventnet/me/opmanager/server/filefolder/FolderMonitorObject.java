package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.util.Map;

/**
 * One folder monitor as it is polled: the folder, whether its subfolders count, the files it
 * looks at (wild card), the filter thresholds sent to the script and whether they apply to any
 * file or the last modified one, the device and the poll interval in seconds.
 */
public class FolderMonitorObject {
    /**
     * The monitor's ID; -1 until setFolderMonitorID. The event generator reads it under this name.
     */
    long fileMonitorId = -1;
    /**
     * Seconds, used when setPollInterval gets null.
     */
    int pollInterval = 60;
    /**
     * This field and the next stay -1 until set, or when they are set to null.
     */
    long protocolId = -1;
    long moid = -1;
    String monitorName = "";
    String folderPath = "";
    String wildCard = "";
    boolean subFolder = false;
    /**
     * Defaults to 1, so the filters apply to every file.
     */
    int alertBasedOn = 1;
    /**
     * Null when the monitor has no filter thresholds.
     */
    Map filterBasedThresh = null;
    OpManagerObject opmObj = null;
    private boolean collStats = Boolean.FALSE;

    public void enableStats(boolean isData) {
        collStats = isData;
    }

    public boolean isStatsEnabled() {
        return collStats;
    }

    public void setFolderMonitorID(Long folderMonitorId) {
        // A null ID stores -1, as if none had been set.
        this.fileMonitorId = folderMonitorId == null ? -1 : folderMonitorId.longValue();
    }

    public long getFolderMonitorID() {
        return fileMonitorId;
    }

    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
    }

    public String getMonitorName() {
        return monitorName;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setSubFolder(Boolean subFolder) {
        // A null value counts as not including subfolders.
        this.subFolder = subFolder != null && subFolder.booleanValue();
    }

    public boolean isSubFolder() {
        return subFolder;
    }

    /** The interval in seconds; a missing one keeps the default of 60. */
    public void setPollInterval(Integer pollInterval) {
        if (pollInterval != null) {
            this.pollInterval = pollInterval.intValue();
        }
    }

    public int getPollInterval() {
        return pollInterval;
    }

    public void setProtocolId(Long protocolId) {
        this.protocolId = protocolId == null ? -1 : protocolId.longValue();
    }

    public void setWildCard(String wildCard) {
        // Null is stored as empty, so getWildCard never returns null.
        this.wildCard = wildCard == null ? "" : wildCard;
    }

    public String getWildCard() {
        return wildCard;
    }

    /** 1 when the filters apply to every file, 2 when to the last modified one. */
    public void setAlertBasedOn(Integer alertBasedOn) {
        if (alertBasedOn != null) {
            this.alertBasedOn = alertBasedOn.intValue();
        }
    }

    public int getAlertBasedOn() {
        return alertBasedOn;
    }

    /** Filter instance (FileSize, FileAge) to its condition and value; null when there is none. */
    public void setFilterBasedThresh(Map filterBasedThresh) {
        // The map itself is kept, so later changes the caller makes to it show here.
        this.filterBasedThresh = filterBasedThresh;
    }

    public Map getFilterBasedThresh() {
        return filterBasedThresh;
    }

    public void setMOID(Long moid) {
        this.moid = moid == null ? -1 : moid.longValue();
    }

    public long getMOID() {
        return moid;
    }

    public void setOpmanagerObject(OpManagerObject opmObj) {
        this.opmObj = opmObj;
    }

    public OpManagerObject getOpmanagerObject() {
        return opmObj;
    }
}

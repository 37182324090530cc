package com.adventnet.me.opmanager.server.whitelist.model;

/**
 * A file the integrity scan reports: its name, its folder below the server folder, its checksum
 * now and, for a changed product file, the checksum it should have.
 */
public class FileIntegrityDetailsModel {

    /**
     * All fields are final, so a model never changes after it is built.
     */
    private final String fileName;
    private final String filePath;
    private final String currentChecksum;
    private final String expectedCheckSum;

    /**
     * expectedCheckSum stays null here, as it does for unknown files that have no product
     * checksum.
     */
    public FileIntegrityDetailsModel(String fileName, String filePath, String currentChecksum) {
        this(fileName, filePath, currentChecksum, null);
    }

    public FileIntegrityDetailsModel(String fileName, String filePath, String currentChecksum, String expectedCheckSum) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.currentChecksum = currentChecksum;
        this.expectedCheckSum = expectedCheckSum;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getCurrentChecksum() {
        return currentChecksum;
    }

    public String getExpectedCheckSum() {
        return expectedCheckSum;
    }
}

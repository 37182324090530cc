/* Stand-in for the security filter's UploadedFileItem: one file of a multipart request, kept on disk. */
package com.adventnet.iam.security;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

/**
 * Value holder for one uploaded file: the constructor's arguments are final and returned as given,
 * and the only mutable state is a validated flag, false until set, and a header map, null until
 * set.
 */
public class UploadedFileItem {

    private final String fileName;
    private final long fileSize;
    private final File uploadedFile;
    private final String fieldName;
    private final String requestContentType;
    private final String detectedContentType;
    private final FileItem fileItem;
    private boolean validated;
    private Map<String, List<String>> headerFields;

    public UploadedFileItem(String fileName, long fileSize, File uploadedFile, String fieldName, String requestContentType,
            String detectedContentType, FileItem fileItem) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.uploadedFile = uploadedFile;
        this.fieldName = fieldName;
        this.requestContentType = requestContentType;
        this.detectedContentType = detectedContentType;
        this.fileItem = fileItem;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public File getUploadedFile() {
        return uploadedFile;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The content type the client gave for the file. */
    public String getRequestContentType() {
        return requestContentType;
    }

    /** The content type found from the file's content and name; null when none is found. */
    public String getDetectedContentType() {
        return detectedContentType;
    }

    public FileItem getFileItem() {
        return fileItem;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public Map<String, List<String>> getHeaderFields() {
        return headerFields;
    }

    public void setHeaderFields(Map<String, List<String>> headerFields) {
        this.headerFields = headerFields;
    }
}

/*
 * Mutable holder of four integers describing a flash upload, namely upload status, size, checksum
 * and flash status, each set and read on its own with no checks.
 */
package com.daldevex.fit.smartclassfiber;

/**
 * <summary>
 * Helper class used to hold information about the most recent flash upload
 * </summary>
 */
public class UploadInfo {

    private int _uploadStatus;

    public void setUploadStatus(int uploadStatus) {
        _uploadStatus = uploadStatus;
    }

    public int getUploadStatus() {
        return _uploadStatus;
    }

    public void setUploadSize(int uploadSize) {
        _uploadSize = uploadSize;
    }

    public int getUploadSize() {
        return _uploadSize;
    }

    public void setUploadChecksum(int uploadChecksum) {
        _uploadChecksum = uploadChecksum;
    }

    public int getUploadChecksum() {
        return _uploadChecksum;
    }

    public void setFlashStatus(int flashStatus) {
        _flashStatus = flashStatus;
    }

    public int getFlashStatus() {
        return _flashStatus;
    }

    /**
     * These fields, declared after the accessors, still start at 0, so any value never set reads
     * back as 0.
     */
    private int _uploadSize;

    private int _uploadChecksum;

    private int _flashStatus;
}

package com.daldevex.fit.smartclassfiber;

/**
 * <summary>
 * Upload request information
 * </summary>
 */
public class UploadRequestInfo {

    private int _offset;

    private int _size;

    public void setSize(int size) {
        _size = size;
    }

    public int getSize() {
        return _size;
    }

    public void setOffset(int offset) {
        _offset = offset;
    }

    public int getOffset() {
        return _offset;
    }

    /**
     * <summary>
     * cosntructor
     * </summary>
     * <param name="size">size of the block</param>
     * <param name="offset">offset into the data</param>
     */
    public UploadRequestInfo(int size, int offset) {
        // Size comes before offset, e.g. new UploadRequestInfo(512, 1024) means size 512 at offset
        // 1024.
        _size = size;
        _offset = offset;
    }

}

/*
 * Pairs a file count with a group count, set by the constructor and exposed through public fields
 * and getters.
 */
package com.daldevex.fit.smartclassfiber;

public class ImageStoreInfo {
	public int _fileCount;
    
    // <summary>
    // parameter of file count
    // </summary>
    public int getFileCount() {
        return _fileCount;
    }
    
    public int _groupCount;
    
    // <summary>
    // parameter of group count
    // </summary>
    public int getGroupCount() {
        return _groupCount;
    }

    public ImageStoreInfo( int fileCount, int groupCount)
    {
           _fileCount = fileCount;
           _groupCount = groupCount;
    }
    
    /**
     * Named ToString, so it does not override Object.toString; new ImageStoreInfo(5, 2) gives
     * "[5,2]".
     */
    public String ToString()
    {
        String retString = new String();
        retString = "[" + _fileCount + "," + _groupCount + "]";
        return retString;
    }
}

/*
 * Carries the state of one import step: its status, the item name, and the current and total
 * counts. It also holds a cancel flag that handlers may set and a list of items that failed.
 * Status, name and counts are fixed by the constructor; only the cancel flag has a public setter.
 */
package com.daldevex.fit.fcmobile.application.dataImport;

import com.daldevex.fit.dotnet.EventArgs;

import java.util.ArrayList;

/**
* Event arguments reporting the status and progress of an import, including the items that failed.
*/
public class ImportEventArgs extends EventArgs
{
    private DataOperationStatus _status;
    public DataOperationStatus getStatus() {return _status;} 
    private void setStatus(DataOperationStatus value){ _status = value ;} 

    private String _itemName;
    public String getItemName() {return _itemName;} 
    private void setItemName(String value){ _itemName = value ;} 
    
    private int _currentCount;    
    public int getCurrentCount() {return _currentCount;} 
    private void setCurrentCount(int value) { _currentCount = value;}
    
    private int _totalCount;    
    public int getTotalCount() {return _totalCount;} 
    private void setTotalCount(int value) { _totalCount = value;}
    
    /**
     * Only this field has a public setter, so handlers can raise it to ask for the rest of the
     * import to stop.
     */
    private boolean _cancelAll;
    public boolean getCancelAll() {return _cancelAll;} 
    public void setCancelAll(boolean value){ _cancelAll = value ;} 
    
    /**
     * The getter hands out this list itself, so handlers add failures straight into it rather than
     * replacing it.
     */
    private ArrayList<String> _failedItems;
    public ArrayList<String> getFailedItems() { return _failedItems; }
    private void setFailedItems(ArrayList<String> value) { _failedItems = value; }
    
    public ImportEventArgs(DataOperationStatus status, String itemName, int currentCount, int totalCount)
    {
        _status = status;
        _itemName = itemName;
        _currentCount = currentCount;
        _totalCount = totalCount;
        // Starts empty and never null, so readers can iterate without checking.
        _failedItems = new ArrayList<String>();
    }
    
}

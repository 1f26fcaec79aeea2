/*
 * Generic selection model: a read-only observable list of items, the current item, and the runtime
 * Class of T. A typed command changes the selection, and property-change notification reports the
 * result.
 */
package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;

public interface ISelector<T> extends INotifyPropertyChanged
{
    T getSelectedItem();
    
    ReadOnlyObservableCollection<T> getAvailableItems();

    Class<T> getType();
    
    ICATCommandT<T> getSetSelectedItem();
}

/*
 * Describes a two-list chooser whose sides each expose a read-only observable list and a selected
 * item, with commands that move the selection across sides or up and down.
 */
package com.daldevex.fit.applications;

import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;

public interface ILeftRightChooser<T> extends INotifyPropertyChanged {
    T getLeftSelectedItem();

    void setLeftSelectedItem(T value);

    T getRightSelectedItem();

    void setRightSelectedItem(T value);

    ReadOnlyObservableCollection<T> getLeftItems();

    ReadOnlyObservableCollection<T> getRightItems();

    ICATCommand getMoveLeft();

    ICATCommand getMoveRight();

    ICATCommand getMoveUp();

    ICATCommand getMoveDown();

}

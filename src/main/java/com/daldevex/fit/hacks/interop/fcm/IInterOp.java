/*
 * Contract for an observable InterOpActive flag whose changes are reported through the inherited
 * property-change event.
 */
package com.daldevex.fit.hacks.interop.fcm;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;

public interface IInterOp extends INotifyPropertyChanged {

    public boolean getInterOpActive();

    public void setInterOpActive(boolean val);


}

/*
 * Provides the shared request/response plumbing for harnesses that answer interop intents. Each
 * response is a new intent whose action is the request action with the request's token appended,
 * and it is sent through the shared broadcaster. The get helpers attach their value under VALUE,
 * while the set helpers run an action and then send an empty acknowledgment. Subclasses implement
 * selectedItemCallback and can register an ItemCallbackHandler to run it when a named property
 * changes.
 */
package com.daldevex.fit.hacks.interop.fcm;

import android.content.Intent;
import android.os.Parcelable;

import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.hacks.interop.Intents;

import java.io.Serializable;
import java.util.ArrayList;

abstract class InterOpObjectHarnessBase {
    protected InterOpBroadcaster _broadcaster;
    protected IPropertyChangedEventHandler _selectedItemHandler;

    protected InterOpObjectHarnessBase(InterOpBroadcaster broadcaster) {
        assert(broadcaster != null);
        _broadcaster = broadcaster;
    }

    /**
     * For example, request action "A" with token "7" yields response action "A7", so only a
     * listener registered for that token receives it. If the token extra is missing,
     * getStringExtra gives null and the action ends in "null".
     */
    private Intent _getResponse(Intent intent) {
        String token = intent.getStringExtra(Intents.TOKEN);
        return new Intent(intent.getAction() + token);
    }

    /**
     * The acknowledgment goes out only after the conversion and the action return; if either
     * throws, no response is sent.
     */
    protected <T> void _invokeSet(Intent intent, IConverter<T> converter, IActionT<T> action) {
        T val = converter.convert(intent);
        action.Invoke(val);
        _broadcaster.invoke(_getResponse(intent));
    }

    protected <T> void _invokeSet(Intent intent, IAction action) {
        action.Invoke();
        _broadcaster.invoke(_getResponse(intent));
    }

    protected void _invokeGet(Intent intent, int val) {
        _broadcaster.invoke(_getResponse(intent).putExtra(Intents.VALUE, val));
    }

    protected void _invokeGet(Intent intent, boolean val) {
        _broadcaster.invoke(_getResponse(intent).putExtra(Intents.VALUE, val));
    }

    protected void _invokeGet(Intent intent, Parcelable val) {
        _broadcaster.invoke(_getResponse(intent).putExtra(Intents.VALUE, val));
    }

    protected void _invokeGet(Intent intent, Serializable val) {
        _broadcaster.invoke(_getResponse(intent).putExtra(Intents.VALUE, val));
    }

    protected void _invokeGet(Intent intent, double val) {
        _broadcaster.invoke(_getResponse(intent).putExtra(Intents.VALUE, val));
    }

    protected void _invokeGetIntegerList(Intent intent, ArrayList<Integer> val) {
        _broadcaster.invoke(_getResponse(intent).putIntegerArrayListExtra(Intents.VALUE, val));
    }

    protected void _invokeGetParcelableList(Intent intent, ArrayList<Parcelable> val) {
        _broadcaster.invoke(_getResponse(intent).putParcelableArrayListExtra(Intents.VALUE, val));
    }

    protected abstract void selectedItemCallback();

    protected class ItemCallbackHandler implements IPropertyChangedEventHandler {
        private final String _item;

        public ItemCallbackHandler(String item) {
            _item = item;
        }

        /**
         * Calls selectedItemCallback only when the changed property's name equals the name given
         * at construction.
         */
        @Override
        public void Invoke(Object sender, PropertyChangedEventArgs e) {
            if (e.getPropertyName().equals(_item)) {
                selectedItemCallback();
            }
        }
    }
}

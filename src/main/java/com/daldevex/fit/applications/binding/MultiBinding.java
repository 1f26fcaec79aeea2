/*
 * Computes one destination property from several source properties. AddSource registers each
 * source and wires it to re-run the sync when it changes. Bind then closes the list and performs
 * the first sync. Each sync reads every source in the order it was added, passes the array to the
 * converter and writes the result to the destination.
 */
package com.daldevex.fit.applications.binding;

import com.daldevex.fit.applications.PropertyAccessor;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IDisposable;

import java.util.ArrayList;
import java.util.List;

public class MultiBinding implements IBinding
{
    private IAction SyncSourcesToDest = new IAction()
    {
        @Override public void Invoke()
        {
            SyncSourcesToDest();
        }
    };
    private PropertyAccessor _destAccessor;
    private List<PropertyAccessor> _sources;
    private IMultiConverter _converter;

    private boolean _isBound;

    public MultiBinding(Object dest, String destPropertyPath, IMultiConverter converter)
    {
        _destAccessor = new PropertyAccessor(dest, destPropertyPath);
        _sources = new ArrayList<PropertyAccessor>();
        _converter = converter;
    }

    public void AddSource(Object source, String propertyPath)
    {
        // Sources cannot be added once Bind has run; this throws instead.
        if(_isBound) throw new IllegalStateException();
        PropertyAccessor pa = new PropertyAccessor(source, propertyPath);
        // The handler is attached right away, so a source that changes before Bind already
        // triggers a sync with the sources added so far.
        pa.ValueChanged().AddHandler(SyncSourcesToDest);
        _sources.add(pa);
    }

    public void Bind()
    {
        // A second Bind call throws.
        if(_isBound) throw new IllegalStateException();
        _isBound = true;
        SyncSourcesToDest();
    }

    private void SyncSourcesToDest()
    {
        // Array positions follow AddSource order; for example, sources A then B give values[0]
        // from A and values[1] from B. The converter is called without a null check.
        Object[] srcValues = new Object[_sources.size()];
        for(int i = 0; i < srcValues.length; ++i)
            srcValues[i] = _sources.get(i).GetValue();

        Object destValue = _converter.Convert(srcValues);

        _destAccessor.SetValue(destValue);
    }

    public void Dispose()
    {
        for(IDisposable pa : _sources)
            pa.Dispose();
        _sources.clear();
        _converter = null;
        _sources = null;
        _destAccessor.Dispose();
        _destAccessor = null;
    }
}

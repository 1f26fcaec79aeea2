/*
 * Keeps a property on one object in step with a property on another, each reached through a
 * PropertyAccessor built from an object and a property path. The constructor copies the source
 * value to the destination once, then subscribes to both accessors' ValueChanged events. Source
 * changes are pushed forward; destination changes are pushed back only in TwoWay mode. An optional
 * converter transforms the value in each direction, and Dispose releases both accessors and clears
 * the references.
 */
package com.daldevex.fit.applications.binding;

import com.daldevex.fit.applications.PropertyAccessor;
import com.daldevex.fit.dotnet.IAction;

public class Binding implements IBinding
{
    private Object _source;
    private Object _dest;
    private String _srcPropPath;
    private String _destPropPath;
    private BindingMode _mode;
    private IConverter _converter;

    private PropertyAccessor _sourceAccessor;
    private PropertyAccessor _destAccessor;

    /**
     * Wraps the private sync methods as IAction objects so they can be registered with the
     * accessors' events; Java keeps these fields and the same-named methods in separate
     * namespaces.
     */
    private IAction  SyncSourceToDest = new IAction()
    {
        @Override
        public void Invoke()
        {
            SyncSourceToDest();
        }
    };
    private IAction SyncDestToSource = new IAction()
    {
        @Override
        public void Invoke()
        {
            SyncDestToSource();
        }
    };

    public Binding(Object source, String srcPropPath,
                   Object dest, String destPropPath,
                   BindingMode mode, IConverter converter)
    {
        _source = source;
        _dest = dest;
        _srcPropPath = srcPropPath;
        _destPropPath = destPropPath;
        _mode = mode;
        _converter = converter;

        // Both accessors must exist before the first sync below, which reads and writes through
        // them.
        _sourceAccessor = new PropertyAccessor(_source, _srcPropPath);
        _destAccessor = new PropertyAccessor(_dest, _destPropPath);

        // Runs before the handlers are attached, so this first write to the destination cannot
        // reach SyncDestToSource through the destination's ValueChanged event.
        SyncSourceToDest();

        _sourceAccessor.ValueChanged().AddHandler(SyncSourceToDest);
        _destAccessor.ValueChanged().AddHandler(SyncDestToSource);
    }

    public Binding(Object source, String srcPropPath,
                   Object dest, String destPropPath, IConverter converter)
    {
        // Without an explicit mode the binding is TwoWay.
        this(source, srcPropPath, dest, destPropPath, BindingMode.TwoWay, converter);
    }

    private void SyncSourceToDest()
    {
        Object srcVal = _sourceAccessor.GetValue();
        // A null converter passes the value through unchanged; otherwise Convert is used going
        // forward and ConvertBack going back.
        if(_converter != null)
            srcVal = _converter.Convert(srcVal);
        _destAccessor.SetValue(srcVal);
    }

    private void SyncDestToSource()
    {
        // In OneWay mode the destination handler stays registered but does nothing, so destination
        // edits never reach the source.
        if(_mode == BindingMode.TwoWay)
        {
            Object destVal = _destAccessor.GetValue();
            if (_converter != null)
                destVal = _converter.ConvertBack(destVal);
            _sourceAccessor.SetValue(destVal);
        }
    }

    public void Dispose()
    {
        _sourceAccessor.Dispose();
        _destAccessor.Dispose();

        _source = null;
        _dest = null;
        _srcPropPath = null;
        _destPropPath = null;
        _converter = null;

        _sourceAccessor = null;
        _destAccessor = null;
    }
}

/*
 * Watches a property path on a source and raises PropertyChanged whenever the value at the end of
 * the path changes. It wraps a read-only PropertyAccessor and relays that accessor's ValueChanged
 * through its own delegate. Dispose detaches the accessor from every source along the path.
 */
package com.daldevex.fit.applications;

import com.daldevex.fit.dotnet.ActionDelegate;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionEvent;
import com.daldevex.fit.dotnet.IDisposable;

public class PropertyChangeNotifier implements IDisposable
{
    private PropertyAccessor _accessor;
    private ActionDelegate _valueChanged = new ActionDelegate();

    public PropertyChangeNotifier(Object source, String propertyPath, PropertyAccessor.IEqualityComparer equalityComparer)
    {
        // Write access is disabled, and that flag is copied to every appended link, so this
        // accessor never writes to any source.
        _accessor = new PropertyAccessor(source, propertyPath, true, false, equalityComparer);
        _accessor.ValueChanged().AddHandler(
                new IAction() {
                    @Override
                    public void Invoke() {
                        _valueChanged.Invoke();
                    }
                }
        );
    }

    public PropertyChangeNotifier(Object source, String propertyPath)
    {
       this(source, propertyPath, null);
    }

    public IActionEvent PropertyChanged()
    {
        return _valueChanged;
    }

    public String getPropertyPath() { return _accessor.getPropertyPath(); }
    public Object getSource() { return _accessor.getSource(); }

    @Override
    public void Dispose() {
        if (_accessor != null) _accessor.Dispose();
        _accessor = null;
    }
}

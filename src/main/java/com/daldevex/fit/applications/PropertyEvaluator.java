/*
 * Computes a value with an evaluation function and writes it to one or more target properties,
 * rerunning whenever a registered trigger path changes. Targets are PropertyAccessor instances
 * kept in a list, and triggers are PropertyChangeNotifier instances whose change event calls
 * Evaluate. Adding a trigger evaluates nothing; the first write happens on the first trigger
 * change or on an explicit Evaluate call.
 */
package com.daldevex.fit.applications;

import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IFuncT;

import java.util.ArrayList;

public class PropertyEvaluator<T> implements IDisposable
{
    /**
     * Accessor for the primary target and property name; it is also held in _propertyAccessors,
     * the list Evaluate writes to.
     */
    private PropertyAccessor _propertyAccessor;
    private ArrayList<PropertyChangeNotifier> _triggers;
    private ArrayList<PropertyAccessor> _propertyAccessors = new ArrayList<PropertyAccessor>();
    private IFuncT<T> _evaluateFunction;
    private Object _target;
    private String _propertyName;

    public PropertyEvaluator()
    {
        this(null, null);
    }

    public PropertyEvaluator(IFuncT<T> evaluationFunction)
    {
        this(null, null);
        _evaluateFunction = evaluationFunction;
    }

    /**
     * Builds the primary accessor only when both target and name are given; otherwise the setters
     * or AddTarget complete it later.
     */
    public PropertyEvaluator(Object target, String propertyName)
    {
        if(target != null && propertyName != null)
        {
            _propertyAccessor = new PropertyAccessor(target, propertyName);
            _propertyAccessors.add(_propertyAccessor);
        }
        _target = target;
        _propertyName = propertyName;
    }

    public Object getTarget() { return _target; }
    /**
     * Can be set only once and throws when a target is already present; an accessor is added only
     * if the property name is already known.
     */
    public void setTarget(Object value)
    {
        if(_target != null)
        {   throw new IllegalStateException("Cannot change the Target property becuase it has already been set."); }

        _target = value;
        if(_propertyName != null)
        {
            _propertyAccessor = new PropertyAccessor(_target, _propertyName);
            _propertyAccessors.add(_propertyAccessor);
        }
    }

    public String getPropertyName() { return _propertyName; }
    /**
     * Also settable once; a non-null name adds an accessor over the current target.
     */
    public void setPropertyName(String value)
    {
        if(_propertyName != null)
        {   throw new IllegalStateException("Cannot change the PropetyName property because it has already been set."); }

        _propertyName = value;
        if(_propertyName != null)
        {
            _propertyAccessor = new PropertyAccessor(_target, _propertyName);
            _propertyAccessors.add(_propertyAccessor);
        }
    }

    public IFuncT<T> getEvaluateFunction() { return _evaluateFunction; }
    public void setEvaluateFunction(IFuncT<T> value) { _evaluateFunction = value; }

    public void AddPropertyTrigger(Object source, String propertyPath)
    {
        AddPropertyTrigger(new PropertyChangeNotifier(source, propertyPath));
    }

    /**
     * Each trigger's change calls Evaluate, so any change on any trigger path rewrites all
     * targets.
     */
    public void AddPropertyTrigger(PropertyChangeNotifier trigger)
    {
        if(_triggers == null)
            _triggers = new ArrayList<PropertyChangeNotifier>();

        trigger.PropertyChanged().AddHandler(
                new IAction() {
                    @Override
                    public void Invoke() {
                        Evaluate();
                    }
                }
        );
        _triggers.add(trigger);
    }

    /**
     * The function is invoked once and the same result is written through each accessor; without a
     * function or a target nothing happens.
     */
    public void Evaluate()
    {
        if(_evaluateFunction != null && _propertyAccessors.size() > 0)
        {
            T tValue = _evaluateFunction.Invoke();
            for(PropertyAccessor p : _propertyAccessors)
            {   p.SetValue(tValue); }
        }
    }


    public void AddTarget(Object target, String propertyName)
    {
        // On the first call, setTarget stores the target but adds no accessor because the name is
        // still null, and setPropertyName then adds the single primary accessor. Later calls add
        // extra accessors, each with its own name.
        if(_target == null && _propertyName == null)
        {
            setTarget(target);
            setPropertyName(propertyName);
        }
        else
            _propertyAccessors.add(new PropertyAccessor(target, propertyName));
    }

    /**
     * Adds another target that reuses the primary property name, which must already be set.
     */
    public void AddTarget(Object target)
    {
        if(_propertyName == null)
        {   throw new IllegalStateException("The PropertyName cannot be null."); }

        _propertyAccessors.add(new PropertyAccessor(target, _propertyName));
    }

    /**
     * Disposes every target accessor and trigger, then drops the lists.
     */
    @Override
    public void Dispose() {
        if(_propertyAccessor != null) _propertyAccessor.Dispose();

        if(_propertyAccessors != null)
        {
            for(PropertyAccessor p : _propertyAccessors)
            {   p.Dispose(); }
            _propertyAccessors.clear();
        }

        if(_triggers != null)
        {
            for(PropertyChangeNotifier trigger : _triggers)
            {   trigger.Dispose(); }
            _triggers.clear();
        }

        _propertyAccessor = null;
        _propertyAccessors = null;
        _triggers = null;
    }


}

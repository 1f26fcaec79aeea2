/*
 * Computes an effective value by passing a base value through a list of chained strategies, and
 * raises EffectiveValueChanged when that result changes. Each chained strategy combines the
 * incoming value with its own base through a chaining function, then passes the result through its
 * own chained strategies, so chains nest. The chain subscribes to each added strategy's change
 * event and recomputes when one changes, or when its base value or its list changes.
 */
package com.daldevex.fit.applications;

import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnet.IEqualityComparer;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.dotnet.IFuncT3;
import com.daldevex.fit.dotnet.WeakCollection;

public  class StrategyChain<T> implements IStrategyChain<T> {
	
	private String _debugInfo;
	
    /**
     * Combines the previous value with this chain's base value; when null, myChainingFunction is
     * used, which returns the base value and ignores the previous one.
     */
    protected IFuncT3<T, T, T> _chainingFunction;

    protected WeakCollection<IStrategyChain<T>> _chainedStrategies;

    protected T _baseValue;

    protected T _effectiveValue;
    
    /**
     * When null, base and effective values are compared by reference, so a new but equal object
     * still counts as a change.
     */
    protected IEqualityComparer<T> _eqComp;
	
	/**
	 * Shared handler instance, so Remove unsubscribes the same object that Add subscribed.
	 */
	protected IEventHandler chainedStgy_EffectiveValueChanged = new IEventHandler() {
        @Override
        public void Invoke(Object sender, EventArgs e) {
            UpdateEffectiveValue();
        }
    };

    protected EventHandlerDelegate _effectiveValueChanged = new EventHandlerDelegate();

	public StrategyChain (IFuncT3<T, T, T> chainingFunction, T baseValue, IEqualityComparer<T> equalityComparer)
	{
		_chainingFunction = chainingFunction;
		_chainedStrategies = new WeakCollection<IStrategyChain<T>>();
		_effectiveValue = baseValue;
		_baseValue = baseValue;
		_eqComp = equalityComparer;
	}
	
	public StrategyChain()
	{
		this(null,null,null);
	}
	public StrategyChain(T baseValue)
	{
		this(null, baseValue, null);
	}
	public StrategyChain(IFuncT3<T, T, T> chainingFunction)
	{
		this(chainingFunction,null,null);
	}
	public StrategyChain(IFuncT3<T, T, T> chainingFunction, T baseValue)
	{
		this(chainingFunction, baseValue,null);
	}

    @Override
    public T getBaseValue() { return _baseValue; }
    @Override
    public void setBaseValue(T value)
    {
        if( _eqComp != null ?
            !_eqComp.Equals( _baseValue, value ) :
            _baseValue != value )
        {
            _baseValue = value;
            UpdateEffectiveValue();
        }
    }

    @Override
    public T getEffectiveValue() { return _effectiveValue; }
    /**
     * Used when this chain is a child of another. Example: with a chaining function that adds its
     * two arguments and a base of 5, an incoming 1 gives 6, which is then passed through this
     * chain's own children.
     */
    @Override
    public T GetEffectiveValue(T prevVal)
    {
        T evalVal;

        if( _chainingFunction != null )
        {   evalVal = _chainingFunction.Invoke(prevVal, _baseValue); }
        else
        {   evalVal = myChainingFunction( prevVal, _baseValue ); }

        for( IStrategyChain<T> stgy : _chainedStrategies )
        {   evalVal = stgy.GetEffectiveValue(evalVal); }

        return evalVal;
    }

    @Override
    public IEventHandlerEvent EffectiveValueChanged() { return _effectiveValueChanged; }

    @Override
    public void Add(IStrategyChain<T> strategy)
    {
        if( strategy == null )
        {   throw new IllegalArgumentException( "strategy cannot be null" ); }

        _chainedStrategies.add(strategy);
        // Subscribing lets a later change inside the child recompute this chain's effective value.
        strategy.EffectiveValueChanged().AddHandler(chainedStgy_EffectiveValueChanged);

        UpdateEffectiveValue();
    }

    @Override
    public void Remove(IStrategyChain<T> strategy)
    {
        if( strategy == null )
        {   throw new IllegalArgumentException( "strategy cannot be null" ); }

        _chainedStrategies.remove(strategy);
        strategy.EffectiveValueChanged().RemoveHandler(chainedStgy_EffectiveValueChanged);
        UpdateEffectiveValue();
    }

    /**
     * Fires EffectiveValueChanged only when the new value differs, by the comparer or else by
     * reference.
     */
    protected void setEffectiveValue(T value)
    {
        if( _eqComp != null ?
            !_eqComp.Equals( _effectiveValue, value ) :
            _effectiveValue != value )
        {
            _effectiveValue = value;
            _effectiveValueChanged.Invoke(this, EventArgs.Empty);
        }
    }

    /**
     * Starts from the base value without applying this chain's own chaining function, which runs
     * only when this chain is used as a child. Example with the default functions: base 1 and one
     * child with base 5 give 5, since the child's function returns its own base.
     */
    protected void UpdateEffectiveValue()
    {
        T evalVal = _baseValue;

        for( IStrategyChain<T> stgy : _chainedStrategies )
        {   evalVal = stgy.GetEffectiveValue(evalVal); }

        setEffectiveValue(evalVal);
    }

    protected T myChainingFunction(T arg1, T arg2)
    {
        return arg2;
    }
    
    public void setDebugInfo(String value) { _debugInfo = value; }
}

/*
 * Shared base for commands that holds the owner, the name, a logger and two Boolean strategy
 * chains: one decides whether the command can execute, the other whether it is supported. The
 * constructor subscribes to the can-execute chain's change event, so each change of its effective
 * value raises a CanExecute property-changed event and then the command's own CanExecuteChanged
 * event, and traces the change. A property evaluator can be bound to either chain as a target
 * under the property name BaseValue; configuring a new evaluator disposes the previous one.
 */
package com.daldevex.fit.applications.commands;

import com.daldevex.fit.applications.IStrategyChain;
import com.daldevex.fit.applications.PropertyEvaluator;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.NullLogger;

/// <summary>
/// public Base Class for Commands
/// </summary>
public class CATCommandBase implements ICATCommandBase, INotifyPropertyChanged
{
    ///////////////////////////////////////////
    // Private Data
    ///////////////////////////////////////////

    // Property evaluators are set if the user calls the respective
    // methods (ConfigureCanExecuteStrategy, ConfigureIsSupportedStrategy).
    protected PropertyEvaluator<Boolean> _canExecPropertyEvaluator;
	protected PropertyEvaluator<Boolean> _isSupportedPropEvaluator;
	/**
	 * Created fresh in the constructor; unlike the can-execute chain, no constructor argument lets
	 * a caller supply it.
	 */
	protected IIsSupportedStrategy _isSupportedStrategy;
    
    /**
     * Raised with the property name CanExecute whenever the can-execute chain reports a change.
     */
    protected PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();
    /**
     * Handlers added through CanExecuteChanged are invoked right after the property-changed event,
     * with EventArgs.Empty.
     */
    protected EventHandlerDelegate _canExecuteChanged = new EventHandlerDelegate();
    /**
     * Never null after construction, because a default CanExecuteStrategy is created when the
     * caller passes none.
     */
    protected ICanExecuteStrategy _canExecuteStrategy;
    protected Object _owner;

    protected String _name;

    /**
     * The owner's simple class name, or [NoType] when there is no owner; together with the name it
     * forms the prefix of trace messages and the strategy's debug label.
     */
    protected String _ownerTypeName;
    /**
     * Never null after construction: a NullLogger is used when no logger is passed, so later Trace
     * calls need no null check.
     */
    protected ILogger Logger;


    ///////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////
	
	protected CATCommandBase(Object owner, String name, ICanExecuteStrategy strategy, ILogger logger)
	{
        if (strategy == null)
        {
            _canExecuteStrategy = new CanExecuteStrategy();
        }
        else
        {
            _canExecuteStrategy = strategy;
        }

        _owner = owner;

        if (name == null)
        {
            _name = "[NoName]";
        }
        else
        {
        	_name = name;
        }

        if (_owner != null)
        {
            _ownerTypeName = _owner.getClass().getSimpleName();;
        }
        else
        {
            _ownerTypeName = "[NoType]";
        }

        // Only the built-in strategy type receives the owner.name debug label; a caller-supplied
        // strategy of another type is left as it is.
        if (_canExecuteStrategy instanceof CanExecuteStrategy)
        {
            ((CanExecuteStrategy)_canExecuteStrategy).setDebugInfo(_ownerTypeName + "." + _name);
        }

        if (logger == null)
        	Logger = new NullLogger();
        else
        	Logger = logger;

        _isSupportedStrategy = new IsSupportedStrategy();

        
        // Forwards the chain's change event to OnCanExecuteChanged, so listeners on this command
        // hear about changes made anywhere in the chain.
        _canExecuteStrategy.CanExecuteChanged().AddHandler(new IEventHandler() {
            @Override
            public void Invoke(Object objectId, EventArgs args)
            {
                OnCanExecuteChanged();
            }});

	}
	
    ///////////////////////////////////////////
    // Properties
    ///////////////////////////////////////////
    
    /**
     * Event raised when the CanExecute property changes.
     * 
     * @return
     * @see com.daldevex.fit.applications.commands.ICATCommandBase#CanExecuteChanged()
     */
    @Override
    public IEventHandlerEvent CanExecuteChanged()
    {
         return _canExecuteChanged;
    }

    /**
     * Gets a value indicating whether this command can execute.
     * 
     * @return
     * @see com.daldevex.fit.applications.commands.ICATCommandBase#getCanExecute()
     */
    @Override
    public boolean getCanExecute()
    {
    	// The effective value is read from the strategy on each call and is not cached by the
    	// command.
    	ICanExecuteStrategy strat = _canExecuteStrategy;
        return (boolean)strat.getEffectiveValue();
    }

    /**
     * Changes the chain's composition; any resulting change in its effective value reaches
     * listeners through the handler registered in the constructor.
     */
    @Override
    public void AddCanExecuteStrategy(IStrategyChain<Boolean> strategy)
    {
        _canExecuteStrategy.Add(strategy);
    }

    @Override
    public void RemoveCanExecuteStrategy(IStrategyChain<Boolean> strategy)
    {
        _canExecuteStrategy.Remove(strategy);
    }

    public ICanExecuteStrategy getCanExecuteStrategy()
    {
    	return _canExecuteStrategy;
    }

    /**
     * Replaces any previous evaluator: the old one is disposed first, then the new one registers
     * the can-execute chain as its target under BaseValue and is evaluated at once. A null
     * argument throws NullPointerException at AddTarget after the old evaluator has already been
     * disposed.
     */
    public void ConfigureCanExecuteStrategy(PropertyEvaluator<Boolean> propertyEvaluator)
    {
        if (_canExecPropertyEvaluator != null)
        {
            _canExecPropertyEvaluator.Dispose();
        }

        _canExecPropertyEvaluator = propertyEvaluator;

        _canExecPropertyEvaluator.AddTarget(_canExecuteStrategy, "BaseValue");

        // Evaluating right away gives the target a value without waiting for a later evaluation.
        _canExecPropertyEvaluator.Evaluate();
    }

    public IIsSupportedStrategy getIsSupportedStrategy()
    {
    	return _isSupportedStrategy;
    }
    
    /**
     * No change event is wired for this chain in this class, unlike the can-execute chain.
     */
    public boolean getIsSupported()
    {
        return (boolean)_isSupportedStrategy.getEffectiveValue();
    }

    public void AddIsSupportedStrategy(IStrategyChain<Boolean> strategy)
    {
        _isSupportedStrategy.Add(strategy);
    }

    public void RemoveIsSupportedStrategy(IStrategyChain<Boolean> strategy)
    {
        _isSupportedStrategy.Remove(strategy);
    }

    /**
     * Same sequence as ConfigureCanExecuteStrategy (dispose the old evaluator, register the
     * target, evaluate), applied to the IsSupported chain.
     */
    public void ConfigureIsSupportedStrategy(PropertyEvaluator<Boolean> propertyEvaluator)
    {
        if (_isSupportedPropEvaluator != null)
        {
            _isSupportedPropEvaluator.Dispose();
        }

        _isSupportedPropEvaluator = propertyEvaluator;

        _isSupportedPropEvaluator.AddTarget(_isSupportedStrategy, "BaseValue");

        _isSupportedPropEvaluator.Evaluate();

    }

    /**
     * Gets the name of the command.
     * 
     * @return
     * @see com.daldevex.fit.applications.commands.ICATCommandBase#getName()
     */
    @Override
    public String getName()
    {
         return _name;
    }
	
    /**
     * Gets the name of the command owner.
     * 
     * @return
     * @see com.daldevex.fit.applications.commands.ICATCommandBase#getOwnerName()
     */
    @Override
    public String getOwnerName()
    {
         return _ownerTypeName;
    }

	/* (non-Javadoc)
	 * @see com.daldevex.fit.dotnet.INotifyPropertyChanged#PropertyChanged()
	 */
	@Override
	public IPropertyChangedEvent PropertyChanged()
	{
		return _propertyChanged;
	}
	
	///////////////////////////////////////////
    // Private/Protected Methods
    ///////////////////////////////////////////
    
    /// <summary>
    /// Notifies listeners that the CanExcute property has changed.
    /// </summary>
    protected void OnCanExecuteChanged()
    {
          // The property-changed event fires before CanExecuteChanged, so property listeners see
          // the change first; both events pass this command as the sender.
          _propertyChanged.Invoke(this, new PropertyChangedEventArgs("CanExecute"));
            _canExecuteChanged.Invoke(this, EventArgs.Empty);

            Boolean bvalue;
            boolean val;
            bvalue = _canExecuteStrategy.getEffectiveValue();
            
            
            // A null effective value is logged as false.
            if (bvalue == null)
            	val = false;
            else
            	val = bvalue;
            
            // The old value is not stored; it is logged as the negation of the new one, so a
            // change to true logs as from false to true.
            Logger.Trace("{0}.{1}.CanExecute changed from \"{2}\" to \"{3}\"",
                _ownerTypeName,
                _name,
                !val,
                val);
    }


}

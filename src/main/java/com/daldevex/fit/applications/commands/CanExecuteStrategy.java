/*
 * Boolean strategy chain used as a command's can-execute state; it exposes the chain's
 * effective-value-changed event as CanExecuteChanged, which CATCommandBase subscribes to.
 */
package com.daldevex.fit.applications.commands;

import com.daldevex.fit.applications.StrategyChain;
import com.daldevex.fit.dotnet.IEventHandlerEvent;

/// <summary>
/// public Class that implements ICanExecuteStrategy.
/// </summary>

public class CanExecuteStrategy extends StrategyChain<Boolean> implements ICanExecuteStrategy
{
    public CanExecuteStrategy()
    {
        // With no function given, the chain uses ChainingFunctions.BaseValue.
        super(ChainingFunctions.BaseValue, true);
    }

    public CanExecuteStrategy(IChainingFunction func)
    {
        super(func, true);
    }

    @Override
    public IEventHandlerEvent CanExecuteChanged()
    {
        return _effectiveValueChanged;
    }
}

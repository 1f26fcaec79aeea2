package com.daldevex.fit.applications.commands;

import com.daldevex.fit.applications.IStrategyChain;
import com.daldevex.fit.applications.StrategyChain;
import com.daldevex.fit.dotnet.IFuncT3;

/// <summary>
/// Command strategy chain replacement for the "IsSupported" method on ICommand.  IsSupported is
/// true by default.
/// </summary>
public class IsSupportedStrategy extends StrategyChain<Boolean> implements IIsSupportedStrategy
{
    /// <summary>
    /// Initializes a new instance of the <see cref="IsSupportedStrategy"/> class.
    /// </summary>
    public IsSupportedStrategy()
    {
        // Passes true as the seed value, matching the default of true stated above.
        super(ChainingFunctions.BaseValue, true);
    }

    /// <summary>
    /// Initializes a new instance of the <see cref="IsSupportedStrategy"/> class.
    /// </summary>
    /// <param name="chainingFunction">The chaining function.</param>
    public IsSupportedStrategy(IFuncT3<Boolean, Boolean, Boolean> chainingFunction)
    {
        // Same true seed as the default constructor; only the chaining function differs.
        super(chainingFunction, true);
    }

    /**
     * Adding and removing go straight to the base chain's Add and Remove.
     */
    @Override
    public void addIsSupportedChanged(IStrategyChain<Boolean> value)
    { super.Add(value); }

    @Override
    public void removeIsSupportedChanged(IStrategyChain<Boolean> value)
    { super.Remove(value); }    
}

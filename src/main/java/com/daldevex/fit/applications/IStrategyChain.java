package com.daldevex.fit.applications;

import com.daldevex.fit.dotnet.IEventHandlerEvent;

public interface IStrategyChain<T> {
    /**
     * Gets or sets the base value.
     *
     * @return The base value.
     */
    T getBaseValue();

    void setBaseValue(T value);

    /**
     * Gets the effective value.
     *
     * @return The effective value
     */
    T getEffectiveValue();

    /**
     * Occurs when the computed effective value changes.
     *
     * @return The effective value changed event.
     */
    IEventHandlerEvent EffectiveValueChanged();

    /**
     * Adds a chained strategy to this strategy.
     *
     * @param strategy The chain strategy.
     */
    void Add(IStrategyChain<T> strategy);

    /**
     * Removes a chained strategy from this strategy.
     *
     * @param strategy The chain strategy.
     */
    void Remove(IStrategyChain<T> strategy);

    /**
     * Takes the base value as an argument. The parameterless getEffectiveValue differs only in
     * name casing and arguments, so keep the two apart.
     */
    T GetEffectiveValue(T baseValue);

}

/*
 * Boolean strategy chain that decides whether a command is supported; CATCommandBase reads its
 * effective value and can bind a property evaluator to it.
 */
package com.daldevex.fit.applications.commands;

import com.daldevex.fit.applications.IStrategyChain;

public interface IIsSupportedStrategy extends IStrategyChain<Boolean>
{
	void addIsSupportedChanged(IStrategyChain<Boolean> isSupportedChanged);
	void removeIsSupportedChanged(IStrategyChain<Boolean> isSupportedChanged);
}

package com.daldevex.fit.dotnet;

/**
 * This is a parameterless delegate, the handler type held by IActionEvent.
 */
public interface IAction extends IDelegate {

    /**
     * Simulates a .Net delegate
     */
    public void Invoke();
}

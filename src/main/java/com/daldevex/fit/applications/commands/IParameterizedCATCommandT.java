package com.daldevex.fit.applications.commands;

/**
 * Command that stores its argument, so the parameterless Execute can run with it.
 */
public interface IParameterizedCATCommandT<T> extends ICATCommand, ICATCommandT<T>
{
	/// <summary>
    /// Gets the parameter to be passed to Execute().
    /// </summary>
    T getParam();

    /// <summary>
    /// Sets the parameter to be passed to Execute().
    /// </summary>
    /// <value>The parameter.</value>
    void setParam(T value);
}

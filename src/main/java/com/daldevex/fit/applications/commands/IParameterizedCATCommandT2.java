package com.daldevex.fit.applications.commands;

/**
 * Command that stores two arguments, each with its own setter, for use by the parameterless
 * Execute.
 */
public interface IParameterizedCATCommandT2<T1,T2> extends ICATCommand, ICATCommandT2<T1,T2>
{
	/// <summary>
    /// Gets the first parameter to be passed to Execute().
    /// </summary>
    T1 getParam1();

    /// <summary>
    /// Gets the second parameter to be passed to Execute().
    /// </summary>
    T2 getParam2();
    
    /// <summary>
    /// Sets the parameters to be passed to Execute().
    /// </summary>
    /// <value>The parameter</value>
    void setParam1(T1 value);
    void setParam2(T2 value);
}

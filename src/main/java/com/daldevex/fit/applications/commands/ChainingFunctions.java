/*
 * Ready-made functions for combining a chain's previous value with its base value: keep the
 * previous value, take the base value, or combine the two with AND or OR.
 */
package com.daldevex.fit.applications.commands;

/// <summary>
/// public Static Class with some convenience chaining functions.
/// </summary>
public final class ChainingFunctions
{
    public static final IChainingFunction PreviousValue = new IChainingFunction()
    	{
	        public Boolean Invoke(Boolean previousValue, Boolean baseValue)
	        {
	            return previousValue;
	        }
    	};

    public static final IChainingFunction BaseValue = new IChainingFunction()
	{
        public Boolean Invoke(Boolean previousValue, Boolean baseValue)
        {
            return baseValue;
        }
	};

    public static final IChainingFunction AND = new IChainingFunction()
	{
        public Boolean Invoke(Boolean previousValue, Boolean baseValue)
        {
            // Both arguments are unboxed, so a null Boolean throws NullPointerException, except
            // where short-circuiting skips it: false && null yields false without reading null.
            return previousValue && baseValue;
        }
    };

    public static final IChainingFunction OR = new IChainingFunction()
	{
        public Boolean Invoke(Boolean previousValue, Boolean baseValue)
        {
            return previousValue || baseValue;
        }
	};
}

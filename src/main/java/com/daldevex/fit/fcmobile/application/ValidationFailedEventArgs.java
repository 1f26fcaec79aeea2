package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.dotnet.EventArgs;

/// <summary>
/// Validation failed event arguments.
/// </summary>
public class ValidationFailedEventArgs extends EventArgs
{
    /// <summary>
    /// Failed items.
    /// </summary>
    private ValidationFailedItem[] _failedItems = new ValidationFailedItem[1];
    /// <summary>
    /// Failed items.
    /// </summary>
    public ValidationFailedItem[] getFailedItems() { return _failedItems; }

    /// <summary>
    /// Constructor.
    /// </summary>
    /// <param name="propertyName">The property name that failed.</param>
    /// <param name="errorMessage">The error message.</param>
    public ValidationFailedEventArgs(String propertyName, String errorMessage)
    {
        // The array always holds exactly one item, and getFailedItems returns this array itself,
        // so a caller changing it changes these args.
        _failedItems[0] = new ValidationFailedItem(propertyName, errorMessage);
    }
}

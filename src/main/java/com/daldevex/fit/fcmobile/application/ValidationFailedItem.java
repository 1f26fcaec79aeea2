package com.daldevex.fit.fcmobile.application;

/// <summary>
/// Represents a property validation that failed.
/// </summary>
public class ValidationFailedItem
{
    /// <summary>
    /// The property name that failed.
    /// </summary>
    private String _propertyName;
    /// <summary>
    /// The property name that failed.
    /// </summary>
    public String getPropertyName() { return _propertyName; }
    /// <summary>
    /// The error message.
    /// </summary>
    private String _errorMessage;
    /// <summary>
    /// The error message.
    /// </summary>
    public String getErrorMessage() { return _errorMessage; }

    /// <summary>
    /// Constructor.
    /// </summary>
    /// <param name="propertyName">The property name that failed.</param>
    /// <param name="errorMessage">The error message.</param>
    public ValidationFailedItem(String propertyName, String errorMessage)
    {
        // Both values are stored as given, null included; the class has no setters, so they cannot
        // change after construction.
        _propertyName = propertyName;
        _errorMessage = errorMessage;
    }
}

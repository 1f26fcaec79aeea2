package com.daldevex.fit.fcmobile.application;

/// <summary>
/// The type of message box.
/// </summary>
public enum MessageBoxType
{
    /// <summary>
    /// Normal.
    /// </summary>
    Normal(0),
    /// <summary>
    /// Warning.
    /// </summary>
    Warning(1),
    /// <summary>
    /// Error.
    /// </summary>
    Error(2),
    /// <summary>
    /// Question.
    /// </summary>
    Question(3);

    /**
     * Plain sequential codes 0 to 3, not flags; toInteger returns them unchanged.
     */
    private int _value;
    
    private MessageBoxType(int value)
    {
        _value = value;
    }
    
    public int toInteger() { return _value; }
}

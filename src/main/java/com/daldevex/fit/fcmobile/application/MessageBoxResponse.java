package com.daldevex.fit.fcmobile.application;

/// <summary>
/// Identifies the set of possible responses from a message box.
/// </summary>
public enum MessageBoxResponse
{
    /// <summary>
    /// None.
    /// </summary>
    None(0),
    /// <summary>
    /// OK button.
    /// </summary>
    OK(1),
    /// <summary>
    /// Cancel button.
    /// </summary>
    Cancel(2),
    /// <summary>
    /// Yes button.
    /// </summary>
    Yes(4),
    /// <summary>
    /// No button.
    /// </summary>
    No(8),
    /// <summary>
    /// OK/Cancel buttons.
    /// </summary>
    OKCancel(3),
    /// <summary>
    /// Yes/No buttons.
    /// </summary>
    YesNo(12),
    /// <summary>
    /// Yes/No/Cancel buttons.
    /// </summary>
    YesNoCancel(14);

    /**
     * Values are bit flags: single buttons are 1, 2, 4 and 8, and sets are their sums, e.g.
     * YesNoCancel 14 = Yes 4 + No 8 + Cancel 2.
     */
    private int _value;
    
    private MessageBoxResponse(int value)
    {
        _value = value;
    }
    
    public int toInteger() { return _value; }
}

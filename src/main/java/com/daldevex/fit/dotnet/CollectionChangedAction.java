/*
 * Kinds of list change that CollectionBinder replays onto its mirrored list.
 */
package com.daldevex.fit.dotnet;

public enum CollectionChangedAction
{
    Add,
    Remove,
    Replace,
    Clear
}

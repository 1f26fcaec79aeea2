package com.daldevex.fit.stratasync;

/**
 * Declares no members; it is used only as a type.
 */
public interface IStrataSyncClient
{
}

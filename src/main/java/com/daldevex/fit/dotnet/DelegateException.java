/*
 * Unchecked wrapper that reports and keeps the inner cause when present, else the exception
 * itself.
 */
package com.daldevex.fit.dotnet;

public class DelegateException extends RuntimeException
{
    public DelegateException(Exception e)
    {
        super("Delegate threw exception " + (e.getCause() != null ? e.getCause().toString() + "." : "."),
                e.getCause() != null ? e.getCause() : e);
    }
}

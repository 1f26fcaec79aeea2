/*
 * Mutable holder letting methods return a value through an argument alongside their ErrorCode.
 */
package com.daldevex.fit.hacks.interop;

public class Ref<T> 
{
	public T item;
	
	public Ref()
	{
		this(null);
	}

	public Ref(T item)
	{
		this.item= item;
	}
}

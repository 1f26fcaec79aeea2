/*
 * Turns a result Intent into a value of type T; ActivityInvoker applies one to an activity's
 * reply.
 */
package com.daldevex.fit.hacks.interop;

import android.content.Intent;

interface IConverter<T>
{
	public T convert (Intent o);
}

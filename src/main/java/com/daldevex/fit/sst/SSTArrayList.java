/*
 * ArrayList whose hash code stays fixed per instance, whatever its contents.
 */
package com.daldevex.fit.sst;

import java.util.ArrayList;

public class SSTArrayList<E> extends ArrayList<E>
{
    private Object _hashObj = new Object();

    @Override
    public int hashCode() {
        return _hashObj.hashCode();
    }
}

/*
 * Maps a received Intent to a value of type T; implementations choose how the extra is read and
 * resolved.
 */
package com.daldevex.fit.hacks.interop.fcm;

import android.content.Intent;

interface IConverter<T> {

    public T convert(Intent value);

}

/*
 * Factory subclass that creates RStringResolver instances through getInstance_. Each construction
 * clears the shared value cache and stores the context, while rebind only swaps the local context
 * field.
 */
package com.daldevex.fit.fcmobile.ui.adapter;

import android.content.Context;

public final class RStringResolver_
    extends RStringResolver
{

    private Context context_;

    private RStringResolver_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static RStringResolver_ getInstance_(Context context) {
        return new RStringResolver_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

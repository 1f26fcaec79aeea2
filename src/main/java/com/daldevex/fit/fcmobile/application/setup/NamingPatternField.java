/*
 * Holds a naming-pattern key: toString shows its localized text via RStringResolver, while getKey
 * keeps the raw key.
 */
package com.daldevex.fit.fcmobile.application.setup;

import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;

public class NamingPatternField {

    private String _key;
    public  NamingPatternField(String field) {this._key = field;}
    public String getKey() {return this._key;}

    @Override
    public String toString(){
        return RStringResolver.getLocalized(this._key);
    }
}

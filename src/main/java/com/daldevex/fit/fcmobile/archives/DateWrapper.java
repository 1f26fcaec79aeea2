/*
 * Holds a Date reduced to its calendar day, so items can be matched and hashed by day alone. For
 * example, 9:00 and 17:30 on the same day are equal.
 */
package com.daldevex.fit.fcmobile.archives;

import java.util.Date;

public class DateWrapper {
    public int year;
    public int month;
    public int day;
    public Date date;

    public DateWrapper(Date newDate) {
        date = newDate;
        // getYear counts years since 1900 and getMonth is zero-based; only equality and hashing
        // use these fields, so the offsets do not matter here.
        year = date.getYear();
        month = date.getMonth();
        day = date.getDate();
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DateWrapper)) {
            return false;
        }
        DateWrapper dw = (DateWrapper) obj;
        if (day != dw.day || month != dw.month || year != dw.year) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        int hash = 41;
        hash = hash * 53 + day;
        hash = hash * 53 + month;
        hash = hash * 53 + year;
        return hash;
    }
}

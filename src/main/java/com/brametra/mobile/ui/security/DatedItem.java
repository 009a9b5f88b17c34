/*
 * Holds a name and a date, and orders items by date with the latest first.
 */
package com.brametra.mobile.ui.security;

import java.util.Date;

public class DatedItem implements Comparable {

    private String name;
    private Date date;

    @Override
    public int compareTo(Object arg0) {
        int compare = 0;
        compare = compareDate((DatedItem) arg0);
        return compare;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int compareDate(DatedItem item) {
        // The argument's date is compared to this one, which reverses the usual order, so sorting
        // puts later dates first. A null date on either side throws.
        return item.date.compareTo(date);
    }
}

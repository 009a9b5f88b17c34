/*
 * Holds a name, an address and a list of IntPair items.
 */
package com.brametra.mobile.ui.security;

import java.util.ArrayList;
import java.util.List;

public class SecurityInfo {
    private String name;
    private String address;
    private List<IntPair> items = new ArrayList<IntPair>();


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public List<IntPair> getItems() {
        return items;
    }

    public void setItems(List<IntPair> items) {
        // Null becomes a new empty list, so getItems never returns null; a non-null list is kept
        // by reference.
        this.items = items == null ? new ArrayList<IntPair>() : items;
    }
}

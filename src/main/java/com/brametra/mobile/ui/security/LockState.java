/*
 * Serializable holder for three values: minutes left, a count left and a password, each with a
 * getter and setter.
 */
package com.brametra.mobile.ui.security;

import java.io.Serializable;

public class LockState implements Serializable {
    /**
     * A fixed serialVersionUID keeps earlier serialized instances readable while the field set
     * stays the same.
     */
    private static final long serialVersionUID = 1L;
    /**
     * These fields are package-private, so classes in this package can read and write them
     * directly.
     */
    int leftMinutes;
    int leftCount;
    String password;

    public int getLeftMinutes() {
        return leftMinutes;
    }

    public void setLeftMinutes(int leftMinutes) {
        this.leftMinutes = leftMinutes;
    }

    public int getLeftCount() {
        return leftCount;
    }

    public void setLeftCount(int leftCount) {
        this.leftCount = leftCount;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}

/*
 * Two boolean queries an implementer answers: whether it is valid and whether it may be dismissed.
 */
package com.brametra.sdk.ui;

public interface StateChecker {
    boolean isValid();
    boolean isDismissible();
}

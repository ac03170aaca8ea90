/*
 * Outcome of a request; ERROR and NOT_SUPPORTED make BillingService tear down initialization.
 */
package com.b2a.billing;

public enum ResponseStatus {

    SUCCESS,
    CANCELED,
    ERROR,
    NOT_SUPPORTED;

}

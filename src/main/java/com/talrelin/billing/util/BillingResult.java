package com.talrelin.billing.util;

/** Outcome of a billing call: the Play billing response code (0 = OK) and a message. */
public class BillingResult {
    public int response;
    public String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        // VERIFICATION_FAILED and USER_CANCELED both count as failures.
        return response == BillingClient.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}

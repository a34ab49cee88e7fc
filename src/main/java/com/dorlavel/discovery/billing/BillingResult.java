package com.dorlavel.discovery.billing;

/**
 * The outcome of a billing operation: a response code (0 means OK, as in in-app billing v3)
 * and a readable message.
 */
public class BillingResult {

    int response;
    String message;

    /**
     * message is only shown by toString; callers decide by the response code.
     */
    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Every code other than OK is a failure, unknown codes included.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response: " + response + ")";
    }
}

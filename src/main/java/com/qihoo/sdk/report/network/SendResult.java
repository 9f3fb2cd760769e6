package com.qihoo.sdk.report.network;

/**
 * Outcome of one send: whether it succeeded, and the status code or error text.
 */
public class SendResult {
    private boolean success;
    private String message;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

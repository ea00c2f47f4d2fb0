// Stand-in for Play services' call status: a code and an optional message.
package com.google.android.gms.common.api;

/** The status of a call. */
public final class Status {
    /**
     * Play services also offers isSuccess and a pending resolution, which this stub lacks.
     */
    private final int statusCode;

    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    /** Returns the status code. */
    public int getStatusCode() {
        return statusCode;
    }

    /** Returns the status message, possibly null. */
    public String getStatusMessage() {
        return statusMessage;
    }
}

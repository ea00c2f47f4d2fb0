/*
 * Turns a Status into an exception whose message is the status code followed by its text.
 */
package api.client;

import com.google.android.gms.common.api.Status;

/** Wraps a {@link Status} in an exception. */
public class ApiStatusException extends Exception {

    public ApiStatusException(Status status) {
        super(buildMessage(status));
    }

    private static String buildMessage(Status status) {
        int statusCode = status.getStatusCode();
        // A missing message becomes empty, so the result is just the code and ": ".
        String statusMsg = status.getStatusMessage() != null ? status.getStatusMessage() : "";

        // 13 covers the longest int as text (11 characters) plus the 2 of ": ".
        StringBuilder sbMsg = new StringBuilder(13 + statusMsg.length());
        sbMsg.append(statusCode);
        sbMsg.append(": ");
        sbMsg.append(statusMsg);
        return sbMsg.toString();
    }

}

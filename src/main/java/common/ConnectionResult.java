/*
 * Wraps an integer status from an API connection attempt, treats zero as success, and prints the
 * code in toString.
 */
package common;

/** The result of connecting to an API; status code 0 means success. */
public class ConnectionResult {
    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    /** E.g. "ConnectionResult{statusCode=7}". */
    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + "}";
    }
}

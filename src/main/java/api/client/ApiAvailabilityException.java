/*
 * Carries a map from API keys to their connection results and turns it into a log message on
 * demand. getMessage walks every entry, formats each one as its API name and result, and picks a
 * lead sentence depending on whether any result succeeded.
 */
package api.client;

import android.text.TextUtils;

import com.google.android.gms.common.api.internal.ApiKey;

import java.util.ArrayList;

import collection.KeyValueMap;
import common.ConnectionResult;

/** An exception indicating that one or more APIs are unavailable. */
public class ApiAvailabilityException extends Exception {
    /**
     * Kept as the caller passed it, so getMessage reads the map as it stands at each call.
     */
    private final KeyValueMap<ApiKey<?>, ConnectionResult> resultMap;

    public ApiAvailabilityException(KeyValueMap<ApiKey<?>, ConnectionResult> resultMap) {
        this.resultMap = resultMap;
    }

    /**
     * Returns an error message suitable for logging. The message includes the error string for each
     * APIs that was requested.
     */
    @Override
    public String getMessage() {
        ArrayList<String> messages = new ArrayList<>();
        // Stays true only if no entry reports success, so an empty map also gets the "None"
        // sentence with nothing after it.
        boolean allUnavailable = true;
        for (ApiKey<?> key : resultMap.keySet()) {
            ConnectionResult connectionResult = resultMap.get(key);
            if (connectionResult.isSuccess()) {
                allUnavailable = false;
            }

            String name = key.getApiName();
            String resultString = String.valueOf(connectionResult);
            // The capacity is 2 for the ": " separator plus both parts, for example "Foo" and "X"
            // give 6 characters, "Foo: X"; String.valueOf turns a null name into "null".
            StringBuilder sbMessage = new StringBuilder(2 + String.valueOf(name).length() + resultString.length());
            sbMessage.append(name);
            sbMessage.append(": ");
            sbMessage.append(resultString);
            messages.add(sbMessage.toString());
        }

        StringBuilder sbReport = new StringBuilder();
        if (allUnavailable) {
            sbReport.append("None of the queried APIs are available. ");
        } else {
            sbReport.append("Some of the queried APIs are unavailable. ");
        }
        // Entries appear in the map's key iteration order, separated by "; ".
        sbReport.append(TextUtils.join("; ", messages));
        return sbReport.toString();
    }
}

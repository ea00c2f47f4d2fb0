/*
 * Checks the messages of the API exception classes. A status exception joins the code and the
 * message with a colon. An availability exception puts a summary before each API key and its
 * result. A missing-feature exception embeds the feature's toString.
 */
package api.client;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import collection.KeyValueMap;
import common.ConnectionResult;
import common.Feature;

@RunWith(RobolectricTestRunner.class)
public class ApiExceptionsTest {
    @Test
    public void statusMessageIsCodeAndMessage() {
        assertEquals("8: interrupted", new ApiStatusException(new Status(8, "interrupted")).getMessage());
        // A null status message still yields the code and the colon, with nothing after them.
        assertEquals("8: ", new ApiStatusException(new Status(8, null)).getMessage());
    }

    @Test
    public void availabilityMessageListsEachApi() {
        KeyValueMap<ApiKey<?>, ConnectionResult> results = new KeyValueMap<>();
        results.put(new ApiKey<>("A"), new ConnectionResult(0));
        results.put(new ApiKey<>("B"), new ConnectionResult(7));
        assertEquals("Some of the queried APIs are unavailable. A: ConnectionResult{statusCode=0}; "
                + "B: ConnectionResult{statusCode=7}", new ApiAvailabilityException(results).getMessage());
        // With an empty map the summary changes, and the trailing space stays because no entries
        // follow it.
        assertEquals("None of the queried APIs are available. ",
                new ApiAvailabilityException(new KeyValueMap<>()).getMessage());
    }

    @Test
    public void missingFeatureNamesTheFeature() {
        assertEquals("Missing Feature{name=maps, version=3}",
                new MissingFeatureException(new Feature("maps", 3)).getMessage());
    }
}

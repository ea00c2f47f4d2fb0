package api.client;

import android.os.Bundle;

/** A client's connection callbacks. */
public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    /**
     * Called when a connection is interrupted. Cause is a numeric reason code.
     */
    void onConnectionSuspended(int cause);
}

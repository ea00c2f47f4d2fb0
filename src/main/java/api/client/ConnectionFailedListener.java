package api.client;

import common.ConnectionResult;

/** A client's listener for connection failures */
public interface ConnectionFailedListener {
    /**
     * Receives the result describing why connecting failed.
     */
    void onConnectionFailed(ConnectionResult result);
}

// Stand-in for Play services' GoogleApiManager, whose nested ClientCallbacks is the callbacks
// object passed as both connection listeners.
package com.google.android.gms.common.api.internal;

public class GoogleApiManager {

    /** Receives both connection callbacks and connection failures. */
    public interface ClientCallbacks<O> extends api.client.ConnectionCallbacks, api.client.ConnectionFailedListener {
    }
}

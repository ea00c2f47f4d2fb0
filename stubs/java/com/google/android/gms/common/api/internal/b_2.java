// Stand-in for Play services' class (obfuscated name b_2) whose nested a_2 is the callbacks
// object passed as both connection listeners.
package com.google.android.gms.common.api.internal;

public class b_2 {

    /** Receives both connection callbacks and connection failures. */
    public interface a_2<O> extends api.client.ConnectionCallbacks, api.client.ConnectionFailedListener {
    }
}

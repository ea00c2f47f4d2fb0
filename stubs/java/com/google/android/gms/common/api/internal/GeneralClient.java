// Stand-in for Play services' general-purpose client: only keeps what it
// was made with.
package com.google.android.gms.common.api.internal;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.common.internal.ClientSettings;

/** A general-purpose client. */
public class GeneralClient {
    private final Context context;

    private final Handler handler;

    private final ClientSettings settings;

    public GeneralClient(Context context, Handler handler, ClientSettings settings) {
        this.context = context;
        this.handler = handler;
        this.settings = settings;
    }
}

// Stand-in for Play services' general-purpose client (obfuscated name u_2): only keeps what it
// was made with.
package com.google.android.gms.common.api.internal;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.common.internal.c_2;

/** A general-purpose client. */
public class u_2 {
    private final Context context;

    private final Handler handler;

    private final c_2 settings;

    public u_2(Context context, Handler handler, c_2 settings) {
        this.context = context;
        this.handler = handler;
        this.settings = settings;
    }
}

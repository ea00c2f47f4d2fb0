// Stand-in for Play services' API key class (obfuscated name c0_2): holds the API's name.
package com.google.android.gms.common.api.internal;

/** The key of an API, identified by the API's name. */
public final class c0_2<O> {
    private final String apiName;

    public c0_2(String apiName) {
        this.apiName = apiName;
    }

    /** Returns the API's name. */
    public String a() {
        return apiName;
    }
}

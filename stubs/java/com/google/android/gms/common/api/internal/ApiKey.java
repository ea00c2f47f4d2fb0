// Stand-in for Play services' API key: holds the API's name.
package com.google.android.gms.common.api.internal;

/** The key of an API, identified by the API's name. */
public final class ApiKey<O> {
    private final String apiName;

    public ApiKey(String apiName) {
        this.apiName = apiName;
    }

    /** Returns the API's name. */
    public String getApiName() {
        return apiName;
    }
}

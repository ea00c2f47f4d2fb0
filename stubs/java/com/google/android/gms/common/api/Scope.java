// Stand-in for Play services' OAuth scope: a value object on its URI.
package com.google.android.gms.common.api;

import java.util.Objects;

/** An OAuth scope, equal to another scope with the same URI. */
public final class Scope {
    private final String uri;

    /**
     * Any URI is accepted here, unlike Play services, which rejects a null or empty one.
     */
    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof Scope && Objects.equals(uri, ((Scope) o).uri);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uri);
    }

    @Override
    public String toString() {
        return uri;
    }
}

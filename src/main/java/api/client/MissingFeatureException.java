package api.client;

import common.Feature;

/**
 * An exception naming a missing feature.
 */
public final class MissingFeatureException extends UnsupportedOperationException {

    private final Feature feature;

    public MissingFeatureException(Feature feature) {
        this.feature = feature;
    }

    @Override
    public final String getMessage() {
        String valueOf = String.valueOf(this.feature);
        // 8 is the length of "Missing ". A null feature gives "Missing null".
        int length = valueOf.length() + 8;
        return new StringBuilder(length).append("Missing ").append(valueOf).toString();
    }

}

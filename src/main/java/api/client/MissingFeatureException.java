/*
 * Unchecked exception that builds its message on each call from the feature's string form.
 */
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
        String featureString = String.valueOf(this.feature);
        // 8 is the length of "Missing "; a null feature prints as "null".
        return new StringBuilder(featureString.length() + 8).append("Missing ").append(featureString).toString();
    }

}

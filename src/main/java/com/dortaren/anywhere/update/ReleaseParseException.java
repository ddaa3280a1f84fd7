package com.dortaren.anywhere.update;

import org.json.JSONException;

/** A release whose JSON is well formed but unusable, e.g. one without the universal APK. */
public final class ReleaseParseException extends JSONException {
    public ReleaseParseException(String message) {
        super(message);
    }
}

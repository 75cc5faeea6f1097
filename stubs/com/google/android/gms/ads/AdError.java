// Stand-in for the Google Mobile Ads SDK's AdError: a code, a message and the domain it comes from.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public String getMessage() {
        return message;
    }

    /** The app logs errors by concatenation, so this gives all three parts. */
    @Override
    public String toString() {
        // The SDK's AdError gives JSON text here instead.
        return code + " (" + domain + "): " + message;
    }
}

/* Stand-in for the Google Mobile Ads SDK: there is no ad server here. */
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(int code, String message, String domain) {
        // Code and domain are discarded, unlike the SDK, which keeps them.
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

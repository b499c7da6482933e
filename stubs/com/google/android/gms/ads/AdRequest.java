package com.google.android.gms.ads;

/**
 * Stand-in for the ads library's request, which no registry here serves. There is no ad service
 * here, so a request carries nothing.
 */
public class AdRequest {

    public static class Builder {

        /**
         * Drops the id here; the library's builder records it.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

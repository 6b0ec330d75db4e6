package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad request; the app only passes its builder on.
 */
public class AdRequest {

    public static class Builder {
    }
}

// Stand-in for the Google Play services (Mobile Ads) class of the same name: a listener for ad
// events; only the close of an interstitial is reported here.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}

// Stand-in for the Google Play services (Mobile Ads) banner view: a plain, empty View that takes
// a request; no ad network is asked, so no banner is drawn.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // Without an ad network the banner stays empty.
    }
}

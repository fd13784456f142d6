/*
 * Stand-in for Google Mobile Ads' AdView: no ad service is rebuilt here. It can be placed in a
 * layout, takes an ad request and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the request; there is no ad network, so nothing is shown. */
    public void loadAd(AdRequest request) {
    }
}

/*
 * Stand-in for Google Mobile Ads' AdView (play-services-ads is not served here, and an ad service
 * is not rebuilt): a plain view that loads nothing; its layout shows it as a placeholder banner.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends View, whereas the library's AdView is a ViewGroup holding the ad.
 */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void destroy() {
    }
}

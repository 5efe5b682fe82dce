/*
 * Sets up the app's two ad slots: a banner added to a given layout and loaded once, and one
 * interstitial that showInterstitial reloads right after each showing, so the next call can find
 * it ready.
 */
package com.telratro.circles;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobLoader {

    private InterstitialAd interstitial;

    /**
     * Puts a banner into the layout with the given id and loads it, and loads the first
     * interstitial.
     */
    public AdmobLoader(Activity activity, int layoutId) {
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(activity.getString(R.string.banner_ad_unit_id));
        ((ViewGroup) activity.findViewById(layoutId)).addView(adView);
        adView.loadAd(new AdRequest.Builder().build());

        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    public void showInterstitial() {
        // Does nothing while no interstitial has loaded, so calls before the first load completes
        // are dropped.
        if (interstitial.isLoaded()) {
            interstitial.show();
            interstitial.loadAd(new AdRequest.Builder().build());
        }
    }
}

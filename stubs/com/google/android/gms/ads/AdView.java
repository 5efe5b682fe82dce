// Stand-in for the Google Mobile Ads SDK's banner, which no registry reachable here serves: no
// network; once loaded it shows a plain placeholder with the word "Ad", the size of its AdSize.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * This is a TextView here, while the SDK's AdView is a ViewGroup.
 */
public class AdView extends TextView {

    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setAdSize(AdSize size) {
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * density), (int) (size.height * density)));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.parseColor("#333333"));
        setTextColor(Color.WHITE);
        setText("Ad");
        Log.i("Ads", "banner loaded: " + adUnitId);
    }
}

// Stand-in for Google Mobile Ads (not rebuilt here): an interstitial never loads. load reports
// onAdFailedToLoad at once, so no instance is ever handed to the app.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public final class InterstitialAd {

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
            InterstitialAdLoadCallback callback) {
        callback.onAdFailedToLoad(new LoadAdError("Ads are not available in this build"));
    }

    public void show(Activity activity) {
    }
}

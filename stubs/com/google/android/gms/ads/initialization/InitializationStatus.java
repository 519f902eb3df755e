// Stand-in for Google Mobile Ads (not rebuilt here): the status type of
// OnInitializationCompleteListener; the app reads nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}

/* Stand-in for AdMob's adapter class (see com.google.android.gms.ads.MobileAds): it only names the network. */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}

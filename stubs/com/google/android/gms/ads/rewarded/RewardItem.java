// Stand-in for Google Mobile Ads, which no registry here serves: only what FullscreenActivity calls.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}

// Stand-in for Google Mobile Ads' initialization status (see ../MobileAds.java).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}

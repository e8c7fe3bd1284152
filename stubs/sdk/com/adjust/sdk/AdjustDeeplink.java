// Stand-in for the Adjust SDK's deep link holder (see Adjust.java).
package com.adjust.sdk;

import android.net.Uri;

public class AdjustDeeplink {
    private final Uri url;

    public AdjustDeeplink(Uri url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return String.valueOf(url);
    }
}

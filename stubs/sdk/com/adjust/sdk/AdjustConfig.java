// Stand-in for the Adjust SDK's configuration (see Adjust.java).
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;

public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final Context context;
    final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
    }

    /** No attribution server answers here, so no deferred link ever arrives. */
    public void setOnDeferredDeeplinkResponseListener(OnDeferredDeeplinkResponseListener listener) {
    }

    public interface OnDeferredDeeplinkResponseListener {
        boolean launchReceivedDeeplink(Uri deeplink);
    }
}

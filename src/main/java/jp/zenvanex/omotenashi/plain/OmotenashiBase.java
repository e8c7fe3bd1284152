package jp.zenvanex.omotenashi.plain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jp.zenvanex.omotenashi.InitConfig;
import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.CallbackBlock;
import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;
import jp.zenvanex.omotenashi.core.OmotenashiPrivate;
import jp.zenvanex.omotenashi.core.UnregisterApiListener;

/**
 * Entry point class for application.
 */
@SuppressWarnings("unused")
public class OmotenashiBase {
    /**
     * The actual skeleton class that realizes the function.
     */
    private static Omotenashi omotenashi;

    /**
     * Hiding constructor.
     */
    private OmotenashiBase() {
    }

    /**
     * Initializes the api config of an omotenashi.
     *
     * @param context      context
     * @param apiConfig    api config
     */
    public static synchronized void initializeApiConfig(final Context context,
                                                  final InitConfig apiConfig) {
        // Copied to a local so the null check and the call use the same instance. tearDown is not
        // synchronized and may clear the field at any time.
        final Omotenashi omotenashi = OmotenashiBase.omotenashi;
        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return;
        }

        omotenashi.initializeApiConfig(context, apiConfig);
    }

    /**
     * Initializes an omotenashi and a push notification.
     *
     * @param context            context
     * @param apiConfig          api config
     * @param notificationConfig notification config
     */
    public static synchronized void initialize(final Context context,
                                               final InitConfig apiConfig,
                                               final NotificationConfig notificationConfig) {
        // When already initialized, this keeps the existing instance and its notification config,
        // but apiConfig below is still applied.
        initialize(context, notificationConfig);

        // Throws here instead of letting initializeApiConfig only log a warning and return.
        if (omotenashi == null) {
            throw new IllegalStateException("Failed to initialize OmotenashiCore.");
        }

        initializeApiConfig(context, apiConfig);
    }

    /**
     * Initializes an omotenashi and a push notification.
     *
     * @param context            context
     * @param notificationConfig notification config
     */
    public static synchronized void initialize(final Context context, final NotificationConfig notificationConfig) {
        // A second call is ignored, so the first NotificationConfig stays in effect until
        // tearDown.
        if (omotenashi != null) {
            OmoteLog.w("OmotenashiCore is already initialized.");
            return;
        }

        omotenashi = new Omotenashi(
                context,
                notificationConfig
        );
    }

    /**
     * Tears down an omotenashi.
     */
    public static void tearDown() {
        // After this, most calls log a warning and do nothing until initialize is called again.
        omotenashi = null;
    }

    /**
     * Sends a conversion tracking.
     *
     * @param name  any name
     * @param price price
     */
    public static void sendConversion(final String name, final String price) {
        // Runs later on the main thread. The instance is read when the task runs, so a call made
        // just before initialize still goes through if initialize finishes first.
        new Handler(Looper.getMainLooper())
                .post(() -> {
                    final Omotenashi omotenashi = OmotenashiBase.omotenashi;
                    if (omotenashi == null) {
                        OmoteLog.w("OmotenashiCore is not initialized.");
                        return;
                    }

                    omotenashi.sendConversion(name, price);
                });
    }


    /**
     * Sends a session request.
     *
     * @param userId any user id
     * @param payType pay type
     */
    public static void sendSession(final String userId, final String payType) {
        new Handler(Looper.getMainLooper())
                .post(() -> {
                    final Omotenashi omotenashi = OmotenashiBase.omotenashi;
                    if (omotenashi == null) {
                        OmoteLog.w("OmotenashiCore is not initialized.");
                        return;
                    }

                    omotenashi.sendSession(userId, payType);
                });
    }

    /**
     * Gets the request send flag. If {@code false}, requests are not sent.
     *
     * @return the request sent flag
     */
    public static boolean isRequestEnabled() {
        final Omotenashi omotenashi = OmotenashiBase.omotenashi;
        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            // Reports false while uninitialized.
            return false;
        }

        return omotenashi.isRequestEnabled();
    }

    /**
     * Sets the request sent flag.
     *
     * @param sendRequest {@code false} not to send requests, {@code true} to send them
     */
    public static void setRequestEnabled(final boolean sendRequest) {
        final Omotenashi omotenashi = OmotenashiBase.omotenashi;
        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return;
        }

        omotenashi.setRequestEnabled(sendRequest);
    }


    /**
     * Toggles the debugging log.
     *
     * @param enable {@code true} to display log message
     */
    public static void setDebugLogEnabled(final boolean enable) {
        // Static, so it works before initialize.
        Omotenashi.setDebugLogEnabled(enable);
    }


    /**
     * Gets the skeleton library version.
     *
     * @return the skeleton library version
     */
    public static String getSdkVersion() {
        return Omotenashi.getSdkVersion();
    }

    /**
     * Unregister this viewerID.
     *
     * @param isSendUnregister whether to send the unregister request
     * @param listener         listener for unregister
     */
    public static void unregister(final boolean isSendUnregister,
                                  final UnregisterApiListener listener) {
        final Omotenashi omotenashi = OmotenashiBase.omotenashi;
        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");

            // The listener is still answered, with false, so a caller waiting on it is not left
            // without a result.
            if (listener != null) {
                listener.onUnregistered(false);
            }

            return;
        }

        omotenashi.unregister(isSendUnregister, listener);
    }

    /**
     * Get timeout for request.
     *
     * @return timeout
     */
    static int getDebugRequestTimeoutMsec() {
        return OmotenashiPrivate.getDebugRequestTimeoutMsec();
    }

    /**
     * Set {@link CallbackBlock}.
     *
     * @param block callback block
     */
    public static void setCallbackBlock(final CallbackBlock block) {
        final Omotenashi omotenashi = OmotenashiBase.omotenashi;
        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return;
        }

        omotenashi.setCallbackBlock(block);
    }

    /**
     * Gets core instance.
     *
     * @return core instance
     */
    static Omotenashi getCore() {
        // Null until initialize succeeds and again after tearDown.
        return omotenashi;
    }

    /**
     * Gets server url.
     *
     * @return server url
     */
    public static String getServerUrl() {
        final Omotenashi omotenashi = OmotenashiBase.omotenashi;
        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            // Empty string rather than null while uninitialized.
            return "";
        }

        return omotenashi.getServerUrl();
    }

    static boolean isInitialized() {
        return omotenashi != null;
    }
}

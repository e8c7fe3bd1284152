/*
 * Builds the pieces of API calls: request URIs from a base URL and path, header maps for the v1
 * and v2 identity schemes, and form-encoded bodies. Both header builders put their identity
 * headers into a map and pass it to createCommonHeaders, which adds device, app, config and event
 * fields and lets the passed map override them. Bodies come from createBody, which merges fixed
 * keys with caller parameters and joins them as URL-encoded key=value pairs, the format named by
 * the Content-type header.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class ApiRequestHelper {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String BODY_ENCODING_CHARSET = "UTF-8";

    private ApiRequestHelper() {
    }

    /**
     * Same as the three-argument form with no query parameters.
     */
    static Uri getUri(String baseUrl, String uriPath) {
        return getUri(baseUrl, uriPath, null);
    }

    static Uri getUri(String baseUrl, String uriPath, Map<String, String> parameters) {
        // appendEncodedPath does not escape uriPath, so slashes in it become separate segments: a
        // base path "/api" with uriPath "v1/event" yields "/api/v1/event".
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon().appendEncodedPath(uriPath);
        if (parameters != null && !parameters.isEmpty()) {
            for (final Map.Entry<String, String> param : parameters.entrySet()) {
                // Unlike the path, keys and values here are percent-encoded by
                // appendQueryParameter.
                uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        return uriBuilder.build();
    }

    public static Map<String, String> createV1Headers(Context context, ApiConfig config,
                                                      Date eventDate, String viewerId, String uniqueId, String persistentId, int retryCount) {
        Map<String, String> headers = new HashMap<>();
        headers.put("App-viewer-id", viewerId);
        // The viewer id is the only custom header; createCommonHeaders puts it into a new map, so
        // the map built here is not the one returned.
        headers = ApiRequestHelper.createCommonHeaders(context, config, eventDate, retryCount, uniqueId, persistentId, headers);
        return headers;
    }

    public static Map<String, String> createV2Headers(Context context, ApiConfig config,
                                                      Date eventDate, String userId, String deviceId, String uniqueId, String persistentId, int retryCount) {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-id", userId);
        headers.put("Device-id", deviceId);
        // The v2 scheme identifies the caller by user and device instead of a viewer id.
        headers = ApiRequestHelper.createCommonHeaders(context, config, eventDate, retryCount, uniqueId, persistentId, headers);
        return headers;
    }

    public static byte[] createBody(Map<String, String> customParams, boolean isSandbox) {
        Map<String, String> params = new HashMap<>();
        params.put("ID", "YOUR_APP_ID");
        if (isSandbox) {
            params.put("IS_SANDBOX", "1");
        }
        // Caller parameters go in last, so a custom "ID" or "IS_SANDBOX" entry replaces the fixed
        // one.
        params.putAll(customParams);

        StringBuilder endPoint = new StringBuilder();
        // HashMap iteration has no fixed order, so the order of pairs in the body can differ
        // between calls with the same parameters.
        for (Map.Entry<String, String> param : params.entrySet()) {
            try {
                String encParamKey = URLEncoder.encode(param.getKey(), BODY_ENCODING_CHARSET);
                // URLEncoder applies form encoding, so a space becomes "+" and an "=" or "&"
                // inside a value becomes %3D or %26, which keeps the pairs splittable.
                String encParamValue = URLEncoder.encode(param.getValue(), BODY_ENCODING_CHARSET);
                // The separator goes before every pair except the first, giving "A=1&B=2" with no
                // trailing ampersand.
                if (endPoint.length() > 0) {
                    endPoint.append("&");
                }
                endPoint.append(encParamKey).append("=").append(encParamValue);
            } catch (UnsupportedEncodingException ignore) {
                // A pair that fails to encode is logged and left out while the remaining pairs are
                // still joined.
                OmoteLog.e("Unsupported text Encoding: only %s is supported", BODY_ENCODING_CHARSET);
            }
        }
        return endPoint.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] createMeasurementEventBody(int eventId, String action, String label,
                                                    String orderId, String itemSku, String itemName, double price, int quantity,
                                                    String currency, boolean isSandbox) {
        Map<String, String> params = new HashMap<>();

        params.put("EVENT_ID", String.valueOf(eventId));
        params.put("ACTION", action);
        // A null label becomes an empty value and a null currency is sent as "JPY", both before
        // encoding.
        params.put("LABEL", label == null ? "" : label);
        params.put("ORDER_ID", orderId);
        params.put("SKU", itemSku);
        params.put("ITEM_NAME", itemName);
        // String.valueOf on a double always includes a fractional part, so a price of 1200 is sent
        // as "1200.0".
        params.put("PRICE", String.valueOf(price));
        params.put("QUANTITY", String.valueOf(quantity));
        params.put("CURRENCY", currency == null ? "JPY" : currency);
        return createBody(params, isSandbox);
    }

    private static Map<String, String> createCommonHeaders(Context context, ApiConfig config, Date eventDate, int retryCount,
                                                           String uniqueId, String persistentId, Map<String, String> customParams) {
        Map<String, String> headers = new HashMap<>();
        // The content type matches the key=value&key=value body produced by createBody.
        headers.put("Content-type", "application/x-www-form-urlencoded");
        headers.put("Os", "Android");
        headers.put("Sdk-version", Omotenashi.getSdkVersion());
        headers.put("Os-version", String.valueOf(Build.VERSION.SDK_INT));
        headers.put("App-version", getAppVersion(context));
        headers.put("Device-model", TextUtils.isEmpty(Build.MODEL) ? "" : Build.MODEL);
        headers.put("Install-id", "AA0000000000");
        headers.put("App-id", Integer.toString(config.getAppId()));
        headers.put("App-salt", config.getAppSalt());
        headers.put("Environment-mode", config.getAppOption());
        headers.put("Is-sandbox", getSandboxValue(config.isSandbox()));
        // The header carries whatever retry count is passed in, so the headers for two attempts of
        // the same request differ here.
        headers.put("Retry-count", String.valueOf(retryCount));
        headers.put("Event-date", formatEventDate(eventDate));
        headers.put("Unique-id", uniqueId);
        headers.put("Persistent-id", persistentId);
        // Custom headers are merged last and override any common header with the same name.
        headers.putAll(customParams);
        return headers;
    }

    private static String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String appVersion = "";
        try {
            // Any failure, including a missing package, is logged and leaves the version empty,
            // and a null versionName also gives "".
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES); //GET_ACTIVITIES
            appVersion = packageInfo.versionName != null ? packageInfo.versionName : "";
        } catch (Exception e) {
            OmoteLog.printStackTrace(e);
        }
        return appVersion;
    }

    private static String getSandboxValue(boolean isSandbox) {
        if (isSandbox) {
            return "1";
        }
        return "0";
    }

    private static String formatEventDate(Date eventDate) {
        // Each call builds its own formatter, so no SimpleDateFormat instance is shared between
        // threads; Locale.US keeps ASCII digits and the output is year-month-day with a 24-hour
        // time.
        SimpleDateFormat lFormatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        return lFormatter.format(eventDate);
    }

}

package jp.zenvanex.omotenashi.core;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * {@link JSONObject#isNull(String)} が true を返した場合はデフォルト値を返す
 */
public class SafeJSONUtil {
    /**
     * @param data 取得対象のJSON
     * @param key Object の Key
     * @param fallback デフォルトの戻り値
     * @return JSONObject から取得した String の値、なければデフォルト値
     */
    @NonNull
    public static String safeOptString(
            @NonNull JSONObject data,
            @NonNull String key,
            @NonNull String fallback
    ) {
        // isNull is true for a missing key and for JSON null. Checking it first keeps a JSON null
        // from coming back as the text "null" from optString.
        if (data.isNull(key)) return fallback;
        return data.optString(key, fallback);
    }

    /**
     * @param data 取得対象のJSON
     * @param key Object の Key
     * @return JSONObject から取得した String の値、なければデフォルト値
     */
    @NonNull
    public static String safeOptString(
            @NonNull JSONObject data,
            @NonNull String key
    ) {
        // Uses "" as the fallback.
        return safeOptString(data, key, "");
    }
}

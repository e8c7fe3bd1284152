/*
 * Holds the state that requests read to decide whether to skip, and write after a final response:
 * viewer id, token and country. Editor changes the wrapped instance directly rather than a copy,
 * so build returns the same object and every edit is visible to anyone holding it.
 */
package jp.zenvanex.omotenashi.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class ApiContext {
    private String appViewerId;
    private String token;
    private String country;

    public String getAppViewerId() {
        return appViewerId;
    }

    public String getToken() {
        return token;
    }

    public String getCountry() {
        return country;
    }

    static class Editor {
        private final ApiContext apiContext;

        Editor(ApiContext apiContext) {
            this.apiContext = apiContext;
        }

        Editor setAppViewerId(@Nullable String appViewerId) {
            apiContext.appViewerId = appViewerId;
            return this;
        }

        Editor setToken(@NonNull String token) {
            apiContext.token = token;
            return this;
        }

        Editor setCountry(@NonNull String country) {
            apiContext.country = country;
            return this;
        }

        /**
         * Resets all three fields to null on the shared instance, not on a copy.
         */
        Editor clear() {
            apiContext.appViewerId = null;
            apiContext.token = null;
            apiContext.country = null;
            return this;
        }

        ApiContext build() {
            return apiContext;
        }
    }
}

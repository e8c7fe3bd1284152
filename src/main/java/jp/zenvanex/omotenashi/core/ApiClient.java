/*
 * Sends SDK API requests and queues those that cannot be built yet. Pending requests are kept by
 * id until createRequest succeeds with the current ApiConfig and viewer id. notifyInitialization
 * and notifyConversion retry the queue with the new value before storing it. processRequest either
 * skips a request based on the shared ApiContext or schedules an ApiExecutor task after a random
 * delay. The task's callback reports each response, reschedules with a growing delay when a retry
 * is allowed, and otherwise lets the request update ApiContext.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class ApiClient {
    /**
     * Retries happen only while retryCount < 5, so one request runs at most 6 times (counts 0
     * through 5).
     */
    private static final int MAX_RETRY_COUNT = 5;
    /**
     * Base width of the random delay window in seconds, doubled on each retry.
     */
    private static final int RETRY_WAIT_BASE_SECONDS = 4;
    private final Random random = new SecureRandom();

    private ApiConfig config;
    private String appViewerId;
    private final ApiExecutor executor = new ApiExecutor();
    /**
     * Keyed by request id, so enqueueing the same id again replaces the earlier request.
     */
    private final Map<String, ApiPendingRequest> pendingRequests = new HashMap<>();
    private ApiContext apiContext = new ApiContext();

    public String getAppViewerId() {
        return appViewerId;
    }

    /**
     * The new request is tried at once with the current config and viewer id. If createRequest
     * returns null, it stays queued for a later notify call.
     */
    public synchronized void enqueuePendingRequest(@NonNull Context context, String requestId, ApiPendingRequest request) {
        pendingRequests.put(requestId, request);
        sendPendingRequests(context, config, appViewerId);
    }

    /**
     * Skips the queue: a request that cannot be built now is dropped and false is returned. True
     * only means it was scheduled or skipped, not that it succeeded.
     */
    public boolean send(@NonNull Context context, @NonNull ApiPendingRequest pendingRequest) {
        ApiRequest request = pendingRequest.createRequest(context, config, appViewerId);
        if (request == null) return false;

        processRequest(request, 0);
        return true;
    }

    public synchronized void notifyConversion(@NonNull Context context, String cvAppViewerId) {
        if (TextUtils.isEmpty(cvAppViewerId)) {
            OmoteLog.w("Empty appViewerId is set to ApiClient");
        }

        // The queue is flushed with the new id before the field is stored, so requests waiting for
        // an id are built with it. An empty id only logs a warning and is still stored.
        sendPendingRequests(context, config, cvAppViewerId);
        this.appViewerId = cvAppViewerId;
    }

    public synchronized void notifyInitialization(@NonNull Context context, @NonNull ApiConfig cfg) {
        if (!ApiConfig.isInitialized(cfg)) {
            OmoteLog.w("Invalid AppID (%d) set to ApiClient", cfg.getAppId());
        }

        // Same order as notifyConversion: waiting requests are built with the new config before it
        // replaces the old one, even when the app id is invalid.
        sendPendingRequests(context, cfg, appViewerId);
        this.config = cfg;
    }

    public synchronized void notifyUninstall() {
        pendingRequests.clear();
        this.appViewerId = null;
        // Editor changes the current ApiContext in place, and build returns that same object, so
        // only the viewer id is cleared and token and country stay.
        this.apiContext = new ApiContext.Editor(apiContext).setAppViewerId(null).build();
    }

    private synchronized void sendPendingRequests(@NonNull Context context, ApiConfig cfg, String cvAppViewerId) {
        // Finished ids are collected and removed after the loop, because removing from the HashMap
        // while iterating its entrySet would throw ConcurrentModificationException.
        Set<String> toRemove = new HashSet<>(pendingRequests.size());
        for (Map.Entry<String, ApiPendingRequest> entry : pendingRequests.entrySet()) {
            ApiRequest request = entry.getValue().createRequest(context, cfg, cvAppViewerId);
            if (request == null) continue;

            processRequest(request, 0);
            toRemove.add(entry.getKey());
        }

        for (String requestId : toRemove) {
            pendingRequests.remove(requestId);
        }
    }

    private void processRequest(final ApiRequest request, final int retryCount) {
        final String requestId = request.getRequestId();
        OmoteLog.v("以下の内容で通信を行います");
        OmoteLog.d("omotenashi Request [%s] ---> %s", requestId, getRequestDescription(request, retryCount));

        // Skipping is decided from the context left by earlier final responses; the callback still
        // receives a skipped response.
        if (request.shouldSkip(apiContext)) {
            OmoteLog.d("omotenashi Request Skipped: [%s]", requestId);
            OmoteLog.v("通信をスキップしました");

            ApiResponse response = ApiResponse.withSkipped(request);
            request.getCallback().onResponse(response);
            return;
        }

        ApiExecutor.Task task = new ApiExecutor.Task(request.getHeaders(retryCount), request.getUri(), request.getBody(), (responseCode, data, e) -> {
            ApiResponse response = ApiResponse.fromResponse(request, retryCount, responseCode, data, e);
            OmoteLog.d("omotenashi Response [%s] <--- %s", requestId, getResponseDescription(request, response));
            OmoteLog.v("通信を行いました");

            // The callback runs for every attempt, including ones that will be retried.
            request.getCallback().onResponse(response);

            if (shouldRetry(request, response, retryCount)) {
                processRequest(request, retryCount + 1);
            } else {
                // The context changes only on a final response: when the attempt is not retried,
                // either because it succeeded or because retries are used up or not allowed.
                apiContext = request.updateContext(new ApiContext.Editor(apiContext));
            }
        });

        int delaySeconds = getDelaySeconds(retryCount, request.getType().allowInitialDelay());
        OmoteLog.d("API Request [%s] runs after %d seconds.", request.getUri().toString(), delaySeconds);
        executor.schedule(delaySeconds, task);
    }

    private int getDelaySeconds(int retryCount, boolean allowInitialDelay) {
        if (retryCount < 0) throw new IllegalStateException(String.format("Invalid retryCount: %d", retryCount));
        // A first attempt runs immediately when its type disallows an initial delay; retries are
        // always delayed.
        if (!allowInitialDelay && retryCount == 0) return 0;

        // The window is 4 * 2^retryCount seconds and nextInt picks 0 to window-1. For retryCount 2
        // the window is 16, giving 0–15 s; for retryCount 5 it is 128, giving 0–127 s.
        int exp = 1 << retryCount;
        return random.nextInt(exp * RETRY_WAIT_BASE_SECONDS);
    }

    private static boolean shouldRetry(ApiRequest request, ApiResponse response, int retryCount) {
        // A retry needs all three: retries left, a retryable response and a request type that
        // permits retries.
        return retryCount < MAX_RETRY_COUNT && response.shouldRetry() && request.getType().shouldRetry();
    }

    private static String getRequestDescription(ApiRequest request, int retryCount) {
        StringBuilder sb = new StringBuilder();

        // append headers
        sb.append(String.format("%s %s%n", "POST", request.getUri()));
        // Headers are built with the same retryCount as the task, so the log shows what that
        // attempt sends.
        for (Map.Entry<String, String> entry : request.getHeaders(retryCount).entrySet()) {
            sb.append(String.format("%s: %s%n", entry.getKey(), entry.getValue()));
        }

        // append body
        sb.append(new String(request.getBody()));

        return sb.toString();
    }

    private static String getResponseDescription(ApiRequest request, ApiResponse response) {
        StringBuilder sb = new StringBuilder();

        // append request line
        sb.append(String.format("%s %s%n", "POST", request.getUri()));

        if (response.getError() != null) {
            // append error
            sb.append(response.getError().getLocalizedMessage());
            sb.append(getStackTraceAsString(response.getError()));
        } else {
            // append status code and body
            sb.append(String.format(Locale.ROOT, "Status: %d", response.getStatusCode()));
            if (!TextUtils.isEmpty(response.getResponseBody())) {
                sb.append(response.getResponseBody());
            } else {
                sb.append("(No response body)");
            }
        }

        return sb.toString();
    }

    private static String getStackTraceAsString(@NonNull Throwable e) {
        // try-with-resources closes both writers; the catch is needed only because
        // StringWriter.close declares IOException.
        try (StringWriter writer = new StringWriter(); PrintWriter printWriter = new PrintWriter(writer)) {
            e.printStackTrace(printWriter);
            return writer.toString();
        } catch (IOException ex) {
            return "Cannot open StringWriter";
        }
    }
}

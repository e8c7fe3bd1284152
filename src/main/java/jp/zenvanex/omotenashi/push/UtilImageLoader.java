/*
 * Downloads a bitmap over HTTP either synchronously or on a background thread. getBitmapFromURL
 * opens the connection, decodes the stream and always disconnects, returning null on I/O failure.
 * loadAsync wraps that call in a FutureTask on a private single-thread executor, and when the task
 * finishes it posts the bitmap to the main looper for the callback.
 */
package jp.zenvanex.omotenashi.push;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * Helper utility class load and handle image easily.
 */
class UtilImageLoader {
    final CyPushImageLoaderCallback _callback;
    /**
     * Each loader gets its own executor, and loadAsync shuts it down after one submission, so a
     * loader handles a single load.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();


    /**
     * Constructor
     * @param callback callback when loaded
     */
    public UtilImageLoader(CyPushImageLoaderCallback callback) {
        _callback = callback;
    }

    /**
     * get Bitmap file from URL. (synchronous (slow) loading)
     *
     * @param imageUrl String
     * @return Bitmap
     */
    public static Bitmap getBitmapFromURL(String imageUrl) {
        // Blocks the calling thread for the whole network round trip, so it runs on the executor
        // thread when reached through loadAsync.
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream, and the finally releases the connection even
            // when decoding throws.
            try (InputStream input = connection.getInputStream()) {
                // BitmapFactory.decodeStream returns null for data it cannot decode, so callers
                // can receive null without any logged warning.
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }

        } catch (IOException e) {
            // Any IOException, a malformed URL included, is logged and turned into null.
            OmoteLog.w("Invalid image URL: %s", imageUrl);
            return null;
        }
    }

    /**
     * get Bitmap file from URL. (asynchronous (late) loading)
     *
     * @param urls String Url
     */
    public void loadAsync(String... urls) {
        LoadCallable loadCallable = new LoadCallable(urls);
        FutureTask<Bitmap> futureTask = new FutureTask<Bitmap>(loadCallable) {
            @Override
            public void done() {
                // call callback
                if (_callback != null) {
                    try {
                        // done runs on the executor thread once the task ends, so get returns at
                        // once; a failed download still reaches the callback as null.
                        Bitmap imageBitmap = get();
                        // The callback is posted to the main looper, so UI and notification work
                        // in it runs on the main thread.
                        new Handler(Looper.getMainLooper()).post(() -> _callback.callback(imageBitmap));
                    } catch (ExecutionException e) {
                        OmoteLog.w("load bitmap(ASync) has unknown exception: %s", e.getMessage());
                    } catch (InterruptedException e) {
                        OmoteLog.w(" load bitmap(ASync) was interrupted: %s", e.getMessage());
                    }
                }
            }
        };

        executorService.execute(futureTask);
        // shutdown lets the submitted task finish but rejects any later execute on this executor.
        executorService.shutdown();
    }

    /**
     * load file (Asynchronous)
     */
    private static class LoadCallable implements Callable<Bitmap> {
        final String imageUrl;

        LoadCallable(String... urls) {
            // Only the first URL is used; an empty argument list throws here.
            imageUrl = urls[0];
        }

        @Override
        public Bitmap call() {
            return getBitmapFromURL(imageUrl);
        }
    }

    /**
     *  Image loading callback
     */
    public interface CyPushImageLoaderCallback {
        void callback(Bitmap bitmap);
    }
}

/*
 * Loads remote images into ImageViews off the main thread, with an in-memory cache. load tags each
 * view with its URL, shows a plain background, and returns a cached bitmap at once when it has
 * one. Otherwise it hands the download to a four-thread pool, caches the decoded result, and posts
 * it back to the main thread. The bitmap is applied only if the view still exists and still
 * carries that URL as its tag, so a reused view never shows an older request's image. shutdown
 * stops the pool.
 */
package com.obdevex.brzk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PosterLoader {
    private final ExecutorService workers = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Capacity is counted in bytes through sizeOf, so 12 MiB is 12,582,912 bytes; at 4 bytes per
     * pixel a 500x750 bitmap takes 1,500,000 bytes, so about eight such posters fit.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    void load(ImageView view, String url) {
        // The tag is set before anything else so the completion callback can tell whether this
        // view has since been given another URL.
        view.setTag(url);
        view.setImageDrawable(null);
        view.setBackgroundColor(0xFF30354A);
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) return;
        Bitmap cached = cache.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        // A weak reference lets the view be collected while its download is still running.
        WeakReference<ImageView> ref = new WeakReference<>(view);
        workers.execute(() -> {
            Bitmap result = download(url);
            if (result == null) return;
            synchronized (cache) { cache.put(url, result); }
            main.post(() -> {
                ImageView target = ref.get();
                if (target != null && url.equals(target.getTag())) target.setImageBitmap(result);
            });
        });
    }

    private Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000); connection.setReadTimeout(12000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int read; int total = 0;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // Once more than 1,500,000 bytes have been read, the partial data is discarded
                    // and no bitmap is produced.
                    if (total > 1_500_000) return null;
                    stream.write(buffer, 0, read);
                }
                // A sample size of 2 halves each dimension, so a 1000x1500 image decodes to
                // 500x750 and uses a quarter of the memory.
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2;
                return BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size(), options);
            }
        } catch (Exception ignored) { return null; }
        finally { if (connection != null) connection.disconnect(); }
    }

    void shutdown() { workers.shutdownNow(); }
}

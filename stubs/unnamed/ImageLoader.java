/*
 * Stand-in for the image-loading library the app calls: one request builder whose calls chain.
 * into() shows the placeholder, then decodes the file, content or http URI off the main thread,
 * sampled to the target's size (override(), else the view's size; fit() waits for the view's
 * layout), scales it (centerCrop/fitCenter), applies the transformations, keeps the result in
 * the memory cache that the image modules the manifest names set (Glide's GlideModule, applied to
 * a GlideBuilder; its bitmap pool holds the scratch bitmaps), and sets it, or the error drawable,
 * on the main thread. A file that isn't an image gives its video frame.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemoryCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.bumptech.glide.signature.StringSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {

    /**
     * A fixed two daemon threads decode every load here, whatever executor a module sets; Glide
     * sizes its own pool from the processor count.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ImageLoader");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The request each target waits for (main thread only); a reused view drops older results. */
    private static final Map<Object, String> WANTED = new WeakHashMap<>();
    private static Options options;

    /** What the image modules set on the builder (a GlideBuilder has no getters). */
    private static final class Options extends GlideBuilder {
        /**
         * Only these two settings are captured. Anything else a module sets on the builder, such
         * as a disk cache, goes to GlideBuilder's own fields and is never read.
         */
        MemoryCache memoryCache;
        BitmapPool bitmapPool;

        Options(Context context) {
            super(context);
        }

        @Override
        public GlideBuilder setMemoryCache(MemoryCache memoryCache) {
            this.memoryCache = memoryCache;
            return this;
        }

        @Override
        public GlideBuilder setBitmapPool(BitmapPool bitmapPool) {
            this.bitmapPool = bitmapPool;
            return this;
        }
    }

    /** Built once: each module the manifest names sets its options; what none sets is sized as usual. */
    private static synchronized Options options(Context context) {
        if (options == null) {
            Context app = context.getApplicationContext();
            Options built = new Options(app);
            for (GlideModule module : new ManifestParser(app).parse()) {
                module.applyOptions(app, built);
            }
            MemorySizeCalculator sizes = new MemorySizeCalculator(app);
            if (built.memoryCache == null) {
                built.memoryCache = new LruResourceCache(sizes.getMemoryCacheSize());
            }
            if (built.bitmapPool == null) {
                built.bitmapPool = new LruBitmapPool(sizes.getBitmapPoolSize());
            }
            options = built;
        }
        return options;
    }

    /** A bitmap of that size from the pool, else a new one. */
    static Bitmap obtain(BitmapPool pool, int w, int h) {
        Bitmap bitmap = pool.get(w, h, Bitmap.Config.ARGB_8888);
        return bitmap != null ? bitmap : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    private final Context context;
    private Uri uri;
    private int placeholder;
    private int error;
    private int width;
    private int height;
    private boolean fit;
    private boolean centerCrop;
    private boolean fitCenter;
    private boolean crossFade;
    private float thumbnail;
    private ImageTransformation[] transformations = new ImageTransformation[0];

    private ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public static ImageLoader with(Fragment fragment) {
        return new ImageLoader(fragment.getActivity());
    }

    /** A path, or a URI string. */
    public ImageLoader load(String source) {
        uri = source == null ? null : source.startsWith("/") ? Uri.fromFile(new File(source)) : Uri.parse(source);
        return this;
    }

    public ImageLoader load(Uri source) {
        uri = source;
        return this;
    }

    /** Results are still bitmaps here in any case. */
    public ImageLoader asBitmap() {
        return this;
    }

    public ImageLoader placeholder(int resId) {
        placeholder = resId;
        return this;
    }

    public ImageLoader error(int resId) {
        error = resId;
        return this;
    }

    public ImageLoader fit() {
        fit = true;
        return this;
    }

    public ImageLoader centerCrop() {
        centerCrop = true;
        fitCenter = false;
        return this;
    }

    public ImageLoader fitCenter() {
        fitCenter = true;
        centerCrop = false;
        return this;
    }

    public ImageLoader crossFade() {
        crossFade = true;
        return this;
    }

    /** Shows a copy at this fraction of the size first, while the full one loads. */
    public ImageLoader thumbnail(float sizeMultiplier) {
        thumbnail = sizeMultiplier;
        return this;
    }

    public ImageLoader override(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public ImageLoader transform(ImageTransformation... transformations) {
        this.transformations = transformations;
        return this;
    }

    /**
     * No main-thread check is made here, unlike Glide, which throws when into(ImageView) is called
     * from another thread.
     */
    public void into(final ImageView view) {
        if (placeholder != 0) {
            view.setImageResource(placeholder);
        }
        if (width <= 0 && fit && (view.getWidth() == 0 || view.getHeight() == 0)) {
            final String waiting = "layout of " + uri;
            WANTED.put(view, waiting);
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (view.getWidth() > 0 && view.getHeight() > 0) {
                        view.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (waiting.equals(WANTED.get(view))) {
                            start(view, view.getWidth(), view.getHeight());
                        }
                    }
                    return true;
                }
            });
            return;
        }
        // Without fit, an unmeasured view is never waited for: a positive layout-params size, else
        // the screen size, is used at once. Glide instead waits for the view's layout when it
        // cannot yet tell the size.
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        start(view, size(width, view.getWidth(), params == null ? 0 : params.width, screen.widthPixels),
                size(height, view.getHeight(), params == null ? 0 : params.height, screen.heightPixels));
    }

    public void into(NotificationTarget target) {
        if (placeholder != 0) {
            target.setResource(placeholder, false);
        }
        int size = target.size();
        start(target, size(width, 0, 0, size), size(height, 0, 0, size));
    }

    private static int size(int override, int measured, int layout, int screen) {
        return override > 0 ? override : measured > 0 ? measured : layout > 0 ? layout : screen;
    }

    private void start(final Object target, final int w, final int h) {
        StringBuilder key = new StringBuilder().append(uri).append('@').append(w).append('x').append(h)
                .append(centerCrop ? " crop" : fitCenter ? " fit" : "");
        for (ImageTransformation transformation : transformations) {
            key.append(' ').append(transformation.key());
        }
        final String wanted = key.toString();
        final Options library = options(context);
        WANTED.put(target, wanted);
        // Taken out and put back, so a hit becomes the most recently used entry.
        Resource<?> cached = library.memoryCache.remove(new StringSignature(wanted));
        if (cached != null) {
            library.memoryCache.put(new StringSignature(wanted), cached);
            show(target, wanted, (Bitmap) cached.get(), true);
            return;
        }
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                // The thumbnail is decoded from the source first and the full image after it, on
                // the same worker, so the full result always waits for the thumbnail; Glide starts
                // the two requests together.
                if (thumbnail > 0 && thumbnail < 1) {
                    post(target, wanted, render(library.bitmapPool, Math.max(1, Math.round(w * thumbnail)),
                            Math.max(1, Math.round(h * thumbnail))), false);
                }
                Bitmap bitmap = render(library.bitmapPool, w, h);
                if (bitmap != null) {
                    // Results are kept only in this memory cache. Glide by default also keeps
                    // transformed results on disk, which this stub never does.
                    library.memoryCache.put(new StringSignature(wanted), BitmapResource.obtain(bitmap, library.bitmapPool));
                }
                post(target, wanted, bitmap, true);
            }
        });
    }

    private void post(final Object target, final String wanted, final Bitmap bitmap, final boolean last) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                show(target, wanted, bitmap, last);
            }
        });
    }

    private void show(Object target, String wanted, Bitmap bitmap, boolean last) {
        if (!wanted.equals(WANTED.get(target)) || (bitmap == null && !last)) {
            return;
        }
        if (target instanceof NotificationTarget) {
            NotificationTarget notificationTarget = (NotificationTarget) target;
            if (bitmap != null) {
                notificationTarget.setBitmap(bitmap);
            } else {
                notificationTarget.setResource(error != 0 ? error : notificationTarget.defaultResId, true);
            }
            return;
        }
        ImageView view = (ImageView) target;
        if (bitmap == null) {
            if (error != 0) {
                view.setImageResource(error);
            }
            return;
        }
        Drawable image = new BitmapDrawable(view.getResources(), bitmap);
        // A memory-cache hit also fades in here when the view already shows a drawable, whereas
        // Glide does not animate results taken from its memory cache.
        if (crossFade && view.getDrawable() != null) {
            TransitionDrawable fade = new TransitionDrawable(new Drawable[]{view.getDrawable(), image});
            fade.setCrossFadeEnabled(true);
            view.setImageDrawable(fade);
            fade.startTransition(300);
        } else {
            view.setImageDrawable(image);
        }
    }

    // ---- off the main thread ----

    private Bitmap render(BitmapPool pool, int w, int h) {
        Bitmap bitmap = decode(w, h);
        if (bitmap == null) {
            return null;
        }
        if (centerCrop || fitCenter) {
            bitmap = replace(pool, bitmap, scale(pool, bitmap, w, h));
        }
        for (ImageTransformation transformation : transformations) {
            bitmap = replace(pool, bitmap, transformation.transform(pool, bitmap));
        }
        return bitmap;
    }

    private static Bitmap replace(BitmapPool pool, Bitmap old, Bitmap next) {
        if (next != old) {
            pool.put(old);
        }
        return next;
    }

    private Bitmap scale(BitmapPool pool, Bitmap source, int w, int h) {
        float scale = centerCrop ? Math.max((float) w / source.getWidth(), (float) h / source.getHeight())
                : Math.min((float) w / source.getWidth(), (float) h / source.getHeight());
        int outWidth = centerCrop ? w : Math.max(1, Math.round(source.getWidth() * scale));
        int outHeight = centerCrop ? h : Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap out = obtain(pool, outWidth, outHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((outWidth - source.getWidth() * scale) / 2f, (outHeight - source.getHeight() * scale) / 2f);
        new Canvas(out).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    private Bitmap decode(int w, int h) {
        if (uri == null) {
            return null;
        }
        try {
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                final File file = new File(uri.getPath());
                Bitmap image = sampled(new Source() {
                    @Override
                    public InputStream open() throws IOException {
                        return new FileInputStream(file);
                    }
                }, w, h);
                return image != null ? image
                        : ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
            }
            if (scheme.startsWith("http")) {
                URLConnection connection = new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                final byte[] data = readAll(connection.getInputStream());
                return sampled(new Source() {
                    @Override
                    public InputStream open() {
                        return new ByteArrayInputStream(data);
                    }
                }, w, h);
            }
            return sampled(new Source() {
                @Override
                public InputStream open() throws IOException {
                    InputStream in = context.getContentResolver().openInputStream(uri);
                    if (in == null) {
                        throw new FileNotFoundException(uri.toString());
                    }
                    return in;
                }
            }, w, h);
        } catch (IOException | RuntimeException e) {
            Log.w("ImageLoader", "can't load " + uri + ": " + e);
            return null;
        }
    }

    private interface Source {
        InputStream open() throws IOException;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            data.write(buffer, 0, read);
        }
        in.close();
        return data.toByteArray();
    }

    /** Reads the bounds, then decodes at the largest power-of-two step that still covers w x h. */
    private static Bitmap sampled(Source source, int w, int h) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(source, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= w && options.outHeight / (options.inSampleSize * 2) >= h) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return decode(source, options);
    }

    private static Bitmap decode(Source source, BitmapFactory.Options options) throws IOException {
        InputStream in = source.open();
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}

/*
 * Stand-in for the image library's circle-crop transformation: the centred square of the image,
 * cut to a circle, with a white ring of the given width in dp.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class CircleTransform implements ImageTransformation {

    private final float border;

    public CircleTransform(Context context, int borderDp) {
        border = borderDp * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap circle = ImageLoader.obtain(pool, size, size);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix centre = new Matrix();
        centre.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(centre);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        Canvas canvas = new Canvas(circle);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        if (border > 0) {
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(border);
            ring.setColor(Color.WHITE);
            canvas.drawCircle(radius, radius, radius - border / 2, ring);
        }
        return circle;
    }

    @Override
    public String key() {
        return "circle" + border;
    }
}

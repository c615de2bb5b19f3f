/*
 * Small bitmap helpers: a width and height pair, a dp-to-pixel conversion that defers to
 * DisplayUtils, and drawing a Drawable into a new bitmap.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class BitmapUtils {
    public static class Size {
        final int width;
        final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static int dpToPx(Context context, float dp) {
        return DisplayUtils.dpToPx(context, dp);
    }

    /**
     * Draws the drawable into a new bitmap of the given size (at least 1x1).
     */
    public static Bitmap drawableToBitmap(Drawable drawable, Size size) {
        // Math.max keeps a zero or negative size away from createBitmap, which rejects such sizes.
        // The drawable is then stretched over the whole canvas.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, size.width), Math.max(1, size.height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}

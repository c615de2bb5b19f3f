/*
 * Stand-in for the image library's bitmap pool (obfuscated name kept from MyGlideModule): keeps
 * the loader's scratch bitmaps, up to a size in bytes, and hands one out again for the next output
 * of the same size instead of allocating.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedList;

public class bx {

    private final int maxBytes;
    private final LinkedList<Bitmap> free = new LinkedList<>();
    private int bytes;

    public bx(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    synchronized Bitmap get(int width, int height) {
        for (Iterator<Bitmap> it = free.iterator(); it.hasNext(); ) {
            Bitmap bitmap = it.next();
            if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
                it.remove();
                bytes -= bitmap.getByteCount();
                bitmap.eraseColor(0);
                return bitmap;
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** Only mutable ARGB bitmaps that nothing shows may be put back. */
    synchronized void put(Bitmap bitmap) {
        if (bitmap.isRecycled() || !bitmap.isMutable() || bitmap.getConfig() != Bitmap.Config.ARGB_8888
                || bitmap.getByteCount() > maxBytes) {
            return;
        }
        free.addLast(bitmap);
        bytes += bitmap.getByteCount();
        while (bytes > maxBytes) {
            Bitmap oldest = free.removeFirst();
            bytes -= oldest.getByteCount();
            oldest.recycle();
        }
    }
}

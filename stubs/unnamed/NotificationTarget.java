/*
 * Stand-in for the image library's notification target: puts the loaded image (or a drawable) on
 * an image view of a notification's RemoteViews and posts the notification again.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public class NotificationTarget {

    private final Context context;
    private final RemoteViews views;
    private final int viewId;
    private final Notification notification;
    private final int notificationId;
    final int defaultResId;

    public NotificationTarget(Context context, RemoteViews views, int viewId, Notification notification,
                              int notificationId, int defaultResId) {
        this.context = context.getApplicationContext();
        this.views = views;
        this.viewId = viewId;
        this.notification = notification;
        this.notificationId = notificationId;
        this.defaultResId = defaultResId;
    }

    /** Icon-sized, in pixels. */
    int size() {
        return Math.round(64 * context.getResources().getDisplayMetrics().density);
    }

    void setResource(int resId, boolean post) {
        views.setImageViewResource(viewId, resId);
        if (post) {
            post();
        }
    }

    void setBitmap(Bitmap bitmap) {
        views.setImageViewBitmap(viewId, bitmap);
        post();
    }

    private void post() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, notification);
    }
}

/*
 * The app's event bus, handed on to Otto (com.squareup:otto): a Bus whose posts may come from any
 * thread and are delivered to the @Subscribe methods on the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class MessageBus extends Bus {

    private final Handler main = new Handler(Looper.getMainLooper());

    public MessageBus() {
        super(ThreadEnforcer.ANY);
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            main.post(new Runnable() {
                @Override
                public void run() {
                    MessageBus.super.post(event);
                }
            });
        }
    }
}

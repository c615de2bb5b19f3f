/*
 * Part of the stand-ins for the TV-control library's services (the stand-in TV's and the media
 * receivers'): subscriptions, and answers and events delivered on the main thread.
 */
package com.connectsdk.service;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Here a subscription can only be unsubscribed, which removes this one listener; the library's
 * ServiceSubscription also has addListener, removeListener and getListeners.
 */
abstract class MainThreadService extends DeviceService {

    final Handler main = new Handler(Looper.getMainLooper());

    MainThreadService(String serviceName, ServiceDescription description, List<String> capabilities) {
        super(serviceName, description, capabilities);
    }

    <T> ServiceSubscription<T> subscribe(final List<T> listeners, final T listener) {
        listeners.add(listener);
        return new ServiceSubscription<T>() {
            @Override
            public void unsubscribe() {
                listeners.remove(listener);
            }
        };
    }

    <T> void reply(final ResponseListener<T> listener, final T value) {
        if (listener != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(value);
                }
            });
        }
    }

    /** Tells the subscriptions that are there when the event is delivered. */
    void tell(final List<? extends ResponseListener<Object>> listeners, final Object value) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (ResponseListener<Object> listener : new ArrayList<>(listeners)) {
                    listener.onSuccess(value);
                }
            }
        });
    }

    void fail(final ResponseListener<?> listener, final String message) {
        if (listener != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new ServiceCommandError(message));
                }
            });
        }
    }
}

/*
 * Stand-in media receiver: the player app of a TV that media is flung to (the device is not
 * rebuilt). It runs in a process of its own on this machine (the TV), whose WhisperLink platform
 * hosts it by a WPServer as the player service "amzn.thin.pl" (SimplePlayer) that every device may
 * call; the platform's "inet" channel (TCP) takes the calls. Once hosted it exchanges device
 * services with the phone at the address it is given (as a TV that found the phone by mDNS does),
 * so the phone's discovery reports it; shutDown reports its service lost to the phone the same
 * way. Given a media source it fetches the media over HTTP, as a TV buffers the start of a
 * stream, and fails the call when that fetch fails. It keeps the state, a position that moves
 * while playing (on the main looper's clock; the media ends after stubtv.duration ms, images have
 * no length), the volume and mute, and tells each registered status callback (SimplePlayerCb) of
 * every state change, in order, from a thread of its own.
 */
package mediareceiver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.util.DiscoveryUtil;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.service.fling.media.SimplePlayerCb;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.WPService;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.connectsdk.service.StandInTvService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import unnamed.Processor;

public class StandInReceiver implements SimplePlayer.Iface, WPService {

    private static final String TAG = "StandInReceiver";
    /** The explorer by which the devices that exchange services with it know it. */
    private static final String EXPLORER = "mdns";

    private final Description description = new Description("amzn.thin.pl", "Stand-in receiver",
            AccessLevel.ALL.getValue(), 0, 0, (short) 1);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<DeviceCallback> callbacks = new CopyOnWriteArrayList<>();
    private final ExecutorService notifier = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG + " status");
            thread.setDaemon(true);
            return thread;
        }
    });
    private WPServer server;
    private Device phone;
    private String source;
    private int state = SimplePlayerStatus.IDLE;
    private long duration;
    private long position;
    private long playingSince;
    private double volume = 0.5;
    private boolean mute;

    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            synchronized (StandInReceiver.this) {
                position = duration;
                setState(SimplePlayerStatus.FINISHED);
            }
        }
    };

    private Route phoneRoute;
    private final WhisperLinkPlatformListener platform = new WhisperLinkPlatformListener() {
        @Override
        public void onConnected() {
            synchronized (StandInReceiver.this) {
                server = WhisperLinkUtil.createDefaultServer(new WPProcessor[]{StandInReceiver.this});
                server.start();
                DeviceServices answer = DiscoveryUtil.exchangeServicesAndGetUuid("inet", phoneRoute,
                        PlatformCoreManager.getPlatformManager().getExplorer(EXPLORER));
                phone = answer == null ? null : answer.getDevice();
                Log.i(TAG, "hosted at " + WhisperLinkUtil.getLocalDevice(false).getRoutes() + (phone == null
                        ? "; the phone did not answer" : "; known to " + phone.getFriendlyName()));
                StandInReceiver.this.notifyAll();
            }
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onConnectFailed(int errorCode) {
            Log.e(TAG, "the platform did not start: " + errorCode);
        }

        @Override
        public void onDisconnectFailed(int errorCode) {
        }
    };

    /**
     * Binds the platform; once it runs, hosts the player service and exchanges services with the
     * phone at host:port (its "inet" route). Waits up to timeoutMs for that; true when the phone
     * answered.
     */
    public synchronized boolean start(Context context, String phoneAddress, long timeoutMs) throws InterruptedException {
        int colon = phoneAddress.lastIndexOf(':');
        phoneRoute = RouteUtil.createRoute(null, phoneAddress.substring(0, colon));
        phoneRoute.setUnsecurePort(Integer.parseInt(phoneAddress.substring(colon + 1)));
        WhisperLinkPlatform.bind(context, platform);
        for (long waited = 0; server == null && waited < timeoutMs; waited += 100) {
            wait(100);
        }
        return phone != null;
    }

    /** Reports its service lost to the phone, stops hosting and unbinds the platform. */
    public synchronized void shutDown() {
        if (phone != null) {
            Connection<DeviceManager.Iface, DeviceManager.Client> connection = WhisperLinkUtil.getDeviceManagerServiceConnection(phone);
            try {
                connection.connect().remoteServicesLost(WhisperLinkUtil.getLocalDevice(false), Collections.singletonList(description), EXPLORER);
            } catch (RuntimeException e) {
                Log.w(TAG, "the phone was not told", e);
            } finally {
                connection.close();
            }
        }
        if (server != null) {
            server.stop();
            server = null;
        }
        main.removeCallbacks(finish);
        WhisperLinkPlatform.unbind(platform);
    }

    // ---- SimplePlayer ----

    @Override
    public synchronized void setMediaSource(String newSource, String metadata, boolean autoPlay) {
        main.removeCallbacks(finish);
        source = null;
        position = 0;
        setState(SimplePlayerStatus.BUFFERING);
        String error = StandInTvService.fetch(newSource);
        if (error != null) {
            setState(SimplePlayerStatus.ERROR);
            throw new IllegalStateException(error);
        }
        Log.i(TAG, "loaded " + newSource);
        source = newSource;
        duration = type(metadata).startsWith("image/") ? 0 : Long.getLong("stubtv.duration", 60000L);
        setState(autoPlay ? SimplePlayerStatus.PLAYING : SimplePlayerStatus.PAUSED);
    }

    @Override
    public synchronized void play() {
        loaded();
        if (state == SimplePlayerStatus.FINISHED) {
            position = 0;
        }
        if (state != SimplePlayerStatus.PLAYING) {
            setState(SimplePlayerStatus.PLAYING);
        }
    }

    @Override
    public synchronized void pause() {
        loaded();
        if (state == SimplePlayerStatus.PLAYING) {
            position = getPosition();
            setState(SimplePlayerStatus.PAUSED);
        }
    }

    @Override
    public synchronized void stop() {
        if (source != null) {
            source = null;
            position = 0;
            setState(SimplePlayerStatus.IDLE);
        }
    }

    @Override
    public synchronized void seek(long positionMs) {
        loaded();
        if (positionMs < 0 || positionMs > duration) {
            throw new IllegalArgumentException("position " + positionMs + " outside 0.." + duration);
        }
        position = positionMs;
        if (state == SimplePlayerStatus.PLAYING) {
            startClock();
        }
    }

    @Override
    public synchronized long getPosition() {
        if (state != SimplePlayerStatus.PLAYING) {
            return position;
        }
        return Math.min(duration, position + SystemClock.uptimeMillis() - playingSince);
    }

    @Override
    public synchronized long getDuration() {
        return duration;
    }

    @Override
    public synchronized SimplePlayerStatus getStatus() {
        return new SimplePlayerStatus(state);
    }

    @Override
    public synchronized void setVolume(double newVolume) {
        if (newVolume < 0 || newVolume > 1) {
            throw new IllegalArgumentException("volume " + newVolume + " outside 0..1");
        }
        volume = newVolume;
    }

    @Override
    public synchronized double getVolume() {
        return volume;
    }

    @Override
    public synchronized void setMute(boolean newMute) {
        mute = newMute;
    }

    @Override
    public synchronized boolean isMute() {
        return mute;
    }

    @Override
    public void addStatusCallback(DeviceCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public void removeStatusCallback(DeviceCallback callback) {
        callbacks.remove(callback);
    }

    private void loaded() {
        if (source == null) {
            throw new IllegalStateException("nothing loaded");
        }
    }

    private void startClock() {
        playingSince = SystemClock.uptimeMillis();
        main.removeCallbacks(finish);
        if (duration > 0) {
            main.postDelayed(finish, duration - position);
        }
    }

    private void setState(int newState) {
        state = newState;
        if (newState == SimplePlayerStatus.PLAYING) {
            startClock();
        } else {
            main.removeCallbacks(finish);
        }
        final SimplePlayerStatus status = new SimplePlayerStatus(newState);
        final long at = position;
        for (final DeviceCallback callback : callbacks) {
            notifier.execute(new Runnable() {
                @Override
                public void run() {
                    tell(callback, status, at);
                }
            });
        }
    }

    private static void tell(DeviceCallback callback, SimplePlayerStatus status, long at) {
        Connection<SimplePlayerCb.Iface, SimplePlayerCb.Client> connection =
                new Connection<SimplePlayerCb.Iface, SimplePlayerCb.Client>(callback, new SimplePlayerCb.Client.Factory());
        try {
            connection.connect().statusChange(WhisperLinkUtil.getLocalDeviceUUID(), status, at);
        } catch (RuntimeException e) {
            Log.w(TAG, "status callback not reached", e);
        } finally {
            connection.close();
        }
    }

    /** The media's MIME type from the metadata ({"type": ...}), or "". */
    private static String type(String metadata) {
        try {
            return metadata == null ? "" : new JSONObject(metadata).optString("type");
        } catch (JSONException e) {
            return "";
        }
    }

    // ---- hosting (WPService) ----

    @Override
    public void register(Registrar.Iface registrar, List<String> channels) {
        registrar.registerService(description, channels);
    }

    @Override
    public Description getDescription() {
        return description;
    }

    @Override
    public Processor createProcessor() {
        return new SimplePlayer.Processor<SimplePlayer.Iface>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public TransportPermission allowTransport(TInternalCommunicationChannelFactory channel) {
        return TransportPermission.DEFAULT;
    }

    @Override
    public int getConnectionTimeout() {
        return 0;
    }

    @Override
    public boolean isDataProvider() {
        return false;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void onServerStart() {
    }

    @Override
    public void onServerStop() {
    }
}

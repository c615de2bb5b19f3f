package com.amazon.whisperlink.service.fling.media;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.thrift.ServiceCall;

import unnamed.ClientFactory;
import unnamed.Protocol;
import unnamed.ServiceProcessor;

/**
 * A media player on a device (e.g. a TV) that is given a media address and controlled remotely.
 * Iface is the service; Client calls it on a peer through a Protocol, and Processor serves
 * those calls to an Iface (see ServiceCall).
 */
public class SimplePlayer {
    public interface Iface {
        /** Loads the media at source (metadata may be null); starts it when autoPlay. */
        void setMediaSource(String source, String metadata, boolean autoPlay);

        void play();

        void pause();

        void stop();

        /** Moves to positionMs from the start. */
        void seek(long positionMs);

        /** In milliseconds. */
        long getPosition();

        /** In milliseconds. */
        long getDuration();

        SimplePlayerStatus getStatus();

        /** From 0 to 1. */
        void setVolume(double volume);

        double getVolume();

        void setMute(boolean mute);

        boolean isMute();

        /** The callback (a SimplePlayerCb service) is told of each status change. */
        void addStatusCallback(DeviceCallback callback);

        void removeStatusCallback(DeviceCallback callback);
    }

    public static class Client extends unnamed.Client implements Iface {
        public static class Factory implements ClientFactory<Client> {
            @Override
            public Client getClient(Protocol prot) {
                return new Client(prot);
            }
        }

        public Client(Protocol prot) {
            super(prot, prot);
        }

        @Override
        public void setMediaSource(String source, String metadata, boolean autoPlay) {
            call("setMediaSource", source, metadata, autoPlay);
        }

        @Override
        public void play() {
            call("play");
        }

        @Override
        public void pause() {
            call("pause");
        }

        @Override
        public void stop() {
            call("stop");
        }

        @Override
        public void seek(long positionMs) {
            call("seek", positionMs);
        }

        @Override
        public long getPosition() {
            return (Long) call("getPosition");
        }

        @Override
        public long getDuration() {
            return (Long) call("getDuration");
        }

        @Override
        public SimplePlayerStatus getStatus() {
            return (SimplePlayerStatus) call("getStatus");
        }

        @Override
        public void setVolume(double volume) {
            call("setVolume", volume);
        }

        @Override
        public double getVolume() {
            return (Double) call("getVolume");
        }

        @Override
        public void setMute(boolean mute) {
            call("setMute", mute);
        }

        @Override
        public boolean isMute() {
            return (Boolean) call("isMute");
        }

        @Override
        public void addStatusCallback(DeviceCallback callback) {
            call("addStatusCallback", callback);
        }

        @Override
        public void removeStatusCallback(DeviceCallback callback) {
            call("removeStatusCallback", callback);
        }

        private Object call(String method, Object... args) {
            return ServiceCall.invoke(this, Iface.class, method, args);
        }
    }

    public static class Processor<I extends Iface> implements ServiceProcessor {
        private final I iface;

        public Processor(I iface) {
            this.iface = iface;
        }

        @Override
        public boolean process(Protocol in, Protocol out) {
            return ServiceCall.process(Iface.class, iface, in, out);
        }
    }
}

package com.amazon.whisperlink.service.fling.media;

import com.amazon.whisperlink.thrift.ServiceCall;

import unnamed.ClientFactory;
import unnamed.Protocol;
import unnamed.ServiceProcessor;

/**
 * The callback a SimplePlayer tells of its status changes (see SimplePlayer.addStatusCallback).
 * Iface is the service; Client calls it on a peer through a Protocol, and Processor serves
 * those calls to an Iface (see ServiceCall).
 */
public class SimplePlayerCb {
    public interface Iface {
        /** The player on the device with this uuid is now in status, at positionMs. */
        void statusChange(String deviceUuid, SimplePlayerStatus status, long positionMs);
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
        public void statusChange(String deviceUuid, SimplePlayerStatus status, long positionMs) {
            ServiceCall.invoke(this, Iface.class, "statusChange", deviceUuid, status, positionMs);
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

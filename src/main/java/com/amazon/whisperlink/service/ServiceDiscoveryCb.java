package com.amazon.whisperlink.service;

import com.amazon.whisperlink.thrift.ServiceCall;

import unnamed.ClientFactory;
import unnamed.Protocol;
import unnamed.ServiceProcessor;

/**
 * The callback through which endpoint discovery reports to its clients; the code calls none of
 * its methods yet.
 * Iface is the service; Client calls it on a peer through a Protocol, and Processor serves
 * those calls to an Iface (see ServiceCall).
 */
public class ServiceDiscoveryCb {
    public interface Iface {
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

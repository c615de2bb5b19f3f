/*
 * Declares the callback operations in Iface and wires them as Registrar does. Client forwards each
 * call by name and arguments through ServiceCall.invoke on its Protocol, and Processor hands
 * incoming calls to ServiceCall.process with a local Iface. All four operations return void, so
 * Client ignores every result and needs no casts.
 */
package com.amazon.whisperlink.service;

import com.amazon.whisperlink.thrift.ServiceCall;

import unnamed.ClientFactory;
import unnamed.Protocol;
import unnamed.ServiceProcessor;

/**
 * The callback the registrar calls on its listeners as discovery finds and loses services.
 * Iface is the service; Client calls it on a peer through a Protocol, and Processor serves
 * those calls to an Iface (see ServiceCall).
 */
public class RegistrarCb {
    public interface Iface {
        void serviceAdded(Device device, Description service, String explorerId);

        void serviceRemoved(Device device, Description service, String explorerId);

        void discoveryComplete(String explorerId);

        void searchComplete(String explorerId);
    }

    /**
     * Unlike Registrar.Client, this class has no unchecked-warning suppression, since nothing is
     * cast to a generic type.
     */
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
        public void serviceAdded(Device device, Description service, String explorerId) {
            call("serviceAdded", device, service, explorerId);
        }

        @Override
        public void serviceRemoved(Device device, Description service, String explorerId) {
            call("serviceRemoved", device, service, explorerId);
        }

        @Override
        public void discoveryComplete(String explorerId) {
            call("discoveryComplete", explorerId);
        }

        @Override
        public void searchComplete(String explorerId) {
            call("searchComplete", explorerId);
        }

        /**
         * Each caller passes its own Iface method name; the Object returned is always discarded
         * here.
         */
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
            // Returns the boolean from ServiceCall.process as is; the Processor holds no other
            // state.
            return ServiceCall.process(Iface.class, iface, in, out);
        }
    }
}

/*
 * Builds clients of a service interface as dynamic proxies that turn each interface call into a
 * ServiceCall over a protocol. createClientFactory returns a factory whose getClient gives every
 * proxy its own Handler, built on the one given protocol for both input and output. The handler
 * routes by declaring class: Client calls rebind it, Closeable closes the input transport, Object
 * methods go to ObjectInvocationHandler, and everything else becomes a remote call.
 */
package com.amazon.whisperlink.thrift;

import java.io.Closeable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import unnamed.Protocol;
import unnamed.ProtocolClient;
import unnamed.ProtocolClientFactory;

/**
 * Makes clients of a plain service interface: a proxy whose calls go out as ServiceCall messages
 * (the framing the services' processors read) on the connection's protocol.
 */
public class ClientFactory {
    /** What ConnectionV2 needs of a proxy client besides the service interface. */
    public interface Client extends ProtocolClient, Closeable {
        /** Moves the client onto a new connection's protocols. */
        void setClientProtocol_(Class<?> clientClass, Protocol in, Protocol out);
    }

    public static <T> ProtocolClientFactory<? extends ProtocolClient> createClientFactory(final Class<T> clientClass) {
        return new ProtocolClientFactory<Client>() {
            @Override
            public Client getClient(Protocol prot) {
                // The proxy implements both clientClass and Client, so this cast holds; Proxy
                // accepts clientClass only if it is an interface.
                return (Client) Proxy.newProxyInstance(clientClass.getClassLoader(),
                        new Class<?>[] { clientClass, Client.class }, new Handler(clientClass, prot, prot));
            }
        };
    }

    private static class Handler extends ObjectInvocationHandler implements InvocationHandler {
        private Class<?> clientClass;
        /**
         * Volatile, so a channel swapped in by setClientProtocol_ is seen by threads already
         * calling through the proxy.
         */
        private volatile unnamed.Client channel;

        Handler(Class<?> clientClass, Protocol in, Protocol out) {
            this.clientClass = clientClass;
            this.channel = new unnamed.Client(in, out) {
            };
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (method.getDeclaringClass() == Client.class) {
                // Replaces both the interface class and the channel, so every later call goes out
                // on the new protocols.
                if (name.equals("setClientProtocol_")) {
                    clientClass = (Class<?>) args[0];
                    channel = new unnamed.Client((Protocol) args[1], (Protocol) args[2]) {
                    };
                }
                return null;
            }
            if (method.getDeclaringClass() == Closeable.class) {
                channel.getInputProtocol().getTransport().close();
                return null;
            }
            if (method.getDeclaringClass() == Object.class) {
                return super.invoke(proxy, method, args);
            }
            // Proxy passes null for a method without parameters, so an empty array is sent in its
            // place.
            return ServiceCall.invoke(channel, clientClass, name, args == null ? new Object[0] : args);
        }
    }
}

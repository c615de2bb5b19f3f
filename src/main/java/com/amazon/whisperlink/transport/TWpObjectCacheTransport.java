package com.amazon.whisperlink.transport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.Transport;

/**
 * In-process shortcut to a service hosted in this process: no bytes flow; the caller gets the
 * service's own implementation object (registered by its server with setProcImpl) as its client.
 */
public class TWpObjectCacheTransport extends Transport {
    private static final Map<String, Object> procImpls = new ConcurrentHashMap<String, Object>();
    private final String service;
    private boolean open;

    public TWpObjectCacheTransport(String service) {
        this.service = service;
    }

    public static void setProcImpl(String sid, Object impl) {
        procImpls.put(sid, impl);
    }

    public static void removeProcImpl(String sid) {
        procImpls.remove(sid);
    }

    /** The implementation object of the service, or null when none is hosted here. */
    public static Object getProcessor(String sid) {
        return sid == null ? null : procImpls.get(sid);
    }

    public String getService() {
        return service;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public int read(byte[] buf, int off, int len) {
        throw new UnsupportedOperationException("Object cache transport carries no bytes");
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        throw new UnsupportedOperationException("Object cache transport carries no bytes");
    }
}

/*
 * Server for the platform's system services, kept by sid for exists and getService lookups. Each
 * service in the map becomes one processor of the underlying WPServer, limited to the given number
 * of worker threads. Registration goes through the registrar's system-service call instead of the
 * registrar interface that the base class passes in.
 */
package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.WPService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Hosts the platform's system services; they register straight with the local registrar. */
public class DefaultSystemServiceServer extends WPDirectRegistrarReferenceServer {
    private final Map<String, DefaultSystemService> services;
    private final RegistrarService registrar;

    public DefaultSystemServiceServer(Map<String, DefaultSystemService> services, int maxThreads,
            RegistrarService registrar) {
        super(new WPServer.Args(new ArrayList<WPProcessor>(services.values())).maxWorkerThreads(maxThreads), registrar);
        this.services = services;
        this.registrar = registrar;
    }

    public boolean exists(String sid) {
        return services.containsKey(sid);
    }

    public DefaultSystemService getService(String sid) {
        return services.get(sid);
    }

    @Override
    protected void doServiceRegistration(WPService service, Registrar.Iface registrar,
            List<String> channels) {
        // Goes through the RegistrarService kept at construction, so each service is recorded with
        // registerSystemService.
        this.registrar.registerSystemService(service.getDescription(), channels);
    }
}

/*
 * WPServer variant that uses a registrar reference it was given instead of a registrar connection:
 * opening yields null, closing does nothing, and getRegistrar always returns the stored instance.
 */
package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.util.Connection;

public class WPDirectRegistrarReferenceServer extends WPServer {
    private Registrar.Iface mReg;

    public WPDirectRegistrarReferenceServer(WPServer.Args args, Registrar.Iface reg) {
        super(args);
        this.mReg = reg;
    }

    @Override
    protected Connection<Registrar.Iface, Registrar.Client> openRegistarConn() {
        return null;
    }

    @Override
    protected void closeRegistarConn(Connection<Registrar.Iface, Registrar.Client> regConn) {
    }

    @Override
    protected Registrar.Iface getRegistrar(Connection<Registrar.Iface, Registrar.Client> regConn) {
        return this.mReg;
    }

    @Override
    protected boolean restartServicesOnExit() {
        return true;
    }
}

/*
 * Plug-in factory returning an extra system service server built on the given registrar.
 */
package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.service.Registrar;

public interface SystemServiceFactory {
    DefaultSystemServiceServer createServices(Registrar.Iface registrar);
}

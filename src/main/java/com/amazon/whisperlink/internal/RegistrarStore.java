/*
 * Process-wide singleton holding one data exporter description, with each access under the
 * instance lock. Associating replaces any earlier exporter. Removal clears it only when the sids
 * match, so removing a different exporter leaves it in place.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;

import java.util.List;

/** Which data-exporter service serves which devices. */
public class RegistrarStore {
    private static final RegistrarStore INSTANCE = new RegistrarStore();
    private Description dataExporter;

    public static RegistrarStore getRegistrarStore() {
        return INSTANCE;
    }

    public synchronized void associateDataExporter(Description exporter, List<String> transports) {
        dataExporter = exporter;
    }

    public synchronized void removeDataExporter(Description exporter) {
        if (exporter != null && dataExporter != null && exporter.getSid().equals(dataExporter.getSid())) {
            dataExporter = null;
        }
    }

    /** The exporter for the device; the one registered serves every device. */
    public synchronized Description getDataExporterFor(String deviceUuid) {
        // Null until an exporter is associated, and null again after a matching removal.
        return dataExporter;
    }
}

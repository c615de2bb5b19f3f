package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.service.Description;

import java.util.List;

/** Persistent store of service lists by their hash. */
public interface HashServicesProvider {
    void countAndPurge(int maxSize);

    /** Returns the record id, or -1 on failure. */
    long addHashServices(String hash, List<Description> services);

    List<Description> getServicesByHash(String hash);

    boolean hasHash(String hash);
}

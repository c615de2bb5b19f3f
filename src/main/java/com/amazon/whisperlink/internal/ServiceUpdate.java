/*
 * Mutable holder for explorers: full descriptions for added services, only sids for removed ones;
 * both lists start empty.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;

import java.util.ArrayList;
import java.util.List;

/** Local services added and removed since the last announcement. */
public class ServiceUpdate {
    public List<Description> addedServices = new ArrayList<Description>();
    public List<String> removedSids = new ArrayList<String>();

    @Override
    public String toString() {
        return "ServiceUpdate added=" + addedServices + " removed=" + removedSids;
    }
}

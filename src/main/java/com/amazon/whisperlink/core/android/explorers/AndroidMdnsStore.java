/*
 * Keeps mDNS records keyed by their Avahi service name, with every method synchronized on the
 * store so several threads see one consistent map. Lookups go either by that key or by a scan that
 * matches both service id and uuid. Replacing a record removes the old record's key before
 * inserting the new one under its own key, so a record whose service name changed leaves no stale
 * entry.
 */
package com.amazon.whisperlink.core.android.explorers;

import com.amazon.whisperlink.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AndroidMdnsStore {
    /**
     * Each service name holds at most one record, so adding a record whose name is already present
     * replaces the earlier one.
     */
    private Map<String, AndroidMdnsRecord> mServiceDeviceMap;

    public AndroidMdnsStore() {
        this.mServiceDeviceMap = new HashMap();
    }

    public synchronized boolean containsService(String serviceName) {
        return this.mServiceDeviceMap.containsKey(serviceName);
    }

    public synchronized AndroidMdnsRecord getRecord(String serviceName) {
        return this.mServiceDeviceMap.get(serviceName);
    }

    /**
     * Scans every stored value and returns the first record whose uuid and sid both equal the
     * arguments; a null or empty argument returns null without scanning, and if several records
     * match, which one is returned follows HashMap iteration order.
     */
    public synchronized AndroidMdnsRecord getRecordByUuid(String sId, String uuid) {
        if (!(StringUtil.isEmpty(uuid) || StringUtil.isEmpty(sId))) {
            for (AndroidMdnsRecord mDNSServiceDevice : this.mServiceDeviceMap.values()) {
                if (uuid.equals(mDNSServiceDevice.getUuid()) && sId.equals(mDNSServiceDevice.getSid())) {
                    return mDNSServiceDevice;
                }
            }
        }
        return null;
    }

    /**
     * Matching ignores the record's service name and uses only its sid and uuid, so a record
     * re-advertised under a new name still finds its predecessor.
     */
    public synchronized AndroidMdnsRecord getMatchingRecord(AndroidMdnsRecord record) {
        AndroidMdnsRecord androidMdnsRecord;
        if (record == null) {
            androidMdnsRecord = null;
        } else {
            androidMdnsRecord = getRecordByUuid(record.getSid(), record.getUuid());
        }
        return androidMdnsRecord;
    }

    public synchronized void updateMatchingRecord(AndroidMdnsRecord oldRecord, AndroidMdnsRecord record) {
        // Removing first matters when the names differ; when they are equal the put below
        // overwrites the same key and the result is the same.
        this.mServiceDeviceMap.remove(oldRecord.getAvahiServiceName());
        this.mServiceDeviceMap.put(record.getAvahiServiceName(), record);
    }

    public synchronized void addRecord(AndroidMdnsRecord record) {
        this.mServiceDeviceMap.put(record.getAvahiServiceName(), record);
    }

    public synchronized AndroidMdnsRecord removeRecord(String serviceName) {
        return this.mServiceDeviceMap.remove(serviceName);
    }

    public synchronized void clear() {
        this.mServiceDeviceMap.clear();
    }
}

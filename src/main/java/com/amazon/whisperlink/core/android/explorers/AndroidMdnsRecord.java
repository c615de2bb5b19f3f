/*
 * Parses and builds mDNS service instance names of the form sid:uuid:hash:sequence, and holds the
 * parsed fields along with resolve and completion state. getInstance splits a name and returns a
 * record only when all four fields are present and valid, and null otherwise.
 * compileAvahiServiceName performs the reverse under the same validation. Field accessors are
 * synchronized on the record, except the resolve-state pair.
 */
package com.amazon.whisperlink.core.android.explorers;

import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

public class AndroidMdnsRecord {
    // Structure of an Avahi service name:
    //    sid:uuid:hash:sequence
    // Example: device-info:xxxx-xxxx-xxxx-xxxx:xxx-xxxx-xxx-xxx:2
    public static final String DELIMITER = ":";
    private static final String TAG = "AndroidMdnsRecord";
    // Service id
    private String sid;
    // Unique device id
    private String uuid;
    // Hash of the service
    private String hash;
    // Sequence number of the service
    private int sequence;
    // Resolve state
    private AndroidMdnsRecord.ResolveState resolveState;
    // Completion flag
    private boolean completed;
    // Avahi service name
    private String avahiServiceName;
    private static final int FIELDS_COUNT = 4;
    private static final int SID_INDEX = 0;
    private static final int UUID_INDEX = 1;
    private static final int HASH_INDEX = 2;
    private static final int SEQUENCE_INDEX = 3;

    /**
     * Every record starts in the COMPLETED resolve state.
     */
    private AndroidMdnsRecord(String sid,
                              String uuid,
                              String hash,
                              int sequence,
                              String avahiServiceName) {

        resolveState = ResolveState.COMPLETED;
        this.sid = sid;
        this.uuid = uuid;
        this.hash = hash;
        this.sequence = sequence;
        this.avahiServiceName = avahiServiceName;
    }

    public AndroidMdnsRecord(String avahiServiceName) {
        // Keeps only the raw name: sid, uuid and hash are null and sequence is -1, which is not
        // necessarily accepted by hasValidSequence.
        this(null, null, null, -1, avahiServiceName);
    }

    public static AndroidMdnsRecord getInstance(String avahiServiceName) {
        AndroidMdnsRecord service = null;
        // A null or empty name throws instead of returning null, so callers must handle both
        // outcomes.
        if (StringUtil.isEmpty(avahiServiceName)) {
            throw new IllegalArgumentException("Invalid avahi service name="
                    + avahiServiceName);
        }
        // A field containing a colon yields more than four parts, and so does a name with extra
        // fields. String.split drops trailing empty parts, so "a:b:c:" gives three. Either way the
        // result is null.
        String[] fields = avahiServiceName.split(DELIMITER);
        if (fields != null && fields.length == FIELDS_COUNT) {
            int sequence = -1;
            String sequenceStr = fields[SEQUENCE_INDEX];
            try {
                // An unparseable sequence stays at -1, and hasValidSequence then decides whether
                // the record is rejected.
                sequence = Integer.parseInt(sequenceStr);
            } catch (NumberFormatException e) {
                Log.error(TAG, "Fail to parse version str=" + sequenceStr);
            }
            String sid = fields[SID_INDEX];
            String uuid = fields[UUID_INDEX];
            String hash = fields[HASH_INDEX];
            // For example, "device-info:u1:h1:2" becomes sid device-info, uuid u1, hash h1 and
            // sequence 2, provided hasValidSequence accepts 2.
            if (!StringUtil.isEmpty(sid)
                    && !StringUtil.isEmpty(uuid)
                    && !StringUtil.isEmpty(hash)
                    && AndroidMdnsUtil.hasValidSequence(sequence)) {

                service = new AndroidMdnsRecord(sid, uuid, hash, sequence,
                        avahiServiceName);
            }
        }
        return service;
    }

    public synchronized String getUuid() {
        return uuid;
    }

    public synchronized void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public synchronized boolean isCompleted() {
        return completed;
    }

    public synchronized void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public synchronized String getSid() {
        return sid;
    }

    public synchronized void setSid(String sid) {
        this.sid = sid;
    }

    public synchronized String getHash() {
        return hash;
    }

    public synchronized void setHash(String hash) {
        this.hash = hash;
    }

    public synchronized int getSequence() {
        return sequence;
    }

    public synchronized void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public synchronized String getAvahiServiceName() {
        return avahiServiceName;
    }

    public synchronized void setAvahiServiceName(String avahiServiceName) {
        this.avahiServiceName = avahiServiceName;
    }

    public synchronized boolean hasDefaultSequence() {
        // A sequence of 0 counts as the default; parsed records also hold whatever other value
        // hasValidSequence allows.
        return sequence == 0;
    }

    /**
     * Unlike the other accessors this is not synchronized, so cross-thread visibility of the state
     * is not guarded by the record's lock.
     */
    public AndroidMdnsRecord.ResolveState getResolveState() {
        return resolveState;
    }

    public void setResolveState(AndroidMdnsRecord.ResolveState resolveState) {
        this.resolveState = resolveState;
    }

    @Override
    public synchronized String toString() {
        return "avahi service name=" + avahiServiceName + " sid=" + sid + " uuid="
                + uuid + " hash=" + hash + " sequence=" + sequence + " completed="
                + completed;
    }

    /**
     * return compiled avahi service name, null if params are invalid
     */
    public static String compileAvahiServiceName(String sid, String uuid, String hash, int sequence) {
        // Uses the same checks as getInstance, so a compiled name parses back into the same fields
        // unless a part contains the delimiter.
        if (StringUtil.isEmpty(sid)
                || StringUtil.isEmpty(hash)
                || StringUtil.isEmpty(uuid)
                || !AndroidMdnsUtil.hasValidSequence(sequence)) {
            Log.debug(TAG, "Fail to compile avahi service name using:" + sid +
                    "," + uuid + "," + hash + "," + sequence);
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(sid);
        sb.append(DELIMITER);
        sb.append(uuid);
        sb.append(DELIMITER);
        sb.append(hash);
        sb.append(DELIMITER);
        sb.append(sequence);
        return sb.toString();
    }

    public enum ResolveState {
        COMPLETED,
        NEED_RESOLVE,
        NEED_CONNECT
    }
}

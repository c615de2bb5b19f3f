/*
 * Converts between mDNS service data and WhisperLink Device and Description objects, in both
 * directions. An instance holds TXT key/value pairs, taken either from a jmDNS ServiceInfo's
 * properties or from a quoted TXT string, plus an optional AndroidMdnsRecord whose sid and uuid
 * are used when the TXT pairs lack them. The static populate methods first require a parsable
 * "dpv" discovery version, then build either a Device with a route and secure port or a
 * Description, accepting only the "amzn.dmgr" service. The compile methods go the other way,
 * building TXT pairs from a Device and Description and joining them into one quoted string that
 * parseTxtFields can read back. The sequence helpers keep counters in the range 0 to 999999.
 */
package com.amazon.whisperlink.core.android.explorers.util;

import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.core.android.explorers.AndroidMdnsRecord;
import com.amazon.whisperlink.core.platform.AuthenticationFeatures;
import javax.jmdns.ServiceInfo;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceType;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WPDeviceUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AndroidMdnsUtil {

    private static final String TAG = "AndroidMdnsUtil";

    /**
     * Set only by the ServiceInfo constructor, so the no-argument populateDevice() applies only to
     * instances built that way.
     */
    private ServiceInfo serviceInfo;
    private Map<String, String> txtRecordFields;
    private AndroidMdnsRecord record;

    /**
     * The TXT map is filled once here from the ServiceInfo properties, and the instance methods
     * all read that map.
     */
    public AndroidMdnsUtil(ServiceInfo serviceInfo, AndroidMdnsRecord record) {
        this.serviceInfo = serviceInfo;
        this.record = record;
        this.txtRecordFields = getTextRecordFields(serviceInfo);
    }

    /**
     * serviceInfo stays null here, so only populateDevice(String, Route) and populateService() fit
     * instances built from a TXT string.
     */
    public AndroidMdnsUtil(String txtRecord, AndroidMdnsRecord record) {
        this.record = record;
        this.txtRecordFields = parseTxtFields(txtRecord);
    }

    public Map<String, String> getTxtRecordFields() {
        return txtRecordFields;
    }

    /**
     * Delegates to the static parser with the stored fields and record; on success the given route
     * gets its secure port set and is stored in the device.
     */
    public Device populateDevice(String routeType, Route route) {
        return populateDevice(txtRecordFields, routeType, route, record);
    }

    /**
     * Uses only the first IPv4 address, with the advertised service port as the unsecure port,
     * under the "inet" family; returns null when there is no IPv4 address or when the TXT data is
     * rejected.
     */
    public Device populateDevice() {
        Device device = null;

        if (serviceInfo.getInet4Addresses() == null || serviceInfo.getInet4Addresses().length == 0) {
            Log.debug("AndroidMdnsUtil", "No ipv4 address");
        } else {
            String address = serviceInfo.getInet4Addresses()[0].getHostAddress();
            int port = serviceInfo.getPort();

            Route route = RouteUtil.createRoute(address);
            route.setUnsecurePort(port);
            device = populateDevice("inet", route);
        }
        return device;
    }

    public Description populateService() {
        return populateService(txtRecordFields, record);
    }

    /**
     * Splits on quote-space-quote, so "\"u=abc\" \"n=TV\"" gives "\"u=abc" and "n=TV\"", which
     * become u=abc and n=TV once the quotes are removed. A field is kept only if splitting on '='
     * gives exactly two parts, so "a=b=c" and "a=" are dropped, while "=b" is kept with an empty
     * key. A later duplicate key overwrites an earlier one.
     */
    public static Map<String, String> parseTxtFields(String txtField){
        Map<String, String> map = new HashMap<String, String>();
        String[] fields = txtField.split(FIELD_DELIMITER);
        for (String field : fields){
            if (StringUtil.isEmpty(field)){
                continue;
            }
            //strip leftover quotes
            field = field.replaceAll(FIELD_TAG,"");

            String[] keyValues = field.split(KEY_VALUE_DELIMITER);

            if (keyValues != null && keyValues.length == KEY_VALUE_SIZE) {
                map.put(keyValues[0], keyValues[1]);
            }
        }
        return map;
    }

    /**
     * Inverse of parseTxtFields: each entry with a non-empty value is written as a quoted
     * key=value followed by a space. {u=abc, n=TV} gives "\"u=abc\" \"n=TV\"", in the map's
     * iteration order. Returns null for a null or empty map.
     */
    public static String compileTxtFields(Map<String, String> record) {
        String txtRecord = null;
        if (record != null && !record.isEmpty()) {
            StringBuffer txtField = new StringBuffer();
            for (Map.Entry<String, String> recordEntry : record.entrySet()) {
                if (StringUtil.isEmpty(recordEntry.getValue())){
                    continue;
                }
                compileOneField(txtField, recordEntry);
                txtField.append(FIELD_SEPARATOR);
            }
            // Cuts the single space appended after the last field.
            txtRecord = txtField.substring(0, txtField.length() - 1);
        }
        return txtRecord;
    }

    private static void compileOneField(StringBuffer txtField, Map.Entry<String, String> recordEntry) {
        txtField.append(FIELD_TAG);
        txtField.append(recordEntry.getKey());
        txtField.append(KEY_VALUE_DELIMITER);
        txtField.append(recordEntry.getValue());
        txtField.append(FIELD_TAG);
    }

    /**
     * The second argument is the fallback, returned when the text is empty or not a valid integer:
     * ("12", -1) gives 12, while ("x", -1) logs an error and gives -1.
     */
    static int parseInt(String feiledValue, int fieldName) {
        int value = fieldName;
        if (!StringUtil.isEmpty(feiledValue)) {
            try {
                value = Integer.valueOf(feiledValue);
            } catch (NumberFormatException e) {
                Log.error(TAG, "Can't parse int from txt=" + feiledValue);
            }
        }
        return value;
    }

    public static String compileAvahiServiceName(String deviceName, String sid, String uuid, int pv) {
        return AndroidMdnsRecord.compileAvahiServiceName(deviceName, sid, uuid, pv);
    }

    /**
     * Always advertises DISCOVERY_PROTOCOL_VERSION (1) and writes the service type as the "tr"
     * transport value.
     */
    public static Map<String, String> compileAvahiTxtRecordPairs(String whisperlinkServiceType,
            String whisperlinkServiceName, Device device, Description description) {
        return compileAvahiTxtRecordPairs_v1(whisperlinkServiceType, DISCOVERY_PROTOCOL_VERSION, device, description);
    }

    /**
     * Returns null when pv is NO_DISCOVERY_VERSION. Keys written here are the ones
     * populateDevice_v1 and populateDescription_v1 read back; the "sp" secure port is written only
     * when the device has an "inet" route.
     */
    public static Map<String, String> compileAvahiTxtRecordPairs_v1(String serviceTransport, int pv,
            Device device, Description description) {
        if (pv == NO_DISCOVERY_VERSION){
            return null;
        }
        Route route = device.getRoutes().get("inet");
        
        Map<String, String> txtList = new HashMap<String, String>();
        
        txtList.put(TRANSPORT_TAG, serviceTransport);
        txtList.put(DISCOVERY_VERSION_TAG, String.valueOf(pv));
        
        txtList.put(DEVICE_NAME_TAG, device.getFriendlyName());
        txtList.put(DEVICE_UUID_TAG, device.getUuid());
        txtList.put(DEVICE_TYPE_TAG, String.valueOf(device.getDeviceType()));
        txtList.put(DEVICE_ACCOUNT_TAG, device.getAccountHint());
        txtList.put(DEVICE_CDS_ID_TAG, device.getCdsId());
        txtList.put(DEVICE_FAMILY_TAG, device.getFamilyHint());
        txtList.put(PROTOCOL_VERSION_TAG, Integer.toString(device.getExtProtocolVersion()));

        // Kept in a helper so the "ad" key is absent, rather than mapped to null, when no device
        // type is found.
        addAmazonDeviceTypeIfPresent(device, txtList);

        txtList.put(SERVICE_MINIMUM_VERSION_TAG, String.valueOf(description.getMinSupportedVersion()));
        txtList.put(SERVICE_ACCESS_LEVEL_TAG, String.valueOf(description.getAccessLevel()));
        txtList.put(SERVICE_VERSION_TAG, String.valueOf(description.getVersion()));
        txtList.put(SERVICE_SECURITY_TAG, String.valueOf(description.getSecurity()));
        txtList.put(SERVICE_FLAGS_TAG, String.valueOf(description.getFlags()));
        txtList.put(SERVICE_NAME_TAG, description.getFriendlyName());

        if (route != null) {
            txtList.put(SECURE_PORT_TAG, String.valueOf(route.getSecurePort()));
        }
        return txtList;
    }

    private static void addAmazonDeviceTypeIfPresent(Device device, Map<String, String> txtRecord) {
        String deviceType = WhisperLinkUtil.getAmazonDeviceType(device);
        if (deviceType != null) {
            txtRecord.put(AMAZON_DEVICE_TYPE_TAG, deviceType);
        }
    }

    /**
     * Only the presence of a parsable "dpv" is checked; every version other than -1 goes to the v1
     * parser.
     */
    public static Description populateService(Map<String, String> txtRecord, AndroidMdnsRecord record) {
        int pv = getDiscoveryVersion(txtRecord);
        if (pv == NO_DISCOVERY_VERSION) {
            Log.error(TAG, "no discovery version found, return");
            return null;
        } else {
            return populateDescription_v1(txtRecord, record);
        }
    }

    /**
     * Accepts only a publicly accessible DeviceManager ("amzn.dmgr") whose version is at least 2
     * and whose minimum supported version is at most 2. For example, v=3 with mv=2 passes, v=1 is
     * rejected, and mv=3 is rejected. The sid comes from "i", or else from the record.
     */
    private static Description populateDescription_v1(Map<String, String> txtRecord, AndroidMdnsRecord record) {
        Description service = new Description();
        String sid = txtRecord.get(SERVICE_ID_TAG);
        if (StringUtil.isEmpty(sid)) {
            if (record == null) {
                Log.error(TAG, "Unable to get sid for Description.");
                return null;
            }
            sid = record.getSid();
            if (StringUtil.isEmpty(sid)) {
                Log.error(TAG, "Unable to get sid for Description");
                return null;
            }
            service.setSid(sid);
        } else {
            service.setSid(sid);
        }
        if (!"amzn.dmgr".equals(service.getSid())){
            Log.info(TAG, "Rejecting Description, expected only DeviceManager service");
            return null;
        }

        // A missing "a" defaults to AccessLevel.ALL, which the check below lets through.
        service.setAccessLevel(parseInt(txtRecord.get(SERVICE_ACCESS_LEVEL_TAG), AccessLevel.ALL.getValue()));
        if (WhisperLinkUtil.serviceRequiresAuthentication(service.accessLevel)) {
            Log.error(TAG, "Rejecting DeviceManager description, needs to be publicly accessible.");
            return null;
        }

        // A missing or unparsable "v" defaults to 0 and is then rejected, so peers must advertise
        // their version. The short cast truncates values above the short range.
        service.setVersion((short)parseInt(txtRecord.get(SERVICE_VERSION_TAG), 0));
        if (service.version < 2){
            Log.error(TAG, "Other DeviceManager version is too low to use this version of DeviceManager");
            return null;
        }

        service.setSecurity(parseInt(txtRecord.get(SERVICE_SECURITY_TAG), Security.NO_ENCRYPTION.getValue()));
        // Security defaults to no encryption and flags to empty when the keys are absent or
        // unparsable.
        service.setFlags(parseInt(txtRecord.get(SERVICE_FLAGS_TAG), Flags.EMPTY_FLAGS.getValue()));

        service.setMinSupportedVersion((short)parseInt(txtRecord.get(SERVICE_MINIMUM_VERSION_TAG), 0));
        // A missing "mv" defaults to 0, so it passes this check.
        if (service.minSupportedVersion > 2){
            Log.error(TAG, "Other DeviceManager requires higher version, ignoring service");
            return null;
        }
        service.setFriendlyName(txtRecord.get(SERVICE_NAME_TAG));

        return service;

    }

    /**
     * Gates on "dpv" the same way populateService does, returning null without it.
     */
    public static Device populateDevice(Map<String,String> txtRecord, String family, Route route, AndroidMdnsRecord record) {
        int pv = getDiscoveryVersion(txtRecord);
        if (pv == NO_DISCOVERY_VERSION) {
            Log.error(TAG, "no discovery version found, return");
            return null;
        } else {
            return populateDevice_v1(txtRecord, family, route, record);
        }
    }

    /**
     * The uuid comes from "u", or else from the record; a uuid equal to the local device's is
     * rejected, and the friendly name falls back to the uuid. A route, a non-empty family and a
     * valid "sp" are all required. For example, with unsecure port 4000, sp=4000 is rejected, a
     * missing sp becomes -1 and is rejected, and sp=4001 is accepted. The passed route is changed
     * in place and stored under the family.
     */
    private static Device populateDevice_v1(Map<String,String> txtRecord, String family, Route route, AndroidMdnsRecord record) {
        Device deviceInfo = new Device();

        String uuid = txtRecord.get(DEVICE_UUID_TAG);
        if (StringUtil.isEmpty(uuid)) {
            if (record == null) {
                Log.error(TAG, "Unable to create UUID for Device from TXT record.");
                return null;
            }
            uuid = record.getUuid();
            if (StringUtil.isEmpty(uuid)) {
                Log.error(TAG, "Unable to create UUID for Device from Avahi service name.");
                return null;
            }
            deviceInfo.setUuid(uuid);
        } else {
            deviceInfo.setUuid(uuid);
        }

        if (WhisperLinkUtil.isLocalDevice(deviceInfo.getUuid())) {
            Log.error(TAG, "Unable to populate device with the same UUID as local device");
            return null;
        }

        String friendlyName = txtRecord.get(DEVICE_NAME_TAG);
        if (StringUtil.isEmpty(friendlyName)) {
            deviceInfo.setFriendlyName(deviceInfo.getUuid());
        } else {
            deviceInfo.setFriendlyName(friendlyName);
        }

        deviceInfo.setDeviceType(parseInt(txtRecord.get(DEVICE_TYPE_TAG), DeviceType.UNKNOWN.getValue()));
        deviceInfo.setAccountHint(txtRecord.get(DEVICE_ACCOUNT_TAG));
        deviceInfo.setCdsId(txtRecord.get(DEVICE_CDS_ID_TAG));
        deviceInfo.setFamilyHint(txtRecord.get(DEVICE_FAMILY_TAG));
        // Without the "pv" key the Device's own default ext protocol version is kept; a present
        // but unparsable value becomes 0.
        if (txtRecord.containsKey(PROTOCOL_VERSION_TAG)){
            deviceInfo.setExtProtocolVersion(parseInt(txtRecord.get(PROTOCOL_VERSION_TAG), 0));

        }
        if (route == null || StringUtil.isEmpty(family)) {
            Log.error(TAG, "Unable to create route for Device: " + deviceInfo.getUuid());
            return null;
        }
        int securePort = parseInt(txtRecord.get(SECURE_PORT_TAG), -1);

        if (securePort <= 0 || securePort == route.getUnsecurePort()) {
            Log.error(TAG, "Unable to find secure port for Device: " + deviceInfo.getUuid());
            return null;
        }
        route.setSecurePort(securePort);
        deviceInfo.putToRoutes(family, route);
        // Copies the advertised "ad" value into the device capabilities, matching what
        // addAmazonDeviceTypeIfPresent writes.
        WPDeviceUtil.putCapabilitiesValue(deviceInfo, "dev.amazon.device.type", txtRecord.get(AMAZON_DEVICE_TYPE_TAG));
        return deviceInfo;
    }

    /**
     * A null or empty map, or a missing or non-numeric "dpv", gives NO_DISCOVERY_VERSION (-1).
     */
    public static int getDiscoveryVersion(final Map<String, String> txtRecord){
        int pv = NO_DISCOVERY_VERSION;
        
        if (txtRecord == null || txtRecord.isEmpty()){
            return pv;
        }
        pv = parseInt(txtRecord.get(DISCOVERY_VERSION_TAG), NO_DISCOVERY_VERSION);
        return pv;
    }

    /**
     * nextInt(999999) yields 0 to 999998, which is within the range hasValidSequence accepts.
     * Synchronized on the class so callers share the one Random.
     */
    public static synchronized int createRandomSequence() {
        return RANDOM_GENERATOR.nextInt(999999);
    }

    /**
     * Increments and wraps to 0 at MAX_SEQUENCE_COUNT: 5 gives 6, and 999999 gives 0.
     */
    public static synchronized int getNextSequence(int sequence) {
        int result = 0;
        result = sequence + 1;
        if (result >= MAX_SEQUENCE_COUNT) {
            result = 0;
        }
        return result;
    }

    /**
     * Valid sequences run from 0 to 999999 inclusive.
     */
    public static boolean hasValidSequence(int sequence) {
        return (sequence < MAX_SEQUENCE_COUNT) && (sequence >= MIN_SEQUENCE);
    }

    /**
     * Returns null when the platform does not support AuthenticationFeatures.
     */
    public static String getAccountHint() {
        String accountHint = null;
        PlatformManager manager = PlatformManager.getPlatformManager();

        if (manager.isFeatureSupported(AuthenticationFeatures.class)){
            AuthenticationFeatures feat = manager.getFeature(AuthenticationFeatures.class);
            accountHint = feat.getAccountInfoProvider().getAccountHint();
        }
        return  accountHint;
    }

    /**
     * Sentinel that getDiscoveryVersion returns and that makes the populate and compile paths give
     * null.
     */
    public static final int NO_DISCOVERY_VERSION = -1;
    public static final int DISCOVERY_PROTOCOL_VERSION = 1;
    public static final String DISCOVERY_VERSION_TAG = "dpv";

    /**
     * Short TXT keys; the compile and populate paths must use the same keys for a record to
     * round-trip.
     */
    public static final String DEVICE_NAME_TAG = "n";
    public static final String DEVICE_UUID_TAG = "u";
    public static final String DEVICE_TYPE_TAG = "t";
    public static final String DEVICE_ACCOUNT_TAG = "at";
    public static final String DEVICE_CDS_ID_TAG = "c";
    public static final String DEVICE_FAMILY_TAG = "fy";
    public static final String DEVICE_MAC_TAG = "m";
    
    public static final String SERVICE_MINIMUM_VERSION_TAG = "mv";
    public static final String SERVICE_SECURITY_TAG = "s";
    public static final String SERVICE_ID_TAG = "i";
    public static final String SERVICE_NAME_TAG = "sn";
    public static final String SERVICE_VERSION_TAG = "v";
    public static final String SERVICE_ACCESS_LEVEL_TAG = "a";
    public static final String SERVICE_FLAGS_TAG = "f";
    public static final String PROTOCOL_VERSION_TAG = "pv";

    public static final String TRANSPORT_TAG = "tr";

    public static final char SUBTYPE_PREFIX = '_';
    public static final String SUBTYPE_TAG = "._sub.";
    public static final String WHISPERPLAY_TAG = "_amzn-wplay._tcp";

    public static final String SECURE_PORT_TAG = "sp";
    public static final String AMAZON_DEVICE_TYPE_TAG = "ad";

    public static final String DEFAULT_TRANSPORT = "tcp";

    /**
     * Each field is wrapped in this quote, and FIELD_DELIMITER (quote, space, quote) is what
     * parseTxtFields splits on between two fields.
     */
    private static final String FIELD_TAG = "\"";
    private static final String FIELD_SEPARATOR = " ";
    private static final String FIELD_DELIMITER = FIELD_TAG + FIELD_SEPARATOR + FIELD_TAG;
    private static final String KEY_VALUE_DELIMITER = "=";
    /**
     * A field must split on '=' into exactly this many parts to be kept.
     */
    private static final int KEY_VALUE_SIZE = 2;

    /**
     * Sequences range over 0 up to but not including MAX_SEQUENCE_COUNT, with getNextSequence
     * wrapping there.
     */
    public static final int MAX_SEQUENCE_COUNT = 1000000;
    public static final int MIN_SEQUENCE = 0;
    private static final Random RANDOM_GENERATOR = new Random();

    /**
     * Maps each jmDNS property name to its value as a string, keeping TXT keys exactly as
     * advertised.
     */
    private Map<String, String> getTextRecordFields(ServiceInfo serviceInfo) {
        Map<String, String> fields = new HashMap<String, String>();
        Enumeration<String> propertyNames = serviceInfo.getPropertyNames();
        while (propertyNames.hasMoreElements()){
            String name = propertyNames.nextElement();
            String value = serviceInfo.getPropertyString(name);
            fields.put(name, value);
        }
        return fields;
    }
}

package com.amazon.whisperlink.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import unnamed.ProtocolException;

/**
 * A wrapper class that handles reading/writing of user settings from/to whisperlink setting
 * provider. 
 *
 */
public class WhisperLinkSettingsManager {
    public static final String AUTHORITY = "com.amazon.whisperlink.settings";
    public static final String BASE_PATH = "wpsettings";

    public static final String KEY_AUTO_CONNECT_GUEST = "auto_connect_guest";
    public static final String KEY_GUEST_REQUEST_SETTINGS = "guest_request_settings";
    public static final String KEY_CONNECTED_GUESTS = "connected_guests";
    public static final String KEY_NEW_GUEST_REQUESTS = "new_guest_requests";
    public static final String KEY_IGNORE_GUEST_REQUESTS = "ignored_guest_requests";
    public static final String KEY_REVOKE_GUEST_REQUESTS = "revoke_guest_requests";

    public static final String KEY_ACT_DISCOVERABLE = "activity_discoverable";

    public static final String KEY_WIFI_CREDENTIAL_REQUESTS = "wifi_credential_requests";
    public static final String KEY_GRANT_WIFI_CREDENTIAL_REQUESTS = "grant_wifi_credential_requests";
    public static final String KEY_WIFI_CREDENTIAL_SHARING = "wifi_credential_sharing";
    public static final String KEY_INITIATE_WIFI_CREDENTIAL_REQUESTS = "initiate_wifi_credential_requests";

    private static final String SCHEME = "content://";

    public static final Uri SETTINGS_URI = Uri.parse(SCHEME + AUTHORITY + "/" + BASE_PATH);

    private static final String TAG = "WhisperLinkSettingsManager";

    private Context context;

    /**
     * Constructor for WhisperLink Settings manager.
     * @param context.
     */
    public WhisperLinkSettingsManager(Context context) {
        this.context = context;
    }

    /**
     * Set an on/off switch to indicate whether local discoverable activities can be shown up on 
     * neighbor devices.
     * @param isPublic true if local activities are allowed to shown up on neighbor devices discover
     * them and them take actions against them.
     */
    public void setActivityPublic(boolean isPublic) {
        updateBoolean(KEY_ACT_DISCOVERABLE, isPublic);
    }

    /**
     * Can local discoverable activities can be shown up on neighbor devices.
     * @return true if local activities are allowed to shown up on neighbor devices discover
     * them and them take actions against them.
     */
    public boolean isActivityPublic() {
        return queryBoolean(KEY_ACT_DISCOVERABLE);
    }

    /**
     * Return true if we auto accept Guest connection.
     * @return  true if we auto accept Guest connection.
     */
    public boolean isAutoConnectGuest() {
        return queryBoolean(KEY_AUTO_CONNECT_GUEST);
    }

    /**
     * Set a switch to show if we auto accept Guest connection or not.
     * @param autoConnect true if we auto accept Guest connection.
     */
    public void setAutoConnectGuest(boolean autoConnect) {
        updateBoolean(KEY_AUTO_CONNECT_GUEST, autoConnect);
    }

    /**
     * Provide the list of approved connected Guests that is allowed access to
     * Guest accessible activities.
     * @return the list of approved connected Guests that is allowed access to
     * Guest accessible activities.
     */
    public Set<Device> getConnectedGuests() {
        return queryDevices(KEY_CONNECTED_GUESTS);
    }

    /**
     * Get a list of devices that are recently marked to revoke access to WhisperLink
     * activities of this device.
     * @return a list of devices that are recently marked to revoked access to WhisperLink
     * activities of this device.
     */
    public Set<Device> getRevokeGuestRequests() {
        return queryDevices(KEY_REVOKE_GUEST_REQUESTS);
    }

    /**
     * Revoke the connection with the guest device so that it will no longer have access to
     * the Guest accessible activities.
     * @param guest the revoked Guest
     */
    public void revokeConnectedGuests(Device guest) {
        // Two separate read-modify-write steps: the guest leaves the connected list before joining
        // the revoke list.
        removeConnectedGuest(guest);
        addDevice(KEY_REVOKE_GUEST_REQUESTS, guest);
    }

    /**
     * Remove the connected Guest from the approved connect Guest list.
     * @param guest the Guest to remove
     */
    public void removeConnectedGuest(Device guest) {
        removeDevice(KEY_CONNECTED_GUESTS, guest);
    }

    /**
     * Get the list of devices that requests Guest connection
     * @return the list of devices that requests Guest connection.
     */
    public Set<Device> getNewGuestRequests() {
        return queryDevices(KEY_NEW_GUEST_REQUESTS);
    }

    /**
     * Get the list of Guests that will be ignored for connection requests.
     * @return   the list of Guests that will be ignored for connection requests.
     */
    public Set<Device> getIgnoredGuestRequest() {
        return queryDevices(KEY_IGNORE_GUEST_REQUESTS);
    }

    /**
     * Approve new Guest request.
     * @param guest the new Guest that requests WhisperLink connection.
     */
    public void acceptNewGuestRequest(Device guest) {
        // The guest moves from the new-request list to the connected list, in that order.
        removeNewGuestRequest(guest);
        addDevice(KEY_CONNECTED_GUESTS, guest);
    }
    
    /**
     * Ignore new Guest request.
     * @param guest the new Guest that requests WhisperLink connection.
     */
    public void ignoreNewGuestRequest(Device guest) {
        removeNewGuestRequest(guest);
        addDevice(KEY_IGNORE_GUEST_REQUESTS, guest);
    }

    /**
     * Adds a new Guest request, removing the Guest from the connected, ignored and
     * revoked lists first.
     * @param guest that requests a Guest connection.
     */
    public void addNewGuestRequest(Device guest) {
        // Afterwards the guest sits only in the new-request list among the four guest lists. The
        // WiFi credential lists are left as they are.
        removeConnectedGuest(guest);
        removeDevice(KEY_IGNORE_GUEST_REQUESTS, guest);
        removeDevice(KEY_REVOKE_GUEST_REQUESTS, guest);
        addDevice(KEY_NEW_GUEST_REQUESTS, guest);
    }

    /**
     * Remove a guest from the list of waiting guest requests.
     * @param guest to remove
     */
    public void removeNewGuestRequest(Device guest) {
        removeDevice(KEY_NEW_GUEST_REQUESTS, guest);
    }

    /**
     * Get the list of devices that request WiFi credentials from this Neighbor device.
     * @return  the list of devices that request WiFi credentials from this Neighbor device.
     */
    public Set<Device> getWifiCredentialRequests() {
        return queryDevices(KEY_WIFI_CREDENTIAL_REQUESTS);
    }

    /**
     * Get the list of devices that this Neighbor device will send WiFi credentials to.
     * @return the list of devices that this Neighbor device will send WiFi credentials to.
     */
    public Set<Device> getGrantWifiCredentialRequests() {
        return queryDevices(KEY_GRANT_WIFI_CREDENTIAL_REQUESTS);
    }

    /**
     * Allow this guest device to get the WiFi credentials from this Neighbor device.
     * @param guest to grant the WiFi credentials to.
     */
    public void grantWifiCredentialRequest(Device guest) {
        // The guest moves from the request list to the grant list.
        removeWifiCredentialRequest(guest);
        addDevice(KEY_GRANT_WIFI_CREDENTIAL_REQUESTS, guest);
    }

    /**
     * Add the Guest device to the list of devices that request WiFi credentials from this device
     * @param guest to share WiFi credentials with.
     */
    public void addWifiCredentialRequest(Device guest) {
        addDevice(KEY_WIFI_CREDENTIAL_REQUESTS, guest);
    }

    /**
     * Remove the Guest device from the list of devices that request WiFi credentials from this device
     * @param guest to share WiFi credentials with.
     */
    public void removeWifiCredentialRequest(Device guest) {
        removeDevice(KEY_WIFI_CREDENTIAL_REQUESTS, guest);
    }

    /**
     * Remove the Guest device from the list of devices that will get WiFi credentials from
     * this Neighbor device.
     * @param guest to no longer share WiFi credentials with
     */
    public void removeGrantWifiCredentialRequest(Device guest) {
        removeDevice(KEY_GRANT_WIFI_CREDENTIAL_REQUESTS, guest);
    }

    /**
     * Get the list of requests that ask for WiFi credentials from this device.
     * @return always an empty set.
     */
    public Set<Device> getInitiateWifiCredentialRequests() {
        return new HashSet<Device>();
    }

    /**
     * Request for WiFi credentials from this device.
     * @param initiator initiate a request for WiFi credentials from this Neighbor device.
     */
    public void requestInitiateWifiCredentialRequest(Device initiator) {
        addDevice(KEY_INITIATE_WIFI_CREDENTIAL_REQUESTS, initiator);
    }

    /**
     * Nullify the request for WiFi credentials from this device.
     * @param initiator old request to remove
     */
    public void removeInitiateWifiCredentialRequest(Device initiator) {
        removeDevice(KEY_INITIATE_WIFI_CREDENTIAL_REQUESTS, initiator);
    }

    /**
     * Any failure gives an empty set instead of an exception: a null cursor, no row, or a missing
     * column.
     */
    private Set<Device> queryDevices(String uuidsKey) {
        String uuids = null;
        String[] projection = {
                uuidsKey
        };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SETTINGS_URI, projection, null, null, null);
            cursor.moveToFirst();
            int colIndex = cursor.getColumnIndex(uuidsKey);
            uuids = cursor.getString(colIndex);
        } catch (Exception e) {
            Log.error(TAG, "Exception when query devices=" + uuidsKey, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return getDevices(uuids);
    }

    private boolean queryBoolean(String booleanKey) {
        String value = null;
        String[] projection = {
                booleanKey
        };

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SETTINGS_URI, projection, null, null, null);
            cursor.moveToFirst();
            int colIndex = cursor.getColumnIndex(booleanKey);
            value = cursor.getString(colIndex);
        } catch (Exception e) {
            Log.error(TAG, "Exception when query boolean=" + booleanKey, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only "true", in any letter case, gives true; a missing value or any other text gives
        // false.
        return value == null ? false : Boolean.valueOf(value).booleanValue();
    }

    private void updateBoolean(String booleanKey, boolean value) {
        ContentValues values = new ContentValues();
        values.put(booleanKey, value);
        // Unlike the reads, a provider failure here is not caught and reaches the caller.
        context.getContentResolver().update(SETTINGS_URI, values, null, null);
    }

    private Set<String> getUuids(String uuids) {
        Set<String> uuidSet = new HashSet<String>();
        if (!StringUtil.isEmpty(uuids)) {
            // Whitespace around commas is dropped and duplicates collapse, so "a , b,a" gives
            // {"a", "b"}. Inner empty entries survive as "", as in "a,,b".
            uuidSet.addAll(Arrays.asList(uuids.split("\\s*,\\s*")));
        }
        return uuidSet;
    }

    /**
     * Order follows HashSet iteration, not insertion. An empty set gives "".
     */
    private String convertToCommaSeparatedStrings(Set<String> uuids) {
        StringBuilder sb = new StringBuilder();
        for (String str : uuids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Unlike getUuids, this tokenizer keeps the spaces around commas but skips empty entries. A
     * uuid the registrar cannot resolve is skipped.
     */
    private Set<Device> getDevices(String uuids) {
        Set<Device> devices = new HashSet<Device>();
        if (uuids != null) {
            StringTokenizer tokenizer = new StringTokenizer(uuids, ",");

            Connection<Registrar.Iface, Registrar.Client> connection = null;
            try {
                // One connection serves all lookups and is closed in finally. If it fails, the
                // devices collected so far are returned. Exceptions other than ProtocolException
                // reach the caller.
                connection = WhisperLinkUtil.getRegistrarConnection();
                Registrar.Iface registrarClient = connection.getClient();
                while (tokenizer.hasMoreElements()) {
                    String uuid = tokenizer.nextToken();
                    try {
                        Device d = registrarClient.getDevice(uuid);
                        if (d != null) {
                            devices.add(d);
                        }
                    } catch (ProtocolException e) {
                        Log.debug(TAG, "Cannot obtain device from registrar with device uuid:" + uuid, e);
                    }
                }
            } catch (ProtocolException pe) {
                Log.error(TAG, "Error obtaining devices", pe);
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        }
        return devices;
    }

    private void addDevice(String uuidsKey, Device device) {
        modifyDeviceSet(uuidsKey, device, true);
    }

    private void removeDevice(String uuidsKey, Device device) {
        modifyDeviceSet(uuidsKey, device, false);
    }

    /**
     * The whole list is rewritten from what was read. A change stored elsewhere between the query
     * and the update is replaced, since nothing holds a lock across the two.
     */
    private void modifyDeviceSet(String uuidsKey, Device device, boolean addToSet) {
        String uuids = null;
        String[] projection = {
                uuidsKey
        };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SETTINGS_URI, projection, null, null, null);
            cursor.moveToFirst();
            int colIndex = cursor.getColumnIndex(uuidsKey);
            uuids = cursor.getString(colIndex);
        } catch (Exception e) {
            // After a failed read the set starts empty, so the update stores only this change,
            // replacing whatever was stored.
            Log.error(TAG, "Exception when query uuids=" + uuidsKey, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Set<String> uuidSet = getUuids(uuids);
        if (addToSet) {
            // Adding a uuid already present, or removing an absent one, leaves the set as it was.
            // A null device throws NullPointerException.
            uuidSet.add(device.getUuid());
        } else {
            uuidSet.remove(device.getUuid());
        }
        ContentValues values = new ContentValues();
        values.put(uuidsKey, convertToCommaSeparatedStrings(uuidSet));
        context.getContentResolver().update(SETTINGS_URI, values, null, null);
    }
}

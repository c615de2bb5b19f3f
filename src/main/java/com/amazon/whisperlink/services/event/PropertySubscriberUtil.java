package com.amazon.whisperlink.services.event;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.PropertySubscriptionInfo;
import com.amazon.whisperlink.service.event.PropertySubscriptionManager;
import com.amazon.whisperlink.service.event.ResultCode;
import com.amazon.whisperlink.service.event.SubscriptionReply;
import com.amazon.whisperlink.service.event.SubscriptionResult;
import com.amazon.whisperlink.service.event.SubscriptionResultReason;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WPENValidationUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.List;

import unnamed.ProtocolException;

/**
 * Helper class to subscribe to property updates from Property Broker service.
 */
public class PropertySubscriberUtil {
    private static final String TAG = "WPEN.PropertySubscriberUtil";

    /**
     * Subscribe to listener for value changes of properties.
     *
     * @param callback          Identification of subscriber
     * @param publisherDevice   Device hosting the publisher service who publishes the property.
     * @param publisher         Service who publishes the property.
     * @param properties        List of properties to be subscribed to as subscribers.
     * @param addSubMgrForRenew Automatically subscribes for renewal and creates a {@link WPENSubscriptionRenewer}
     * @return Subscription object holding the {@link SubscriptionReply} and, if set up, the {@link WPENSubscriptionRenewer}
     */
    @SuppressWarnings("resource")
    public static Subscription subscribe(DeviceCallback callback, Device publisherDevice, Description publisher, List<PropertySubscriptionInfo> properties, boolean addSubMgrForRenew) {
        // Logs all inputs before validation, so rejected calls can be traced back to their
        // parameters.
        Log.debug(TAG, "Subscribing to publisher :" + publisher + ": callback :" + WhisperLinkUtil.printDeviceCallback(callback) + ": publisher Device :" + WhisperLinkUtil.printDeviceUuid(publisherDevice) + ": properties :" + properties);

        SubscriptionReply reply = new SubscriptionReply();
        // The reply starts as NO_PROPERTIES_SUBSCRIBED so that early returns and failed calls
        // report that result. Only a completed remote call replaces the whole reply.
        reply.setResult(SubscriptionResult.NO_PROPERTIES_SUBSCRIBED);

        // Skip Subscription if any parameter has issues
        if (!WPENValidationUtil.isDeviceValid(publisherDevice) || !WPENValidationUtil.isPublisherValid(publisher) || !WPENValidationUtil.arePropertiesInfoValid(properties) || !WPENValidationUtil.isCallbackValid(callback)) {
            Log.error(TAG,
                    "subscribe: Invalid parameter(s). All Params : Device :" + WhisperLinkUtil.printDeviceUuid(publisherDevice) + ": Publisher :" + publisher + ": Properties Info :" + properties + ": callback :" + WhisperLinkUtil.printDeviceCallback(callback));

            reply.setReason(SubscriptionResultReason.INVALID_PARAMS);
            // The returned Subscription still records publisherDevice and publisher, even when
            // they are the parameters that failed validation.
            return new Subscription(reply, null, publisherDevice, publisher);
        }

        // This connection goes to publisherDevice, the device hosting the publisher. The
        // publisher-side helpers instead build their connections from a description alone.
        Connection<PropertySubscriptionManager.Iface, PropertySubscriptionManager.Client> conn = new Connection<>(publisherDevice, getPropertySubscriptionManagerDescription(),
                new PropertySubscriptionManager.Client.Factory());
        try {
            PropertySubscriptionManager.Iface client = conn.connect();
            reply = client.subscribeListener(publisher, callback, properties);

        } catch (WPTException ex) {
            Log.error(TAG, "Failed to subscribe callback, reason=" + ex.getType());
            // On either failure the reply keeps NO_PROPERTIES_SUBSCRIBED and its reason becomes
            // DEVICE_UNREACHABLE, which is how callers tell a network failure apart from
            // INVALID_PARAMS.
            reply.setReason(SubscriptionResultReason.DEVICE_UNREACHABLE);
        } catch (ProtocolException tex) {
            Log.error(TAG, "Failed to subscribe callback", tex);
            reply.setReason(SubscriptionResultReason.DEVICE_UNREACHABLE);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }

        // result and reason are each logged only when present, because a reply from the remote
        // call may leave them unset.
        Log.info(TAG, "Obtained Subscription reply :" + reply + ": result :" + (reply.result != null ? reply.result.getValue() : null) + ": reason :"
                + (reply.reason != null ? reply.reason.getValue() : null));
        WPENSubscriptionRenewer subscriptionRenewer = null;
        // A renewer is created only when the caller asked for one and the reply reports both
        // ALL_PROPERTIES_SUBSCRIBED and ALL_PROPERTIES_AVAILABLE. Any partial result comes back
        // without a renewer even when addSubMgrForRenew is true, so the caller must renew through
        // renewSubscription.
        if (addSubMgrForRenew && reply != null && SubscriptionResult.ALL_PROPERTIES_SUBSCRIBED.equals(reply.result) && SubscriptionResultReason.ALL_PROPERTIES_AVAILABLE.equals(reply.reason)) {
            Log.info(TAG, "Settting up subscription manager automatically");
            // The renewer is seeded with the subscription id and the expiry time taken from this
            // reply.
            subscriptionRenewer = new WPENSubscriptionRenewer(reply.subscriptionId, reply.expirationTimeInMillis, publisherDevice, true);
        }


        return new Subscription(reply, subscriptionRenewer, publisherDevice, publisher);
    }

    /**
     * @see {@link #subscribe(DeviceCallback, Device, Description, List, boolean)}
     * @param idSuffix suffix unique to the source app for identifying the property.
     */
    public static Subscription subscribe(DeviceCallback callback, Device publisherDevice, Description publisher, String idSuffix, List<PropertySubscriptionInfo> properties,
                                         boolean addSubMgrForRenew) {
        Subscription result;
        // The publisher is validated before the copy, because the copy and getWPENId both read it.
        // An invalid publisher gets the same INVALID_PARAMS reply as in the list overload.
        if (!WPENValidationUtil.isPublisherValid(publisher)) {
            Log.error(TAG, "subscribe: Invalid Publisher :" + publisher);

            SubscriptionReply reply = new SubscriptionReply();
            reply.setResult(SubscriptionResult.NO_PROPERTIES_SUBSCRIBED);
            reply.setReason(SubscriptionResultReason.INVALID_PARAMS);

            result = new Subscription(reply, null, publisherDevice, publisher);
        } else {
            Description description = new Description(publisher);
            description.sid = WhisperLinkUtil.getWPENId(description.sid, idSuffix);
            // The rewritten description is validated again inside, together with the device, the
            // properties and the callback.
            result = subscribe(callback, publisherDevice, description, properties, addSubMgrForRenew);
        }

        return result;
    }

    /**
     * Subscribe to listener for value changes of a property.
     *
     * @param callback          Identification of subscriber
     * @param publisherDevice   Device hosting the publisher service who publishes the property.
     * @param publisher         Service who publishes the property.
     * @param property          Property to be subscribed to as subscribers.
     * @param addSubMgrForRenew Automatically subscribes for renewal and creates a {@link WPENSubscriptionRenewer}
     * @return Subscription object holding the {@link SubscriptionReply} and, if set up, the {@link WPENSubscriptionRenewer}
     */
    @SuppressWarnings("resource")
    public static Subscription subscribe(DeviceCallback callback, Device publisherDevice, Description publisher, PropertySubscriptionInfo property, boolean addSubMgrForRenew) {
        // A single subscription info is wrapped in a list and goes through the same validation and
        // connection path as the list overload.
        List<PropertySubscriptionInfo> properties = new ArrayList<>();
        properties.add(property);
        return subscribe(callback, publisherDevice, publisher, properties, addSubMgrForRenew);
    }

    /**
     * @see {@link #subscribe(DeviceCallback, Device, Description, PropertySubscriptionInfo, boolean)}
     * @param idSuffix suffix unique to the source app for identifying the property.
     */
    public static Subscription subscribe(DeviceCallback callback, Device publisherDevice, Description publisher, String idSuffix, PropertySubscriptionInfo property,
                                         boolean addSubMgrForRenew) {
        Subscription result;
        // Same early rejection as the list overload with idSuffix: no copy is made and no
        // connection is opened.
        if (!WPENValidationUtil.isPublisherValid(publisher)) {
            Log.error(TAG, "subscribe: Invalid Publisher :" + publisher);

            SubscriptionReply reply = new SubscriptionReply();
            reply.setResult(SubscriptionResult.NO_PROPERTIES_SUBSCRIBED);
            reply.setReason(SubscriptionResultReason.INVALID_PARAMS);

            result = new Subscription(reply, null, publisherDevice, publisher);
        } else {
            // Only the copy's sid changes. The caller's publisher keeps its own sid.
            Description description = new Description(publisher);
            description.sid = WhisperLinkUtil.getWPENId(description.sid, idSuffix);
            result = subscribe(callback, publisherDevice, description, property, addSubMgrForRenew);
        }

        return result;
    }

    /**
     * Subscribe to listener for value changes of all Property Broker Properties
     *
     * @param callback          Identification of subscriber
     * @param publisherDevice   Device hosting the publisher service who publishes the property.
     * @param publisher         Service who publishes the property.
     * @param addSubMgrForRenew Automatically subscribes for renewal and creates a {@link WPENSubscriptionRenewer}
     * @return Subscription object holding the {@link SubscriptionReply} and, if set up, the {@link WPENSubscriptionRenewer}
     */
    public static Subscription subscribeToAllProperties(DeviceCallback callback, Device publisherDevice, Description publisher, boolean addSubMgrForRenew) {
        // The whole request is a single PropertySubscriptionInfo carrying this fixed name, not a
        // list of actual property names.
        return subscribe(callback, publisherDevice, publisher, new PropertySubscriptionInfo("com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES"), addSubMgrForRenew);
    }

    /**
     * @see {@link #subscribeToAllProperties(DeviceCallback, Device, Description, boolean)}
     * @param idSuffix suffix unique to the source app for identifying the property.
     */
    public static Subscription subscribeToAllProperties(DeviceCallback callback, Device publisherDevice, Description publisher, String idSuffix, boolean addSubMgrForRenew) {
        // Same fixed name as the overload above. The publisher's sid is rewritten with idSuffix
        // before subscribing.
        return subscribe(callback, publisherDevice, publisher, idSuffix, new PropertySubscriptionInfo("com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES"), addSubMgrForRenew);
    }

    /**
     * Asks for renewing a subscription.
     *
     * @param publisherDevice Device of the service who publishes the property.
     * @param subscriptionId  ID of the subscription received during {@link PropertySubscriberUtil#subscribe(DeviceCallback, Device, Description, PropertySubscriptionInfo, boolean)}
     * @return {@link SubscriptionReply}, or null if the request failed
     */
    @SuppressWarnings("resource")
    public static SubscriptionReply renewSubscription(Device publisherDevice, String subscriptionId) {
        SubscriptionReply ret;
        Connection<PropertySubscriptionManager.Iface, PropertySubscriptionManager.Client> conn = new Connection<>(publisherDevice, getPropertySubscriptionManagerDescription(),
                new PropertySubscriptionManager.Client.Factory());
        try {
            PropertySubscriptionManager.Iface client = conn.connect();
            // The value is returned from inside the try. The finally block still closes the
            // connection before the caller receives it.
            ret = client.renewSubscription(subscriptionId);
            return ret;

        } catch (WPTException ex) {
            Log.error(TAG, "Failed to subscription, reason=" + ex.getType());
        } catch (ProtocolException tex) {
            Log.error(TAG, "Failed to review subscription", tex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        // Reached only after a caught failure. Null means no reply was obtained, so callers must
        // check before reading its fields.
        return null;
    }

    /**
     * Cancels a subscription.
     *
     * @param publisherDevice Device of the service who publishes the property.
     * @param subscriptionId  ID of the subscription received during {@link PropertySubscriberUtil#subscribe(DeviceCallback, Device, Description, PropertySubscriptionInfo, boolean)}
     * @return {@link ResultCode}
     */
    @SuppressWarnings("resource")
    public static ResultCode cancelSubscription(Device publisherDevice, String subscriptionId) {
        // Preset so that both failure paths return UNSUCCESSFUL instead of null.
        ResultCode ret = ResultCode.UNSUCCESSFUL;
        Connection<PropertySubscriptionManager.Iface, PropertySubscriptionManager.Client> conn = new Connection<>(publisherDevice, getPropertySubscriptionManagerDescription(),
                new PropertySubscriptionManager.Client.Factory());
        try {
            PropertySubscriptionManager.Iface client = conn.connect();
            // A completed call returns whatever code the manager reports, which may itself be
            // UNSUCCESSFUL.
            ret = client.cancelSubscription(subscriptionId);
            return ret;

        } catch (WPTException ex) {
            Log.error(TAG, "Failed to cancel subscription, reason=" + ex.getType());
        } catch (ProtocolException tex) {
            Log.error(TAG, "Failed to cancel subscription", tex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        return ret;
    }

    /**
     * Gets the description of the Property Subscription Manager service.
     *
     * @return Generic description of Property Subscription Manager Service
     */
    public static Description getPropertySubscriptionManagerDescription() {
        Description desc = new Description();
        desc.sid = "amzn.wpen.sub";
        // ALL access level, because subscription manager connections are opened on
        // publisherDevice, which the caller supplies.
        desc.accessLevel = AccessLevel.ALL.getValue();
        return desc;
    }
}

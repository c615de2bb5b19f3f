package com.amazon.whisperlink.services.event;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertyBroker;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.List;

import unnamed.ProtocolException;

/**
 * Helper class to register properties with the Property Broker service or update the properties in Property Broker.
 */
public class PropertyPublisherUtil {
    private static final String TAG = "WPEN.PropertyPublisherUtil";

    /**
     * Gets the description of the Property Broker service. This method is needed for constructing connections. The description has AccessLevel.LOCAL.
     *
     * @return Generic description of Property Broker Service
     */
    public static Description getPropertyBrokerServiceDescription() {
        // A new Description is built on every call, so a caller changing the returned object does
        // not affect later connections.
        Description desc = new Description();
        desc.sid = "amzn.wpen.brok";
        // The broker description uses the LOCAL access level, whereas the subscription manager
        // description uses ALL.
        desc.accessLevel = AccessLevel.LOCAL.getValue();
        return desc;
    }

    /**
     * Updates the given property on the Property Broker.
     *
     * @param publisher Service that is publishing the property.
     * @param property  Property to update.
     */
    public static void propertyChanged(Description publisher, Property property) {
        // Overloads without a device argument use WhisperLinkUtil.getLocalDevice(false) as the
        // originating device.
        propertyChanged(publisher, property, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * Updates the given property on the Property Broker.
     *
     * @param publisher             Service that is publishing the property.
     * @param property              Property to update.
     * @param originatingDeviceInfo Originating device.
     */
    public static void propertyChanged(Description publisher, Property property, Device originatingDeviceInfo) {
        // A single property is wrapped in a one-element list so that it goes through the list
        // method's empty check and connection handling.
        ArrayList<Property> properties = new ArrayList<>(1);
        properties.add(property);

        propertiesChanged(publisher, properties, originatingDeviceInfo);
    }

    /**
     * @see {@link #propertyChanged(Description, Property)}
     * @param publisher Service that is publishing the property.
     * @param idSuffix  suffix unique to the source app for identifying the property.
     * @param property  Property to update.
     */
    public static void propertyChanged(Description publisher, String idSuffix, Property property) {
        propertyChanged(publisher, idSuffix, property, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * @see {@link #propertyChanged(Description, Property)}
     * @param publisher             Service that is publishing the property.
     * @param idSuffix              suffix unique to the source app for identifying the property.
     * @param property              Property to update.
     * @param originatingDeviceInfo Originating device.
     */
    public static void propertyChanged(Description publisher, String idSuffix, Property property, Device originatingDeviceInfo) {
        // The idSuffix overloads copy publisher and change only the copy's sid, so the caller's
        // Description keeps its sid. The broker sees the sid that getWPENId builds from the
        // original sid and idSuffix.
        Description description = new Description(publisher);
        description.sid = WhisperLinkUtil.getWPENId(description.sid, idSuffix);

        ArrayList<Property> properties = new ArrayList<>(1);
        properties.add(property);
        // The copied description with the rewritten sid is what reaches the broker. publisher
        // itself is never sent on this path.
        propertiesChanged(description, properties, originatingDeviceInfo);
    }

    /**
     * Updates the given properties on the Property Broker.
     *
     * @param publisher  Service that is publishing the property.
     * @param properties List of properties to update.
     */
    public static void propertiesChanged(Description publisher, List<Property> properties) {
        propertiesChanged(publisher, properties, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * Updates the given properties on the Property Broker.
     *
     * @param publisher             Service that is publishing the property.
     * @param properties            List of properties to update.
     * @param originatingDeviceInfo Originating device.
     */
    @SuppressWarnings("resource")
    public static void propertiesChanged(Description publisher, List<Property> properties, Device originatingDeviceInfo) {
        // A null or empty list is logged and dropped before any connection opens, so the broker
        // never receives an empty update. Only this publish path checks for this; the registration
        // paths send whatever list they are given.
        if (properties == null || properties.size() == 0) {
            Log.error(TAG, "Properties are present. Skipping update.");
            return;
        }

        // Each call opens its own connection to the broker and closes it before returning. No
        // connection is shared or reused between calls.
        Connection<PropertyBroker.Iface, PropertyBroker.Client> conn = new Connection<>(getPropertyBrokerServiceDescription(), new PropertyBroker.Client.Factory());
        try {
            // connect() and the remote call sit in one try, so a failure at either step lands in
            // the same catch blocks.
            PropertyBroker.Iface client = conn.connect();
            client.publisherPropertiesChanged(publisher, properties, originatingDeviceInfo);
        } catch (WPTException ex) {
            Log.error(TAG, "Connection failed when connecting to Property Broker when updating properties, reason=" + ex.getType());
        } catch (ProtocolException tex) {
            Log.error(TAG, "Exception when connecting to Property Broker to update properties, service=" + publisher.sid);

        } finally {
            // Runs on every path, including when connect() throws, so the connection is released
            // however the call ends.
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * @see {@link #propertiesChanged(Description, List)}
     * @param publisher  Service that is publishing the property.
     * @param idSuffix   suffix unique to the source app for identifying the property.
     * @param properties List of properties to update.
     */
    public static void propertiesChanged(Description publisher, String idSuffix, List<Property> properties) {
        propertiesChanged(publisher, idSuffix, properties, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * @see {@link #propertiesChanged(Description, List)}
     * @param publisher             Service that is publishing the property.
     * @param idSuffix              suffix unique to the source app for identifying the property.
     * @param properties            List of properties to update.
     * @param originatingDeviceInfo Originating device.
     */
    public static void propertiesChanged(Description publisher, String idSuffix, List<Property> properties, Device originatingDeviceInfo) {
        Description description = new Description(publisher);
        // Same sid rewrite on a copy. The caller's publisher is left unchanged.
        description.sid = WhisperLinkUtil.getWPENId(description.sid, idSuffix);
        // The sid is rewritten before the list is checked, so a null or empty list is still
        // dropped afterwards without any broker call.
        propertiesChanged(description, properties, originatingDeviceInfo);
    }

    /**
     * Removes all properties of a service from the Property Broker Service.
     *
     * @param publisher Description of the service to deregister
     */
    public static void deregisterAllProperties(Description publisher) {
        deregisterAllProperties(publisher, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * Removes all properties of a service from the Property Broker Service.
     *
     * @param publisher      Description of the service to deregister
     * @param publisherInfo  Device Info pertaining to the particular service registering property
     */
    @SuppressWarnings("resource")
    public static void deregisterAllProperties(Description publisher, Device publisherInfo) {
        // Deregistration always contacts the broker. There is no input check before the connection
        // opens.
        Connection<PropertyBroker.Iface, PropertyBroker.Client> conn = new Connection<>(getPropertyBrokerServiceDescription(), new PropertyBroker.Client.Factory());
        try {
            PropertyBroker.Iface client = conn.connect();
            // With the idSuffix overloads, only properties under the rewritten sid are targeted.
            // Properties under the plain sid are left alone.
            client.deregisterAllProperties(publisher, publisherInfo);
        } catch (WPTException ex) {
            Log.error(TAG, "Connection failed when deregister properties from service, service=" + publisher.sid + ", reason=" + ex.getType());
        } catch (ProtocolException tex) {
            Log.error(TAG, "Failed to deregister properties from service, service=" + publisher.sid);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * @see {@link #deregisterAllProperties(Description)}
     * @param publisher Description of the service to deregister
     * @param idSuffix  suffix unique to the source app for identifying the property.
     */
    public static void deregisterAllProperties(Description publisher, String idSuffix) {
        deregisterAllProperties(publisher, idSuffix, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * @see {@link #deregisterAllProperties(Description)}
     * @param publisher     Description of the service to deregister
     * @param idSuffix      suffix unique to the source app for identifying the property.
     * @param publisherInfo Device Info pertaining to the particular service registering property
     */
    public static void deregisterAllProperties(Description publisher, String idSuffix, Device publisherInfo) {
        Description description = new Description(publisher);
        // Rewrites the sid on a copy, so deregistration applies to the suffixed id and not to the
        // caller's plain sid.
        description.sid = WhisperLinkUtil.getWPENId(description.sid, idSuffix);
        deregisterAllProperties(description, publisherInfo);
    }

    /**
     * Register Property with only name.
     *
     * @param publisher    Description that owns this property
     * @param propertyName Name of the property
     */
    public static void registerPropertyWithName(Description publisher, String propertyName) {
        registerPropertyWithName(publisher, propertyName, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * Register Property with only name
     *
     * @param publisher     Description that owns this property
     * @param propertyName  Name of the property
     * @param publisherInfo Device Info pertaining to the particular service registering property
     */
    public static void registerPropertyWithName(Description publisher, String propertyName, Device publisherInfo) {
        // A null name is logged and nothing is sent to the broker.
        if (propertyName == null) {
            Log.warning(TAG, "Property Name cannot be null");
        } else {
            List<String> propertyNames = new ArrayList<>(1);
            propertyNames.add(propertyName);
            registerPropertiesWithName(publisher, propertyNames, publisherInfo);
        }
    }

    /**
     * @see {@link #registerPropertyWithName(Description, String)}
     * @param publisher     Description that owns this property
     * @param idSuffix      suffix unique to the source app for identifying the property.
     * @param propertyName  Name of the property
     */
    public static void registerPropertyWithName(Description publisher, String idSuffix, String propertyName) {
        registerPropertyWithName(publisher, idSuffix, propertyName, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * @see {@link #registerPropertyWithName(Description, String)}
     * @param publisher     Description that owns this property
     * @param idSuffix      suffix unique to the source app for identifying the property.
     * @param propertyName  Name of the property
     * @param publisherInfo Device Info pertaining to the particular service registering property
     */
    public static void registerPropertyWithName(Description publisher, String idSuffix, String propertyName, Device publisherInfo) {
        Description description = new Description(publisher);
        // The sid is rewritten on a copy before delegating, so the null-name check below still
        // applies to the rewritten description.
        description.sid = WhisperLinkUtil.getWPENId(description.sid, idSuffix);
        registerPropertyWithName(description, propertyName, publisherInfo);
    }

    /**
     * Register Properties with name only.
     *
     * @param publisher     Description that owns this property
     * @param propertyNames List of property names to register
     */
    public static void registerPropertiesWithName(Description publisher, List<String> propertyNames) {
        registerPropertiesWithName(publisher, propertyNames, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * Register Properties with name only.
     *
     * @param publisher     Description that owns this property
     * @param propertyNames List of property names to register
     * @param publisherInfo Device Info pertaining to the particular service registering property
     */
    public static void registerPropertiesWithName(Description publisher, List<String> propertyNames, Device publisherInfo) {
        ArrayList<Property> properties = new ArrayList<>();

        // A null list is logged and no broker call is made. An empty list still reaches
        // registerProperties and opens a connection.
        if (propertyNames == null) {
            Log.warning(TAG, "Property Names are null");
        } else {
            for (String propertyName : propertyNames) {
                // Registration by name only: each Property is created with a null value.
                properties.add(new Property(propertyName, null));
            }
            registerProperties(publisher, properties, publisherInfo);
        }
    }

    /**
     * @see {@link #registerPropertiesWithName(Description, List)}
     * @param publisher     Description that owns this property
     * @param idSuffix      suffix unique to the source app for identifying the property.
     * @param propertyNames List of property names to register
     */
    public static void registerPropertiesWithName(Description publisher, String idSuffix, List<String> propertyNames) {
        registerPropertiesWithName(publisher, idSuffix, propertyNames, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * @see {@link #registerPropertiesWithName(Description, List)}
     * @param publisher     Description that owns this property
     * @param idSuffix      suffix unique to the source app for identifying the property.
     * @param propertyNames List of property names to register
     * @param publisherInfo Device Info pertaining to the particular service registering property
     */
    public static void registerPropertiesWithName(Description publisher, String idSuffix, List<String> propertyNames, Device publisherInfo) {
        Description description = new Description(publisher);
        // Same copy-and-rewrite as the other idSuffix overloads. A null names list is still caught
        // in the delegated call.
        description.sid = WhisperLinkUtil.getWPENId(description.sid, idSuffix);
        registerPropertiesWithName(description, propertyNames, publisherInfo);
    }

    /**
     * Registers property with Property Broker Service. Publisher can call {@link #propertyChanged} to push updates of these properties.
     *
     * @param publisher  Description that owns this property.
     * @param properties List of properties to register.
     */
    public static void registerProperties(Description publisher, List<Property> properties) {
        registerProperties(publisher, properties, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * Registers property with Property Broker Service. Publisher can call {@link #propertyChanged} to push updates of these properties.
     *
     * @param publisher     Description that owns this property.
     * @param properties    List of properties to register.
     * @param publisherInfo Device Info pertaining to the particular service registering property
     */
    @SuppressWarnings("resource")
    public static void registerProperties(Description publisher, List<Property> properties, Device publisherInfo) {
        // Registration does no null or empty check on the list, unlike propertiesChanged. Whatever
        // list is passed goes to the broker as is.
        Connection<PropertyBroker.Iface, PropertyBroker.Client> conn = new Connection<>(getPropertyBrokerServiceDescription(), new PropertyBroker.Client.Factory());
        try {
            PropertyBroker.Iface client = conn.connect();
            // Failures here are only logged, and callers get no result to show whether
            // registration succeeded.
            client.registerProperties(publisher, properties, publisherInfo);
        } catch (WPTException ex) {
            Log.error(TAG, "Connection failed when register properties from service, service=" + publisher.sid + ", reason=" + ex.getType());
        } catch (ProtocolException tex) {
            Log.error(TAG, "Failed to register properties from service, service=" + publisher.sid);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * @see {@link #registerProperties(Description, List)}
     * @param publisher  Description that owns this property.
     * @param idSuffix   suffix unique to the source app for identifying the property.
     * @param properties List of properties to register.
     */
    public static void registerProperties(Description publisher, String idSuffix, List<Property> properties) {
        registerProperties(publisher, idSuffix, properties, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * @see {@link #registerProperties(Description, List)}
     * @param publisher     Description that owns this property.
     * @param idSuffix      suffix unique to the source app for identifying the property.
     * @param properties    List of properties to register.
     * @param publisherInfo Device Info pertaining to the particular service registering property
     */
    public static void registerProperties(Description publisher, String idSuffix, List<Property> properties, Device publisherInfo) {
        Description description = new Description(publisher);
        // The suffixed sid is the one the broker records, so later updates must use the same
        // idSuffix to target these properties.
        description.sid = WhisperLinkUtil.getWPENId(description.sid, idSuffix);
        registerProperties(description, properties, publisherInfo);
    }

    /**
     * Register Property to the Property Broker Service
     *
     * @param publisher    Description that owns this property
     * @param propertyItem Singular Property Object
     */
    public static void registerProperty(Description publisher, Property propertyItem) {
        registerProperty(publisher, propertyItem, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * Register Property to the Property Broker Service
     *
     * @param publisher     Description that owns this property
     * @param propertyItem  Singular Property Object
     * @param publisherInfo Device which owns the given publisher Info
     */
    public static void registerProperty(Description publisher, Property propertyItem, Device publisherInfo) {
        // One-element list so that a single property shares registerProperties' connection and
        // error handling.
        List<Property> list = new ArrayList<>();
        list.add(propertyItem);
        registerProperties(publisher, list, publisherInfo);
    }

    /**
     * @see {@link #registerProperty(Description, Property)}
     * @param publisher    Description that owns this property.
     * @param idSuffix     suffix unique to the source app for identifying the property.
     * @param propertyItem Property object to register.
     */
    public static void registerProperty(Description publisher, String idSuffix, Property propertyItem) {
        registerProperty(publisher, idSuffix, propertyItem, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * @see {@link #registerProperty(Description, Property)}
     * @param publisher     Description that owns this property.
     * @param idSuffix      suffix unique to the source app for identifying the property.
     * @param propertyItem  Property object to register.
     * @param publisherInfo Device which owns the given publisher Info
     */
    public static void registerProperty(Description publisher, String idSuffix, Property propertyItem, Device publisherInfo) {
        Description description = new Description(publisher);
        // Copy with a rewritten sid, followed by the same single-element wrapping as the overload
        // without a suffix.
        description.sid = WhisperLinkUtil.getWPENId(description.sid, idSuffix);

        List<Property> properties = new ArrayList<>(1);
        properties.add(propertyItem);
        registerProperties(description, properties, publisherInfo);
    }

    /**
     * Register extended properties to the Property Broker Service.
     *
     * @param publisher  Description that owns this property
     * @param properties List of properties for registration
     */
    public static void registerExtendedProperties(Description publisher, List<Property> properties) {
        registerExtendedProperties(publisher, properties, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * Register extended properties to the Property Broker Service.
     *
     * @param publisher     Description that owns this property
     * @param properties    List of properties for registration
     * @param publisherInfo Device which owns the given publisher Info
     */
    @SuppressWarnings("resource")
    public static void registerExtendedProperties(Description publisher, List<Property> properties, Device publisherInfo) {
        // Same connect, call, log and close pattern as registerProperties, but it calls
        // registerExtendedProperties on the broker.
        Connection<PropertyBroker.Iface, PropertyBroker.Client> conn = new Connection<>(getPropertyBrokerServiceDescription(), new PropertyBroker.Client.Factory());
        try {
            PropertyBroker.Iface client = conn.connect();
            // Errors from this call are handled exactly as in registerProperties: logged and not
            // rethrown.
            client.registerExtendedProperties(publisher, properties, publisherInfo);
        } catch (WPTException ex) {
            Log.error(TAG, "Connection failed when register properties from service, service=" + publisher.sid + ", reason=" + ex.getType());
        } catch (ProtocolException tex) {
            Log.error(TAG, "Failed to register properties from service, service=" + publisher.sid);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * @see {@link #registerExtendedProperties(Description, List)}
     * @param publisher  Description that owns this property.
     * @param idSuffix   suffix unique to the source app for identifying the property.
     * @param properties List of extended properties to register.
     */
    public static void registerExtendedProperties(Description publisher, String idSuffix, List<Property> properties) {
        registerExtendedProperties(publisher, idSuffix, properties, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * @see {@link #registerExtendedProperties(Description, List)}
     * @param publisher     Description that owns this property.
     * @param idSuffix      suffix unique to the source app for identifying the property.
     * @param properties    List of extended properties to register.
     * @param publisherInfo Device Info pertaining to the particular service registering property
     */
    public static void registerExtendedProperties(Description publisher, String idSuffix, List<Property> properties, Device publisherInfo) {
        Description description = new Description(publisher);
        // The rewrite happens on a copy. The caller's description is not modified.
        description.sid = WhisperLinkUtil.getWPENId(description.sid, idSuffix);
        registerExtendedProperties(description, properties, publisherInfo);
    }

    /**
     * Register ExtendedProperty with only name.
     *
     * @param publisher    Description that owns this property
     * @param propertyName Name of the ExtendedProperty
     */
    public static void registerExtendedPropertyWithName(Description publisher, String propertyName) {
        registerExtendedPropertyWithName(publisher, propertyName, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * Register ExtendedProperty with only name
     *
     * @param publisher     Description that owns this property
     * @param propertyName  Name of the ExtendedProperty
     * @param publisherInfo Device which owns the given publisher Info
     */
    public static void registerExtendedPropertyWithName(Description publisher, String propertyName, Device publisherInfo) {
        // A null name is logged and no broker call is made.
        if (propertyName == null) {
            Log.warning(TAG, "Property Name cannot be null");
        } else {
            List<String> propertyNames = new ArrayList<>(1);
            propertyNames.add(propertyName);
            registerExtendedPropertiesWithName(publisher, propertyNames, publisherInfo);
        }
    }

    /**
     * @see {@link #registerExtendedPropertyWithName(Description, String)}
     * @param publisher     Description that owns this property
     * @param idSuffix      suffix unique to the source app for identifying the property.
     * @param propertyName  Name of the ExtendedProperty
     */
    public static void registerExtendedPropertyWithName(Description publisher, String idSuffix, String propertyName) {
        registerExtendedPropertyWithName(publisher, idSuffix, propertyName, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * @see {@link #registerExtendedPropertyWithName(Description, String)}
     * @param publisher     Description that owns this property
     * @param idSuffix      suffix unique to the source app for identifying the property.
     * @param propertyName  Name of the ExtendedProperty
     * @param publisherInfo Device Info pertaining to the particular service registering property
     */
    public static void registerExtendedPropertyWithName(Description publisher, String idSuffix, String propertyName, Device publisherInfo) {
        Description description = new Description(publisher);
        // The rewritten copy then goes through the null-name check in the three-argument overload.
        description.sid = WhisperLinkUtil.getWPENId(description.sid, idSuffix);
        registerExtendedPropertyWithName(description, propertyName, publisherInfo);
    }

    /**
     * Register ExtendedProperties with name only.
     *
     * @param publisher     Description that owns this property
     * @param propertyNames List of ExtendedProperty names to register
     */
    public static void registerExtendedPropertiesWithName(Description publisher, List<String> propertyNames) {
        registerExtendedPropertiesWithName(publisher, propertyNames, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * Register ExtendedProperties with name only.
     *
     * @param publisher     Description that owns this property
     * @param propertyNames List of ExtendedProperty names to register
     * @param publisherInfo Device Info pertaining to the particular service registering property
     */
    public static void registerExtendedPropertiesWithName(Description publisher, List<String> propertyNames, Device publisherInfo) {
        ArrayList<Property> properties = new ArrayList<>();

        // A null list is logged and nothing is sent to the broker.
        if (propertyNames == null) {
            Log.warning(TAG, "Property Names are null");
        } else {
            for (String extPropertyName : propertyNames) {
                // Null names are skipped here, while registerPropertiesWithName turns every entry
                // into a Property. If every name is null, an empty list is still sent to the
                // broker and a connection is still opened.
                if (extPropertyName != null) {
                    properties.add(new Property(extPropertyName, null));
                }
            }
            registerExtendedProperties(publisher, properties, publisherInfo);
        }
    }

    /**
     * @see {@link #registerExtendedPropertiesWithName(Description, List)}
     * @param publisher     Description that owns this property
     * @param idSuffix      suffix unique to the source app for identifying the property.
     * @param propertyNames List of ExtendedProperty names to register
     */
    public static void registerExtendedPropertiesWithName(Description publisher, String idSuffix, List<String> propertyNames) {
        registerExtendedPropertiesWithName(publisher, idSuffix, propertyNames, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * @see {@link #registerExtendedPropertiesWithName(Description, List)}
     * @param publisher     Description that owns this property
     * @param idSuffix      suffix unique to the source app for identifying the property.
     * @param propertyNames List of ExtendedProperty names to register
     * @param publisherInfo Device Info pertaining to the particular service registering property
     */
    public static void registerExtendedPropertiesWithName(Description publisher, String idSuffix, List<String> propertyNames, Device publisherInfo) {
        Description description = new Description(publisher);
        // Same sid rewrite on a copy before the names are filtered and sent.
        description.sid = WhisperLinkUtil.getWPENId(description.sid, idSuffix);
        registerExtendedPropertiesWithName(description, propertyNames, publisherInfo);
    }

    /**
     * Register an extended property to the Property Broker Service
     *
     * @param publisher    Description that owns this property
     * @param idSuffix     suffix unique to the source app for identifying the property.
     * @param propertyItem Singular ExtendedProperty Object
     */
    public static void registerExtendedProperty(Description publisher, String idSuffix, Property propertyItem) {
        registerExtendedProperty(publisher, idSuffix, propertyItem, WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * @see {@link #registerExtendedProperty(Description, String, Property)}
     * @param publisher     Description that owns this property.
     * @param idSuffix      suffix unique to the source app for identifying the property.
     * @param propertyItem  ExtendedProperty object to register.
     * @param publisherInfo Device Info pertaining to the particular service registering property
     */
    public static void registerExtendedProperty(Description publisher, String idSuffix, Property propertyItem, Device publisherInfo) {
        Description description = new Description(publisher);
        // The copy carries the suffixed sid, and the single property is sent as a one-element
        // list.
        description.sid = WhisperLinkUtil.getWPENId(description.sid, idSuffix);

        List<Property> properties = new ArrayList<>(1);
        properties.add(propertyItem);

        registerExtendedProperties(description, properties, publisherInfo);
    }
}

/*
 * Stores an insertion-ordered map from property keys to their latest values for each publisher
 * sid, all under the object's monitor. Registration creates or extends a publisher's map, change
 * notices update only keys already registered, and deregistration drops the publisher.
 * getProperties hands out copies. createServices pairs this broker with a
 * PropertySubscriptionManagerService that reads from it.
 */
package com.amazon.whisperlink.services.event;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertyBroker;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.ServiceProcessor;

/**
 * The local property broker (system service "amzn.wpen.brok"): keeps each publisher's registered
 * properties and their latest values, which the subscription manager hands to subscribers.
 */
public class PropertyBrokerService extends DefaultSystemService implements PropertyBroker.Iface {
    /**
     * Keyed by the publisher's sid; the inner maps are LinkedHashMaps, so subscribers see
     * properties in registration order.
     */
    private final Map<String, Map<String, String>> properties = new HashMap<String, Map<String, String>>();

    /** The broker and the subscription manager on its properties, by sid. */
    public static Map<String, DefaultSystemService> createServices() {
        PropertyBrokerService broker = new PropertyBrokerService();
        Map<String, DefaultSystemService> services = new HashMap<String, DefaultSystemService>();
        services.put(broker.getDescription().getSid(), broker);
        // The manager is given this broker instance, so its replies reflect the values stored
        // here.
        DefaultSystemService manager = new PropertySubscriptionManagerService(broker);
        services.put(manager.getDescription().getSid(), manager);
        return services;
    }

    @Override
    public Description getSystemServiceDescription() {
        return PropertyPublisherUtil.getPropertyBrokerServiceDescription();
    }

    @Override
    public ServiceProcessor createProcessor() {
        return new PropertyBroker.Processor<PropertyBroker.Iface>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public synchronized void registerProperties(Description publisher, List<Property> props, Device publisherDevice) {
        // Registering again under the same sid adds to the existing map rather than replacing it;
        // a key registered twice keeps its first position and takes the later value.
        Map<String, String> values = properties.get(publisher.getSid());
        if (values == null) {
            values = new LinkedHashMap<String, String>();
            properties.put(publisher.getSid(), values);
        }
        for (Property p : props) {
            values.put(p.getKey(), p.value);
        }
    }

    @Override
    public void registerExtendedProperties(Description publisher, List<Property> props, Device publisherDevice) {
        // Extended properties are stored exactly like ordinary ones.
        registerProperties(publisher, props, publisherDevice);
    }

    /** Only registered properties of a registered publisher take the new values. */
    @Override
    public synchronized void publisherPropertiesChanged(Description publisher, List<Property> props, Device originatingDevice) {
        Map<String, String> values = properties.get(publisher.getSid());
        if (values != null) {
            for (Property p : props) {
                // Unknown keys in a change notice are ignored: changing "b" when only "a" was
                // registered leaves the map holding only "a".
                if (values.containsKey(p.getKey())) {
                    values.put(p.getKey(), p.value);
                }
            }
        }
    }

    @Override
    public synchronized void deregisterAllProperties(Description publisher, Device publisherDevice) {
        properties.remove(publisher.getSid());
    }

    /** A copy of the publisher's properties, or null when it registered none. */
    synchronized Map<String, String> getProperties(String publisherSid) {
        Map<String, String> values = properties.get(publisherSid);
        // Copying under the lock lets callers read the values without holding the broker's monitor
        // and without seeing later changes.
        return values == null ? null : new LinkedHashMap<String, String>(values);
    }
}

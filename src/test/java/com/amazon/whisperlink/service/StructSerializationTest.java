/*
 * Round-trips the service structs through each of the three protocols in PROTOCOLS, writing into a
 * byte array and reading back into a fresh instance. write and read wrap a StreamTransport over
 * in-memory streams in a protocol built by the given factory, so each test loops once per
 * protocol. device and description build fully populated fixtures, which ServiceCallTest also
 * uses. Two more tests hand-write a struct with unexpected fields to check they are skipped, and
 * cut a valid encoding short to check the read fails with END_OF_FILE.
 */
package com.amazon.whisperlink.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.service.activity.ActivityProviderSubscription;
import com.amazon.whisperlink.service.activity.ActivityRegistrarSubscription;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.SubscriptionCode;
import com.amazon.whisperlink.service.data.Session;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.SubscriptionReply;
import com.amazon.whisperlink.service.event.SubscriptionResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.Function;

import org.junit.Test;

import unnamed.BinaryProtocol;
import unnamed.CompactProtocol;
import unnamed.FieldDescriptor;
import unnamed.JsonProtocol;
import unnamed.ListMetadata;
import unnamed.Protocol;
import unnamed.ReadWriteStruct;
import unnamed.StreamTransport;
import unnamed.StructDescriptor;
import unnamed.Transport;
import unnamed.TransportException;

public class StructSerializationTest {
    /**
     * Factories rather than instances, since each protocol wraps one transport and every write or
     * read needs its own.
     */
    private static final Function<Transport, Protocol>[] PROTOCOLS = protocols();

    @SuppressWarnings("unchecked")
    private static Function<Transport, Protocol>[] protocols() {
        // Java cannot create a generic array directly, so a raw Function array is cast under the
        // suppressed warning.
        return new Function[] {
            (Function<Transport, Protocol>) BinaryProtocol::new,
            (Function<Transport, Protocol>) CompactProtocol::new,
            (Function<Transport, Protocol>) JsonProtocol::new};
    }

    static byte[] write(Function<Transport, Protocol> p, ReadWriteStruct s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The struct writes through a protocol over the in-memory stream, and the collected bytes
        // are returned.
        s.write(p.apply(new StreamTransport(out)));
        return out.toByteArray();
    }

    static <T extends ReadWriteStruct> T read(Function<Transport, Protocol> p, byte[] bytes, T into) {
        // Fills the caller's empty instance and returns it, so the result keeps the caller's type.
        into.read(p.apply(new StreamTransport(new ByteArrayInputStream(bytes))));
        return into;
    }

    /**
     * Optional members are set too (extended info with a capability entry, an account hint, a
     * route) so round trips cover nested maps and structs.
     */
    static Device device(String uuid) {
        Device d = new Device();
        d.setUuid(uuid);
        d.setFriendlyName("Living room");
        d.setDeviceType(DeviceType.SET_TOP_BOX.getValue());
        d.setExtProtocolVersion(2);
        Route r = new Route();
        r.setIpv4("10.0.0.2");
        r.setUnsecurePort(4000);
        d.putToRoutes("inet", r);
        ExtendedInfo info = new ExtendedInfo("TV", "stick", "Maker", "M1", "7", "1");
        info.setCapabilities(new Dictionary());
        info.getCapabilities().putToEntries("k", "v");
        d.setExInfo(info);
        d.setAccountHint("acct");
        return d;
    }

    static Description description(String sid) {
        // setMinSupportedVersion adds an optional field beyond those the constructor sets.
        Description d = new Description(sid, "Player", 2, 0, 1, (short) 3);
        d.setMinSupportedVersion((short) 1);
        return d;
    }

    @Test
    public void structsRoundTripThroughEachProtocol() {
        // The set includes nested structs, a property with a null value, a null field in
        // SubscriptionReply, enum-valued fields and 64-bit numbers such as 1234567890123L.
        ReadWriteStruct[] structs = {
            device("uuid-1"), description("amzn.thin.pl"), device("uuid-1").getRoutes().get("inet"),
            new ConnectionInfo(device("a"), device("b"), "hash", 1), device("x").getExInfo(),
            new Session(7, "key", 1234567890123L, new DeviceCallback(device("c"), description("cb"))),
            new SubscriptionReply("sub", 99L, SubscriptionResult.FEW_PROPERTIES_SUBSCRIBED, null,
                    Arrays.asList(new Property("volume", "11"), new Property("muted", null))),
            new ActivityProviderSubscription("s", 5L, device("p")),
            new ActivityRegistrarSubscription(SubscriptionCode.FAILURE_NO_DEVICES_AVAILABLE, 6L),
            new BasicActivityKey("amzn.act")};
        for (Function<Transport, Protocol> p : PROTOCOLS) {
            for (ReadWriteStruct s : structs) {
                // newInstance gives an empty object of the same class to read into; the struct's
                // toString is the failure message.
                ReadWriteStruct back = read(p, write(p, s), newInstance(s));
                assertEquals(s.toString(), s, back);
            }
            DeviceServices services = new DeviceServices(device("d"), Arrays.asList(description("s1"), description("s2")));
            DeviceServices back = read(p, write(p, services), new DeviceServices());
            assertEquals(services.getDevice(), back.getDevice());
            assertEquals(services.getServices(), back.getServices());
        }
    }

    private static ReadWriteStruct newInstance(ReadWriteStruct s) {
        try {
            // Needs an accessible no-argument constructor on each struct class; any reflective
            // failure fails the test.
            return s.getClass().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void unknownFieldsAreSkipped() {
        for (Function<Transport, Protocol> p : PROTOCOLS) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Protocol w = p.apply(new StreamTransport(out));
            // A hand-written Route: an unknown field id 40, then the known id 2 written with
            // another type, then uri.
            w.writeStructBegin(new StructDescriptor("Route"));
            w.writeFieldBegin(new FieldDescriptor("future", (byte) 15, (short) 40));
            // The unknown field holds a whole nested Device, so skipping it must pass over nested
            // structs and maps, not just one value.
            w.writeListBegin(new ListMetadata((byte) 12, 1));
            device("nested").write(w);
            w.writeListEnd();
            w.writeFieldEnd();
            // a known id with another type is skipped too
            w.writeFieldBegin(new FieldDescriptor("ipv4", (byte) 8, (short) 2));
            w.writeI32(5);
            w.writeFieldEnd();
            w.writeFieldBegin(new FieldDescriptor("uri", (byte) 11, (short) 4));
            w.writeString("x://y");
            w.writeFieldEnd();
            w.writeFieldStop();
            w.writeStructEnd();
            // The read must pass over both mismatches and still pick up uri, leaving ipv4 unset.
            Route r = read(p, out.toByteArray(), new Route());
            assertEquals("x://y", r.getUri());
            assertNull(r.getIpv4());
        }
    }

    @Test
    public void truncatedStreamFailsWithEndOfFile() {
        for (Function<Transport, Protocol> p : PROTOCOLS) {
            byte[] bytes = write(p, device("u"));
            try {
                // Dropping the last 3 bytes cuts the encoding short for each protocol, so the
                // reader must reach the end of the stream and report END_OF_FILE.
                read(p, Arrays.copyOf(bytes, bytes.length - 3), new Device());
                fail("read a truncated struct");
            } catch (TransportException e) {
                assertEquals(TransportException.END_OF_FILE, e.getType());
            }
        }
    }
}

/*
 * Checks that struct bytes produced by Serializer decode back through MarshalHelper.readElement
 * into the same field values, and that MarshalHelper.readFields picks arguments out of a struct by
 * field id and type. Track's TFieldMetadata annotations drive the reflection-based marshalling,
 * and a field without one is neither sent nor restored. The Serializer tests read back through
 * BinaryProtocol, so Serializer's bytes must be in that encoding. The readFields test writes and
 * reads with CompactProtocol, so the two encodings are never mixed within a test.
 */
package com.amazon.whisperlink.thrift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperplay.thrift.TFieldMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.BinaryProtocol;
import unnamed.CompactProtocol;
import unnamed.Protocol;
import unnamed.StreamTransport;

/** Robolectric only for android.util.Log, which the SDK's Log writes to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MarshalHelperTest {
    /** A struct marshalled by reflection: annotated fields, one with a presence flag. */
    public static class Track {
        /**
         * Presence flags for primitive fields, which cannot be null. isSetIndex = 0 on durationMs
         * points at slot 0, so durationMs is only written while that flag is true, even when its
         * value is nonzero.
         */
        public boolean[] __isset_vector = new boolean[1];
        @TFieldMetadata(id = 1)
        public String title;
        @TFieldMetadata(id = 2, isSetIndex = 0)
        public long durationMs;
        @TFieldMetadata(id = 3)
        public List<String> tags;
        @TFieldMetadata(id = 4)
        public Map<String, Integer> counts;
        @TFieldMetadata(id = 5)
        public byte[] cover;
        /**
         * A nested struct field; the round trip compares it with equals, so the callback's Device
         * and Description must come back field by field.
         */
        @TFieldMetadata(id = 6)
        public DeviceCallback owner;
        /**
         * Carries no annotation, so the marshaller skips it and the round trip expects null back.
         */
        public String notSent;
    }

    /**
     * Each call wraps its bytes in a fresh stream, so reading always starts at offset 0.
     */
    private static Protocol reader(byte[] bytes) {
        return new BinaryProtocol(new StreamTransport(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void serializerOutputReadsBackThroughMarshalHelper() {
        Track t = new Track();
        t.title = "Song";
        t.durationMs = 180000L;
        // Without this flag durationMs would be dropped on write, as unsetFlaggedFieldIsLeftOut
        // shows.
        t.__isset_vector[0] = true;
        t.tags = Arrays.asList("a", "b");
        t.counts = Collections.singletonMap("plays", 3);
        t.cover = new byte[] {1, 2, 3};
        Device d = new Device();
        d.setUuid("dev");
        t.owner = new DeviceCallback(d, new Description("cb", "Callback", 0, 0, 0, (short) 1));
        // Set only to prove that it is not carried across.
        t.notSent = "local";

        // Track.class tells readElement which class to build and fill from the serialized bytes.
        Track back = (Track) MarshalHelper.readElement(reader(new Serializer<Track>().serialize(t)), 12, Track.class);

        assertEquals("Song", back.title);
        assertEquals(180000L, back.durationMs);
        assertEquals(true, back.__isset_vector[0]);
        assertEquals(t.tags, back.tags);
        assertEquals(t.counts, back.counts);
        assertArrayEquals(t.cover, back.cover);
        assertEquals(t.owner, back.owner);
        assertNull(back.notSent);
    }

    @Test
    public void unsetFlaggedFieldIsLeftOut() {
        Track t = new Track();
        t.durationMs = 5L;
        Track back = (Track) MarshalHelper.readElement(reader(new Serializer<Track>().serialize(t)), 12, Track.class);
        // durationMs holds 5 but its flag stays false, so it is not written, and the fresh Track
        // read back keeps the flag false and the default 0.
        assertFalse(back.__isset_vector[0]);
        assertEquals(0L, back.durationMs);
    }

    @Test
    public void fieldsAreMatchedByIdAndTypeSkippingOthers() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Protocol w = new CompactProtocol(new StreamTransport(out));
        // The generic type List<String> is taken from Track.tags because a class literal cannot
        // carry the element type the writer needs for field 9.
        Type listOfString = Track.class.getField("tags").getGenericType();
        w.writeStructBegin(new unnamed.StructDescriptor("args"));
        MarshalHelper.writeField(w, (short) 1, String.class, "first", "a");
        MarshalHelper.writeField(w, (short) 2, Integer.class, 7, "b");
        // Field 9 is not among the requested ids, so readFields must skip it, list and all, to
        // reach field 3.
        MarshalHelper.writeField(w, (short) 9, listOfString, Arrays.asList("x"), "unknown");
        // Field 3 is written as a String but requested as Long; the mismatch makes readFields skip
        // it and leave that slot null.
        MarshalHelper.writeField(w, (short) 3, String.class, "wrong type for 3", "c");
        w.writeFieldStop();
        w.writeStructEnd();

        // The id and type arrays are parallel, and the result has one slot per requested id in the
        // same order. It is null where no matching field arrived, so {1, 2, 3} yields {"first", 7,
        // null}.
        Object[] read = MarshalHelper.readFields(new CompactProtocol(new StreamTransport(new ByteArrayInputStream(out.toByteArray()))),
                new short[] {1, 2, 3}, new Type[] {String.class, Integer.class, Long.class}, null);

        assertArrayEquals(new Object[] {"first", 7, null}, read);
    }
}

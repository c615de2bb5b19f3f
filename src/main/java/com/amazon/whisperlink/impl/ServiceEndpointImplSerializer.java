/*
 * Turns a ServiceEndpointImpl into a flat JSON object and back, with one small codec per JSON key.
 * ENDPOINT_CODECS maps each key to its codec. serialize writes every codec's field, and
 * deserialize reads each name, looks up its codec and lets it pour the value into a
 * ServiceEndpointImpl.Builder. Only uuid, service id, access level, security, flags, version and
 * the "appData" extended-info entry make the round trip. The service name and all other extended
 * info are not written.
 */
package com.amazon.whisperlink.impl;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.amazon.whisperlink.thrift.impl.EndpointSerializer;
import com.amazon.whisperplay.ServiceEndpoint;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ServiceEndpointImplSerializer implements EndpointSerializer {
    private static final Map<String, JsonCodec> ENDPOINT_CODECS = createCodecMap(
            new UUIDCodec(),
            new ServiceIdCodec(),
            new AccessLevelCodec(),
            new SecurityCodec(),
            new FlagsCodec(),
            new VersionCodec(),
            new AppDataCodec());

    /**
     * Keys the map by each codec's getName(). A second codec with the same name would replace the
     * first, and the result cannot be modified.
     */
    private static Map<String, JsonCodec> createCodecMap(JsonCodec... codecs) {
        final Map<String, JsonCodec> result = new HashMap<>();

        for (final JsonCodec codec : codecs) {
            result.put(codec.getName(), codec);
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * A JSON null has to be consumed with nextNull, because JsonReader.nextString fails on a NULL
     * token; the null is then passed on to the builder as is.
     */
    private static String getNullableString(final JsonReader reader) throws IOException {
        String result = null;
        if (reader.peek().equals(JsonToken.NULL)) {
            reader.nextNull();
        }
        else {
            result = reader.nextString();
        }
        return result;
    }

    /**
     * Each decode must consume exactly one value so the reader stays on the next name. encode
     * writes both the name and the value.
     */
    private interface JsonCodec {
        void decode(final JsonReader reader, final ServiceEndpointImpl.Builder builder) throws IOException ;
        void encode(final ServiceEndpointImpl endpoint, final JsonWriter writer) throws IOException ;
        String getName();
    }

    private static class UUIDCodec implements JsonCodec {
        public String getName() {
            return "uuid";
        }

        @Override
        public void decode(final JsonReader reader, final ServiceEndpointImpl.Builder builder) throws IOException {
            final String uuid = getNullableString(reader);
            builder.uuid(uuid);
        }

        @Override
        public void encode(final ServiceEndpointImpl endpoint, final JsonWriter writer) throws IOException {
            writer.name(getName()).value(endpoint.getUuid());
        }
    }

    private static class ServiceIdCodec implements JsonCodec {
        public String getName() {
            return "sid";
        }

        @Override
        public void decode(final JsonReader reader, final ServiceEndpointImpl.Builder builder) throws IOException {
            final String sid = getNullableString(reader);
            builder.serviceId(sid);
        }

        @Override
        public void encode(final ServiceEndpointImpl endpoint, final JsonWriter writer) throws IOException {
            writer.name(getName()).value(endpoint.getServiceId());
        }
    }

    private static class AccessLevelCodec implements JsonCodec {
        public String getName() {
            return "accessLevel";
        }

        public void decode(final JsonReader reader, final ServiceEndpointImpl.Builder builder) throws IOException {
            // nextInt accepts a number or a numeric string, but a JSON null here makes it throw.
            final int accessLevel = reader.nextInt();
            builder.accessLevel(accessLevel);
        }

        public void encode(final ServiceEndpointImpl endpoint, final JsonWriter writer) throws IOException {
            writer.name(getName()).value(endpoint.getAccessLevel());
        }
    }

    private static class SecurityCodec implements JsonCodec {
        public String getName() {
            return "security";
        }

        public void decode(final JsonReader reader, final ServiceEndpointImpl.Builder builder) throws IOException {
            final int security = reader.nextInt();
            builder.security(security);
        }

        public void encode(final ServiceEndpointImpl endpoint, final JsonWriter writer) throws IOException {
            writer.name(getName()).value(endpoint.getSecurity());
        }
    }

    private static class FlagsCodec implements JsonCodec {
        public String getName() {
            return "flags";
        }

        public void decode(final JsonReader reader, final ServiceEndpointImpl.Builder builder) throws IOException {
            final int flags = reader.nextInt();
            builder.flags(flags);
        }

        public void encode(final ServiceEndpointImpl endpoint, final JsonWriter writer) throws IOException {
            writer.name(getName()).value(endpoint.getFlags());
        }
    }

    private static class VersionCodec implements JsonCodec {
        public String getName() {
            return "version";
        }

        public void decode(final JsonReader reader, final ServiceEndpointImpl.Builder builder) throws IOException {
            // The cast keeps only the low 16 bits, so 65537 decodes as version 1.
            final short version = (short)reader.nextInt();
            builder.version(version);
        }

        public void encode(final ServiceEndpointImpl endpoint, final JsonWriter writer) throws IOException {
            writer.name(getName()).value(endpoint.getVersion());
        }
    }

    private static class AppDataCodec implements JsonCodec {
        public String getName() {
            // Lower-case JSON key, while the extended-info key it maps to is "appData".
            return "appdata";
        }

        public void decode(final JsonReader reader, final ServiceEndpointImpl.Builder builder) throws IOException {
            final String appData = getNullableString(reader);
            builder.extendedInfo("appData", appData);
        }

        public void encode(final ServiceEndpointImpl endpoint, final JsonWriter writer) throws IOException {
            // Writes the stored appData value, or null if the endpoint has none.
            writer.name(getName()).value(endpoint.getExtendedInfo().getValue("appData"));
        }
    }

    @Override
    public ServiceEndpoint deserialize(String json) throws IOException {
        // Fields missing from the JSON keep the Builder defaults: null strings and zero numbers.
        ServiceEndpointImpl.Builder builder = new ServiceEndpointImpl.Builder();
        JsonReader jsonReader = new JsonReader(new StringReader(json));
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String nextName = jsonReader.nextName();
            // Dispatches by key name, so fields may arrive in any order. The chosen codec advances
            // the reader past the value.
            ENDPOINT_CODECS.get(nextName).decode(jsonReader, builder);
        }
        jsonReader.close();

        return builder.build();
    }

    @Override
    public String serialize(ServiceEndpoint serviceEndpoint) throws IOException {
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);

        if (serviceEndpoint instanceof ServiceEndpointImpl) {
            ServiceEndpointImpl endpoint = (ServiceEndpointImpl)serviceEndpoint;
            writer.beginObject();
            // Field order follows HashMap iteration and is not fixed, which deserialize tolerates
            // because it dispatches by name.
            for (JsonCodec codec : ENDPOINT_CODECS.values())
            {
                codec.encode(endpoint, writer);
            }
            writer.endObject();
            writer.close();
        } else {
            // Only the concrete class exposes the getters the codecs read, so other
            // ServiceEndpoint types are rejected.
            throw new IOException("No mechanism to serialize non ServiceEndpointImpl objects");
        }


        return sw.toString();
    }
}

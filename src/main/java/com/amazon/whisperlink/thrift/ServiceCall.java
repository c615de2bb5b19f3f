/*
 * Runs interface calls over a message protocol, both as caller and as server. invoke writes a CALL
 * message with a fresh sequence id and an arguments struct, flushes, and then reads either an
 * EXCEPTION or a result struct. process does the reverse for one incoming call: it finds the
 * method by name, reads the arguments, calls the handler reflectively and writes a REPLY or
 * EXCEPTION with the caller's name and sequence id. Both sides derive field ids from parameter
 * positions and wire types from the declared Java types through wireType, so caller and server
 * must share the interface.
 */
package com.amazon.whisperlink.thrift;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ApplicationException;
import unnamed.FieldDescriptor;
import unnamed.IntValueEnum;
import unnamed.ListDescriptor;
import unnamed.ListMetadata;
import unnamed.MessageDescriptor;
import unnamed.Protocol;
import unnamed.ProtocolException;
import unnamed.ProtocolUtil;
import unnamed.ReadWriteStruct;
import unnamed.ServiceClient;
import unnamed.StructDescriptor;

/**
 * Carries the calls of a service interface (an Iface) as messages. A call is the method name with
 * an arguments struct (argument i has field id i + 1); the reply is a result struct (the return
 * value has field id 0) or, when the handler failed or the method is unknown, an
 * ApplicationException. Values are bools, i16, i32, i64, doubles, strings, structs, enums of
 * IntValueEnum and lists of these.
 */
public final class ServiceCall {
    /**
     * Shared by all callers in the process; the first id is 1, and the counter wraps past
     * Integer.MAX_VALUE.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private ServiceCall() {
    }

    /**
     * Sends the call of iface's method to the client's peer and returns its result (null for
     * void, or when the peer sent none); throws the ApplicationException the peer sent.
     */
    public static Object invoke(ServiceClient client, Class<?> iface, String method, Object... args) {
        Method m = find(iface, method);
        int seqid = SEQUENCE.incrementAndGet();
        Protocol out = client.getOutputProtocol();
        // Begin, struct, end and flush must come in this order; without the flush the call may sit
        // in a buffer while the read below waits for a reply.
        out.writeMessageBegin(new MessageDescriptor(method, MessageDescriptor.CALL, seqid));
        writeStruct(out, method + "_args", m.getGenericParameterTypes(), args, 1);
        out.writeMessageEnd();
        out.getTransport().flush();

        Protocol in = client.getInputProtocol();
        MessageDescriptor reply = in.readMessageBegin();
        // This check comes before the sequence check, so the peer's exception is thrown whatever
        // sequence id it carries.
        if (reply.type == MessageDescriptor.EXCEPTION) {
            ApplicationException e = ApplicationException.read(in);
            in.readMessageEnd();
            throw e;
        }
        if (reply.seqid != seqid) {
            throw new ApplicationException(ApplicationException.BAD_SEQUENCE_ID, method + " failed: out of sequence response");
        }
        // Result fields start at id 0; for a void method the type list is empty, so any field is
        // skipped and null is returned.
        Object[] result = readStruct(in, resultTypes(m), 0);
        in.readMessageEnd();
        return result.length == 0 ? null : result[0];
    }

    /**
     * Reads one call from in, runs it on handler and writes the reply to out. Returns true: the
     * connection may carry more calls.
     */
    public static boolean process(Class<?> iface, Object handler, Protocol in, Protocol out) {
        MessageDescriptor call = in.readMessageBegin();
        Method m = find(iface, call.name);
        if (m == null) {
            // Type 12 is the struct code from wireType: the unread arguments struct is skipped so
            // the stream reaches the message end before the error reply.
            ProtocolUtil.skip(in, (byte) 12);
            in.readMessageEnd();
            reply(out, call, new ApplicationException(ApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + call.name + "'"));
            return true;
        }
        // Arguments start at field id 1, matching writeStruct in invoke; a missing argument stays
        // null, or the zero value for a primitive.
        Object[] args = readStruct(in, m.getGenericParameterTypes(), 1);
        in.readMessageEnd();
        Object result;
        try {
            result = m.invoke(handler, args);
        } catch (InvocationTargetException e) {
            reply(out, call, new ApplicationException(ApplicationException.INTERNAL_ERROR,
                    "Internal error processing " + call.name + ": " + e.getCause()));
            return true;
        } catch (IllegalAccessException | IllegalArgumentException e) {
            reply(out, call, new ApplicationException(ApplicationException.INTERNAL_ERROR,
                    "Internal error processing " + call.name + ": " + e));
            return true;
        }
        // The reply reuses the call's sequence id, which is what the check in invoke compares
        // against.
        out.writeMessageBegin(new MessageDescriptor(call.name, MessageDescriptor.REPLY, call.seqid));
        writeStruct(out, call.name + "_result", resultTypes(m), new Object[] {result}, 0);
        out.writeMessageEnd();
        out.getTransport().flush();
        return true;
    }

    private static void reply(Protocol out, MessageDescriptor call, ApplicationException e) {
        out.writeMessageBegin(new MessageDescriptor(call.name, MessageDescriptor.EXCEPTION, call.seqid));
        e.write(out);
        out.writeMessageEnd();
        out.getTransport().flush();
    }

    /**
     * Matches by name only, taking the first public method (inherited ones included) that
     * getMethods returns with that name.
     */
    private static Method find(Class<?> iface, String name) {
        for (Method m : iface.getMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        return null;
    }

    private static Type[] resultTypes(Method m) {
        return m.getReturnType() == void.class ? new Type[0] : new Type[] {m.getGenericReturnType()};
    }

    /**
     * A null value writes no field at all, and the reader then leaves its preset value. Example:
     * types (String, int), firstId 1 and values ("a", 5) give field f1 of type 11 holding "a" and
     * field f2 of type 8 holding 5, then a stop.
     */
    private static void writeStruct(Protocol out, String name, Type[] types, Object[] values, int firstId) {
        out.writeStructBegin(new StructDescriptor(name));
        for (int i = 0; i < types.length; i++) {
            if (values[i] != null) {
                out.writeFieldBegin(new FieldDescriptor("f" + (i + firstId), wireType(types[i]), (short) (i + firstId)));
                write(out, types[i], values[i]);
                out.writeFieldEnd();
            }
        }
        out.writeFieldStop();
        out.writeStructEnd();
    }

    /** Values by field id - firstId; a missing field leaves the zero value of its type. */
    private static Object[] readStruct(Protocol in, Type[] types, int firstId) {
        // Preset zero values keep primitive parameters from receiving null, which Method.invoke
        // would reject.
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = zero(types[i]);
        }
        in.readStructBegin();
        while (true) {
            FieldDescriptor field = in.readFieldBegin();
            // Field type 0 is the stop marker that ends the struct.
            if (field.type == 0) {
                break;
            }
            int i = field.id - firstId;
            // Example: with firstId 1, field id 2 lands in slot 1 only when its wire type matches
            // the declared type; otherwise it is skipped and the preset value stays.
            if (i >= 0 && i < types.length && field.type == wireType(types[i])) {
                values[i] = read(in, types[i]);
            } else {
                ProtocolUtil.skip(in, field.type);
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
        return values;
    }

    private static Class<?> raw(Type t) {
        return (Class<?>) (t instanceof ParameterizedType ? ((ParameterizedType) t).getRawType() : t);
    }

    /**
     * A list type must be declared with its element type, such as List<String>, since only a
     * ParameterizedType is accepted here.
     */
    private static Type element(Type listType) {
        return ((ParameterizedType) listType).getActualTypeArguments()[0];
    }

    private static Object zero(Type t) {
        Class<?> c = raw(t);
        if (!c.isPrimitive()) {
            return null;
        }
        if (c == boolean.class) {
            return false;
        }
        if (c == double.class) {
            return 0.0;
        }
        if (c == long.class) {
            return 0L;
        }
        // Every primitive not tested above is given Integer 0, and short needs a Short so that the
        // reflective call accepts it.
        return c == short.class ? (Object) (short) 0 : (Object) 0;
    }

    /**
     * The checks run in order, and a type matching none of them throws ProtocolException; the
     * codes here are the same ones write and read switch on, and enums implementing IntValueEnum
     * share code 8 with int.
     */
    private static byte wireType(Type t) {
        Class<?> c = raw(t);
        if (c == boolean.class || c == Boolean.class) {
            return 2;
        }
        if (c == double.class || c == Double.class) {
            return 4;
        }
        if (c == short.class || c == Short.class) {
            return 6;
        }
        if (c == int.class || c == Integer.class || IntValueEnum.class.isAssignableFrom(c)) {
            return 8;
        }
        if (c == long.class || c == Long.class) {
            return 10;
        }
        if (c == String.class) {
            return 11;
        }
        if (ReadWriteStruct.class.isAssignableFrom(c)) {
            return 12;
        }
        if (List.class.isAssignableFrom(c)) {
            return 15;
        }
        throw new ProtocolException("No wire type for " + t);
    }

    private static void write(Protocol out, Type t, Object v) {
        switch (wireType(t)) {
            case 2:
                out.writeBool((Boolean) v);
                break;
            case 4:
                out.writeDouble((Double) v);
                break;
            case 6:
                out.writeI16((Short) v);
                break;
            case 8:
                // An enum goes out as the int from getValue.
                out.writeI32(v instanceof IntValueEnum ? ((IntValueEnum) v).getValue() : (Integer) v);
                break;
            case 10:
                out.writeI64((Long) v);
                break;
            case 11:
                out.writeString((String) v);
                break;
            case 12:
                ((ReadWriteStruct) v).write(out);
                break;
            // Only lists reach this branch, because wireType throws for any other type.
            default:
                List<?> list = (List<?>) v;
                // The list header carries the element wire type and the size, and each element is
                // written with the declared element type.
                out.writeListBegin(new ListMetadata(wireType(element(t)), list.size()));
                for (Object o : list) {
                    write(out, element(t), o);
                }
                out.writeListEnd();
        }
    }

    private static Object read(Protocol in, Type t) {
        Class<?> c = raw(t);
        switch (wireType(t)) {
            case 2:
                return in.readBool();
            case 4:
                return in.readDouble();
            case 6:
                return in.readI16();
            case 8:
                int value = in.readI32();
                // An enum is rebuilt through its static findByValue(int) method, called
                // reflectively.
                return IntValueEnum.class.isAssignableFrom(c) ? construct(c, "findByValue", value) : (Object) value;
            case 10:
                return in.readI64();
            case 11:
                return in.readString();
            case 12:
                // A struct type needs an accessible no-argument constructor; the new instance then
                // reads its own fields.
                ReadWriteStruct s = (ReadWriteStruct) construct(c, null, 0);
                s.read(in);
                return s;
            default:
                ListDescriptor header = in.readListBegin();
                // The list is filled with exactly header.size elements, each read with the
                // declared element type.
                List<Object> list = new ArrayList<Object>(header.size);
                for (int i = 0; i < header.size; i++) {
                    list.add(read(in, element(t)));
                }
                in.readListEnd();
                return list;
        }
    }

    /** A new instance of c, or the constant its static factory returns for value. */
    private static Object construct(Class<?> c, String factory, int value) {
        try {
            // With no factory name a new instance is made; otherwise the named static method is
            // called with value. Any reflective failure is rethrown as ProtocolException.
            return factory == null ? c.newInstance() : c.getMethod(factory, int.class).invoke(null, value);
        } catch (ReflectiveOperationException e) {
            throw new ProtocolException("Cannot make a " + c.getName(), e);
        }
    }
}

/*
 * Encodes one value to bytes by writing it through a protocol bound to an in-memory stream, which
 * is reset on every call, with BinaryProtocol as the default.
 */
package com.amazon.whisperlink.thrift;

import java.io.ByteArrayOutputStream;

import unnamed.BinaryProtocol;
import unnamed.Protocol;
import unnamed.ProtocolFactory;
import unnamed.StreamTransport;

public class Serializer<T> {

    private final ByteArrayOutputStream mBaos;
    private final StreamTransport mTransport;
    private Protocol mProtocol;

    public Serializer(ProtocolFactory protocolFactory) {

        mBaos = new ByteArrayOutputStream();
        mTransport = new StreamTransport(mBaos);

        mProtocol = protocolFactory.getProtocol(mTransport);
    }

    public Serializer() {
        this(new BinaryProtocol.Factory());
    }

    public byte[] serialize(T argument) {
        mBaos.reset();
        // The runtime class is passed as the type, so generic arguments are lost; an ArrayList,
        // for example, gets the struct code rather than the list code.
        MarshalHelper.writeElement(mProtocol, argument.getClass(), argument);

        return mBaos.toByteArray();
    }
}

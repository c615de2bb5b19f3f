package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Registrar;

import java.util.List;

import unnamed.ProtocolException;

/** A hosted service, announced through the registrar. */
public interface WPService extends WPProcessor {
    void register(Registrar.Iface registrar, List<String> channels) throws ProtocolException;
}

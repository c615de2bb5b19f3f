package com.amazon.whisperlink.impl;

import com.amazon.whisperplay.ServiceEndpoint;

import java.util.HashMap;

/** An endpoint's extended information: string values by key. */
public class ExtendedInfoImpl extends HashMap<String, String> implements ServiceEndpoint.ExtendedInfo {
    @Override
    public String getValue(String key) {
        return get(key);
    }
}

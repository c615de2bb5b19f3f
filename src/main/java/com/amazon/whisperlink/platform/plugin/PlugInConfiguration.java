package com.amazon.whisperlink.platform.plugin;

import android.content.Context;

import java.util.Map;

/** A plug-in's entry class; initPlugin returns its factories by factory type. */
public interface PlugInConfiguration {
    Map initPlugin(Context context);
}

package com.amazon.whisperlink.internal;

/** Plug-in factory of explorers. */
public interface ExplorerFactory {
    Explorer[] createExplorers();
}

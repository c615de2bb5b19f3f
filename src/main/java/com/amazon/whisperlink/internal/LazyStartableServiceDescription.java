package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;

/** A lazily started service declared with its description. */
public interface LazyStartableServiceDescription extends LazyStartable {
    Description getDescription();
}

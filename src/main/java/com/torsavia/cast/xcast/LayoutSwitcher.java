package com.torsavia.cast.xcast;

/**
 * Switches a list between its layouts.
 */
public interface LayoutSwitcher {
    enum LayoutType {
        TYPE_PHOTO_LIST,
        TYPE_GRID,
        TYPE_TEXT_LIST
    }

    void setLayoutType(LayoutType type);
}

package com.js.usongmanage.settings;

/**
 * The players the program manages; name() is stored in settings, library metadata and JSON, so the
 * constants keep their names.
 */
public enum SupportedDevice {
    UTRACK24("uTrack24"),
    LP_16("LP-16"),
    LR_16("LR-16"),
    UTRACK_X32("uTrack-X32");

    private final String displayName;

    SupportedDevice(String displayName) { this.displayName = displayName; }

    public String getDisplayName() { return displayName; }
}

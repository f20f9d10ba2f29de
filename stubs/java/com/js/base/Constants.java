// Stands for the maker's base library (com.js.base), which cannot be had: only what the program calls.
package com.js.base;

/** Constants shared by the uTool project formats. */
public final class Constants {
    private Constants() {
    }

    /** The device a project or playlist is made for; stored by name in project files. */
    public enum DEVICE_TYPE {
        NONE, UTRACK24, LP16, UTRACK_X32
    }
}

package com.js.usongmanage;

import javafx.scene.Node;

/** A top-level workspace page embedded in the main application window. */
public interface WorkspacePage extends AutoCloseable {

    Node view();

    default void onShown() {
    }

    /** Returns true while active work must not be discarded. */
    default boolean isBusy() {
        // By default a page never blocks navigation.
        return false;
    }

    /** Explains why this page cannot currently be left. */
    default String busyNavigationMessage() {
        return "";
    }

    /** Allows the page to veto a close request. */
    default boolean confirmClose() {
        // By default a page never vetoes closing.
        return true;
    }

    @Override
    default void close() {
    }
}

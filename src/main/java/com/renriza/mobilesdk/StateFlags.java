/*
 * Holds three flags, loaded, saved and dirty, each false at construction and read through
 * package-private getters.
 */
package com.renriza.mobilesdk;

public class StateFlags {
    private boolean loaded = false;
    private boolean saved = false;
    private boolean dirty = false;

    StateFlags() {
    }

    boolean getLoaded() {
        return loaded;
    }
    boolean getSaved() {
        return saved;
    }
    boolean getDirty() {
        return dirty;
    }
}

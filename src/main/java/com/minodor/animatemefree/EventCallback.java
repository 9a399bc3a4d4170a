package com.minodor.animatemefree;

/**
 * A deferred action, run by whoever holds it once it is ready (for example after an ad closes).
 */
public interface EventCallback {
    /**
     * Takes no arguments; the implementation captures whatever data it needs.
     */
    void go();
}

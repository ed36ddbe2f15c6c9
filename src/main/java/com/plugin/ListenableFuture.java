/*
 * Extends Future with addListener, which takes a Runnable together with an Executor.
 */
package com.plugin;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {
    void addListener(Runnable runnable, Executor executor);
}

/*
 * Runs two factories concurrently on a cached pool and returns one result through invokeAny, with
 * the first factory preferred. The second factory's loader is held back until the first counts
 * down the latch or the timeout, measured from the start of the call, runs out. If the first
 * fails, the second's result comes back after the deadline; if both fail, invokeAny throws an
 * ExecutionException. Support requires both factories to be enabled.
 */
package com.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class RaceClassLoaderFactory extends ClassLoaderFactory {
    private final long timeoutMillis;
    private final ExecutorService executor;
    final ClassLoaderFactory first;
    final ClassLoaderFactory second;

    public RaceClassLoaderFactory(long timeoutMillis, ClassLoaderFactory first,
        ClassLoaderFactory second) {
        this.timeoutMillis = timeoutMillis;
        this.executor = Executors.newCachedThreadPool();
        this.first = first;
        this.second = second;
    }

    /**
     * Synchronized, so only one race runs at a time per instance.
     */
    @Override
    public final synchronized ClassLoader createClassLoader(Collection<File> dexFiles,
        Collection<File> libraryDirectories, ClassLoader parent) throws Exception {
        List<Callable<ClassLoader>> callables = new ArrayList<>();

        final var latch = new CountDownLatch(1);

        // Example: with timeoutMillis 500 and the second factory finishing at 120 ms, it waits at
        // most 380 ms more; if the first finishes at 300 ms, the latch releases it early.
        final long deadline = System.currentTimeMillis() + timeoutMillis;

        // the second factory's result is held back until the deadline or until the first one finishes
        callables.add(new Callable<>() {
            @Override
            public ClassLoader call() throws Exception {
                final var result = second.createClassLoader(dexFiles, libraryDirectories, parent);
                if (result == null) {
                    // A null loader counts as a failed task, so invokeAny does not return it.
                    throw new Exception("factory construct a classloader, factory: " + second);
                }
                // A second factory that finishes after the deadline returns at once.
                final long remain = deadline - System.currentTimeMillis();
                if (remain > 0) {
                    latch.await(remain, TimeUnit.MILLISECONDS);
                }
                return result;
            }
        });
        callables.add(new Callable<>() {
            @Override
            public ClassLoader call() throws Exception {
                final var result = first.createClassLoader(dexFiles, libraryDirectories, parent);
                if (result == null) {
                    throw new Exception("factory construct a classloader, factory: " + first);
                }
                // Counting down before returning wakes the held-back second task as the first
                // completes, so either task may then be the one returned.
                latch.countDown();
                return result;
            }
        });

        // invokeAny returns the first task to complete without an exception and cancels the other.
        return executor.invokeAny(callables);
    }

    @Override
    public final boolean isSupported() {
        return first.isEnabled() && second.isEnabled();
    }

    @Override
    public final String getName() {
        return "RaceClassLoaderFactory-" + first.getName() + "-" + second.getName();
    }
}

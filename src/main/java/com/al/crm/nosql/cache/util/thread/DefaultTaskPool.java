/*
 * Starts each task on a daemon thread of its own and records it in a map from thread to task,
 * which getSize prunes of dead threads before counting. Only non-core starts are capped by
 * maxThreads; core starts go ahead whatever the size. stopAllThreads flags every recorded task
 * stopped and interrupts its thread, so each task loop ends after its current execute().
 */
package com.al.crm.nosql.cache.util.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of daemon threads, so that a caller's JVM can end: 2 core threads by default, and no
 * non-core thread is started once 10 threads are alive.
 */
public class DefaultTaskPool implements IInfiniteLoopTaskPool {
    /**
     * Static, so thread names stay distinct across all pools in one JVM.
     */
    private static final AtomicInteger threadNumber = new AtomicInteger();

    private volatile int minThreads = 2;
    private volatile int maxThreads = 10;
    private final Map<Thread, AbstractInfiniteLoopTask> threads = new ConcurrentHashMap<Thread, AbstractInfiniteLoopTask>();

    public int getMinThreads() {
        return minThreads;
    }

    public void setMinThreads(int minThreads) {
        this.minThreads = minThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public int getSize() {
        // Threads that have ended are dropped here, e.g. a non-core one whose execute() found
        // nothing, so the count is of live threads only.
        threads.keySet().removeIf(thread -> !thread.isAlive());
        return threads.size();
    }

    /**
     * Synchronized so that two callers can't both pass the size check and together go past
     * maxThreads.
     */
    public synchronized void newAndStartThread(AbstractInfiniteLoopTask task, boolean core) {
        if (!core && getSize() >= maxThreads) {
            return;
        }
        // Set before start() so that the thread's first loop already knows whether it may end when
        // idle.
        task.core = core;
        Thread thread = new Thread(task, "cache-task-" + threadNumber.incrementAndGet());
        thread.setDaemon(true);
        thread.start();
        threads.put(thread, task);
    }

    public void stopAllThreads() {
        for (Map.Entry<Thread, AbstractInfiniteLoopTask> entry : threads.entrySet()) {
            entry.getValue().stopped = true;
            entry.getKey().interrupt();
        }
    }
}

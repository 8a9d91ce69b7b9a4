package com.al.crm.nosql.cache.util.thread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task whose thread calls execute() until the pool stops it. A task on a non-core thread ends
 * after an execute() that found nothing to do.
 */
public abstract class AbstractInfiniteLoopTask implements Runnable {
    private static Logger log = LoggerFactory.getLogger(AbstractInfiniteLoopTask.class);

    protected IInfiniteLoopTaskPool pool;

    // Both are set by the pool that runs the task.
    boolean core;
    volatile boolean stopped;

    public void setPool(IInfiniteLoopTaskPool pool) {
        this.pool = pool;
    }

    /**
     * @return false when there was nothing to do
     */
    public abstract boolean execute();

    public void run() {
        while (!stopped) {
            boolean worked = true;
            try {
                worked = execute();
            } catch (Exception e) {
                log.error("Task {} failed, and goes on", this, e);
            }
            if (!worked && !core) {
                break;
            }
        }
    }
}

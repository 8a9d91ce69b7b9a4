package com.al.crm.nosql.cache.util.thread;

/**
 * Runs AbstractInfiniteLoopTasks, each on a thread of its own. Core threads run until they are
 * stopped; the others end when their task finds nothing to do.
 */
public interface IInfiniteLoopTaskPool {

    int getMinThreads();

    void setMinThreads(int minThreads);

    void setMaxThreads(int maxThreads);

    /**
     * @return how many of the pool's threads are alive
     */
    int getSize();

    void newAndStartThread(AbstractInfiniteLoopTask task, boolean core);

    void stopAllThreads();
}

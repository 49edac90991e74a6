/*
 * Builds thread pools that start extra threads up to the maximum before letting more than one task
 * wait, and that queue tasks instead of rejecting them once every thread is busy. A custom queue
 * refuses offers while it holds anything, which makes ThreadPoolExecutor add a thread. When no
 * thread can be added, the rejection handler puts the task on the queue directly and reports the
 * pool's state, including per-name counts of the live threads that the thread factory records by
 * weak reference.
 */
package com.garvelin.android.utils;

import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
    private static final String TAG = ThreadPools.class.getSimpleName();

    public static ThreadPoolExecutor createExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, final String tag) {
        // Create the blocking queue.
        // It refuses tasks unless it is empty, so the pool grows to its maximum size before queuing.
        BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>() {
            @Override
            public boolean offer(Runnable e) {
                return offerIfEmpty(e);
            }
            // Only an empty queue accepts a task. With core 2, max 4 and all threads busy, a third
            // task is queued, a fourth starts a third thread, a fifth starts the fourth thread,
            // and a sixth reaches the rejection handler.
            public boolean offerIfEmpty(Runnable r) {
                if (size() == 0) {
                    return super.offer(r);
                }
                else {
                    return false;
                }
            }
        };
        // Weak references let finished threads be collected. The list is synchronized because the
        // factory and the rejection handler can run on different caller threads.
        final List<WeakReference<Thread>> threads = Collections.synchronizedList(new ArrayList<WeakReference<Thread>>());
        ThreadFactory tf = new ThreadFactory() {

            private AtomicInteger threadCount = new AtomicInteger(1);
            /**
             * Creates a new thread for the runnable and keeps a weak reference to it.
             *
             * @param r a runnable to be executed by new thread instance
             * @return constructed thread
             */
            @Override
            public Thread newThread(@NonNull final Runnable r) {
                threadCount.getAndIncrement();
                Thread t = new Thread(r);
                threads.add(new WeakReference<Thread>(t));
                return t;
            }
        };
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit,
                blockingQueue, tf);
        // Rejected tasks are queued anyway and the state of the pool is reported.
        threadPool.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                try {
                    // this will block if the queue is full
                    executor.getQueue().put(r);
                    Map<String, Number> params = new HashMap<>();
                    int max = executor.getMaximumPoolSize();
                    params.put("max", max);
                    int active = executor.getActiveCount();
                    params.put("active", active);
                    // Submitted minus completed, which counts tasks still running or waiting.
                    long completed = executor.getTaskCount() - executor.getCompletedTaskCount();
                    params.put("tasks-completed", completed);
                    params.put("OS", Build.VERSION.SDK_INT);
                    // Iterates over a snapshot so that threads added meanwhile do not disturb the
                    // loop.
                    Collection<WeakReference<Thread>> runnables = new LinkedList<>(threads);
                    Map<String, Integer> map = new HashMap<>();
                    Iterator<WeakReference<Thread>> activeRunnables = runnables.iterator();
                    String threadName = null;
                    while (activeRunnables.hasNext()) {
                        WeakReference<Thread> next = activeRunnables.next();
                        if (next != null && !next.isEnqueued()) {
                            Thread ref = next.get();
                            if (ref != null && ref.getState() != Thread.State.TERMINATED) {
                                threadName = ref.getName();
                                AppLogger.log(tag + ": Found thread " + threadName + ":" + ref.getClass().getName() + " state " + ref.getState());
                                if (!map.containsKey(threadName)) {
                                    map.put(threadName, 0);
                                }
                                Integer number = map.get(threadName);
                                map.put(threadName, ++number);
                            } else {
                                Log.i(TAG, tag + ": Thread terminated " + ref);
                            }
                        }
                    }
                    // Only names seen more than twice are added; for example, three live threads
                    // named Worker give thread-Worker = 3.
                    for (String key : map.keySet()) {
                        if (map.get(key) > 2) {
                            params.put("thread-" + key, map.get(key));
                        }
                    }


                    int size = executor.getQueue().size();
                    // Every rejected task reports an exception and tracks an event, so a saturated
                    // pool produces one report per extra task.
                    AppLogger.reportException(new Exception(tag + ": Ran out of threads " + max + ":" + active + ":" + completed + ":" + size));

                    AppLogger.trackEventWithParams(tag + "_outofthreadfixed", params);
                } catch (InterruptedException e) {
                    AppLogger.reportException(e);
                    Thread.currentThread().interrupt();
                }
            }
        });
        return threadPool;
    }
}

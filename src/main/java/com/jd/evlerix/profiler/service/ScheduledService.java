/*
 * Scheduling service whose methods follow the schedule, fixed-rate and fixed-delay signatures of
 * ScheduledExecutorService, plus addDelayedTask for DelayedTask objects.
 */
package com.jd.evlerix.profiler.service;

import com.jd.evlerix.profiler.service.tribe.annotation.SingletonTribe;
import com.jd.evlerix.profiler.utils.DelayedTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SingletonTribe
public interface ScheduledService {

    <V> ScheduledFuture<V> schedule(Callable<V> command, long delay, TimeUnit unit);

    ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit);


    ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit);

    /**
     * In ScheduledExecutorService, whose names these follow, fixed-rate runs are spaced by period
     * between starts, while fixed-delay waits delay after each run ends.
     */
    ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit);

    void addDelayedTask(DelayedTask task);
}

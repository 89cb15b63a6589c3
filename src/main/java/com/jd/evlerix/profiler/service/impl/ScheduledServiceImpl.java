/*
 * Wraps a three-thread scheduled pool whose threads come from NamedThreadFactory, and adds a retry
 * queue of DelayedTask objects. A fixed-delay job checks the queue every second and runs each due
 * task. A task that returns false or throws is reset and re-queued; one that returns true is
 * dropped. The schedule methods delegate straight to the pool.
 */
package com.jd.evlerix.profiler.service.impl;

import com.jd.evlerix.profiler.common.util.NamedThreadFactory;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.ScheduledService;
import com.jd.evlerix.profiler.utils.DelayedTask;

import java.util.concurrent.Callable;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * @Description 定时服务实现类
 */
public class ScheduledServiceImpl implements ScheduledService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledServiceImpl.class);

    private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(3,
            new NamedThreadFactory("EVLERIX-SCHEDULE"));

    /**
     * DelayQueue hands out a task only after its delay has expired, so poll returns null while
     * nothing is due.
     */
    private final DelayQueue<DelayedTask> retryQueue = new DelayQueue<DelayedTask>();

    public ScheduledServiceImpl() {
        // The job starts 1 second after construction and runs 1 second after the previous pass
        // finishes, so a due task may wait up to about a second.
        scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                DelayedTask task = retryQueue.poll();
                while (task != null) {
                    boolean success = false;
                    try {
                        success = task.process();
                    } catch (Throwable e) {
                        LOGGER.error("process delay task error.", e);
                    }
                    if (!success) {
                        retryQueue.put(task.reset());
                    }
                    task = retryQueue.poll();
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit timeUnit) {
        return scheduledExecutorService.schedule(callable, delay, timeUnit);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit timeUnit) {
        return scheduledExecutorService.schedule(command, delay, timeUnit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long delay, long period, TimeUnit timeUnit) {
        return scheduledExecutorService.scheduleAtFixedRate(command, delay, period, timeUnit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long delay, long period, TimeUnit timeUnit) {
        return scheduledExecutorService.scheduleWithFixedDelay(command, delay, period, timeUnit);
    }

    @Override
    public void addDelayedTask(DelayedTask delayedTask) {
        // put never blocks because the DelayQueue is unbounded.
        retryQueue.put(delayedTask);
    }
}

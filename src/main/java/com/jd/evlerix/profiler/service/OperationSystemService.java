package com.jd.evlerix.profiler.service;

import com.jd.evlerix.profiler.service.tribe.annotation.OrderedTribe;

import java.util.Comparator;

/**
 * Provide hostName and processId
 */
@OrderedTribe(OperationSystemService.OrderComparator.class)
public interface OperationSystemService {

    /**
     * With the ascending comparator below, PRIORITY_HIGH (-1) sorts ahead of PRIORITY_LOW (0).
     */
    final int PRIORITY_HIGH = -1;

    final int PRIORITY_LOW = 0;

    /**
     * Get the number of currently available cpu
     */
    int getCpuProcessors();

    /**
     * OS PID
     */
    int getPid();

    /**
     * Network hostname
     */
    String getHostName();

    /**
     * Application name
     */
    String getAppName();

    /**
     * Type of application in the current polar
     */
    String getPlatformName();

    /**
     * Specifies the IP of the machine where the current application is located
     */
    String getIp();

    /**
     * UUID of the current application instance
     */
    String getUUID();

    int priorityOrder();

    class OrderComparator implements Comparator<OperationSystemService> {

        @Override
        public int compare(OperationSystemService s1, OperationSystemService s2) {
            // Ascending by priorityOrder; e.g. -1 - 0 gives -1, so the high-priority service comes
            // first.
            return s1.priorityOrder() - s2.priorityOrder();
        }
    }
}

/*
 * Immutable pair of IntIdHolder instances, one for cluster names and one for action names, passed
 * around together.
 */
package com.jd.evlerix.profiler.tracer.context;

import com.jd.evlerix.profiler.utils.IntIdHolder;

public class ThirdPartActionContext {
    //组名称名称映射
    private final IntIdHolder clusterNameIdHolder;
    //服务名称映射
    private final IntIdHolder actionIdHolder;

    public ThirdPartActionContext(IntIdHolder clusterNameIdHolder, IntIdHolder actionIdHolder){
        this.clusterNameIdHolder = clusterNameIdHolder;
        this.actionIdHolder = actionIdHolder;
    }

    public IntIdHolder getClusterNameIdHolder() {
        return clusterNameIdHolder;
    }

    public IntIdHolder getActionIdHolder() {
        return actionIdHolder;
    }
}

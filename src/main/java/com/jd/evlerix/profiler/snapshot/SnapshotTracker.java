package com.jd.evlerix.profiler.snapshot;

import com.jd.evlerix.profiler.common.snapshot.Snapshot;
import com.jd.evlerix.profiler.common.snapshot.SnapshotDataType;

/**
 * Receives registry changes. For REMOVE_ALL the snapshot is null and dataType names the cleared
 * type.
 */
public interface SnapshotTracker {

    /**
     * 处理
     * @param action 动作
     * @param snapshot 快照
     */
    void process(Action action, SnapshotDataType dataType, Snapshot snapshot);

    enum Action {
        /**
         * 添加
         */
        ADD,

        /**
         * 删除
         */
        REMOVE,

        /**
         * 删除所有
         */
        REMOVE_ALL,

    }

}

/*
 * Stores the given context in the shared EvlerixContext.InstanceHolder.INSTANCE field, where later
 * readers of that field find it.
 */
package com.jd.evlerix.profiler.sdk;

/**
 * 一般执行该功能的都是框架候着组件，由框架给PfinderContext设置具体的上下文
 *
 * <div>
 *     <p>大部分对接用户不应该调用该类的方法</p>
 * </div>
 */
public class EvlerixContextUpdater {
    public static void update(EvlerixContext evlerixContext) {
        EvlerixContext.InstanceHolder.INSTANCE = evlerixContext;
    }
}

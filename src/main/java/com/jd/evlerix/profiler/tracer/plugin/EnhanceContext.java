package com.jd.evlerix.profiler.tracer.plugin;

/**
 * 保存增强时公用的上下文
 */
public class EnhanceContext {

    /**
     * It is set once and never reset.
     */
    private boolean isExtended = false;

    /**
     * 判断对象是否完成了 ExtendedOriginClass 的扩展
     *
     * @return
     */
    public boolean isExtended() {
        return isExtended;
    }

    /**
     * 标记对象已经完成了 ExtendedOriginClass 的扩展
     */
    public void extendComplete() {
        isExtended = true;
    }
}

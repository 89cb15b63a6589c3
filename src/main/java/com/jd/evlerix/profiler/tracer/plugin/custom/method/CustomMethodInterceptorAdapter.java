/*
 * Picks, once per adapter, which tracing strategy drives a custom method handler, then forwards
 * every around-method callback to it. initialize() checks the handler's runtime type and builds an
 * inbound or outbound interceptor, which reads the handler and component back from this adapter.
 * The three hooks only delegate, so initialize() must run before any of them is called.
 */
package com.jd.evlerix.profiler.tracer.plugin.custom.method;

import com.jd.evlerix.profiler.exception.EvlerixInitializeException;
import com.jd.evlerix.profiler.tracer.plugin.custom.AbstractCustomInterceptorAdapter;
import com.jd.evlerix.profiler.tracer.plugin.custom.CustomInterceptorAdapter;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.Initializable;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

public class CustomMethodInterceptorAdapter<T extends CustomMethodInterceptorHandler>
        extends AbstractCustomInterceptorAdapter<T> implements AroundMethodInterceptor, Initializable {

    /**
     * Assigned only in initialize(); it stays null until then.
     */
    private AroundMethodInterceptor interceptor;

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        interceptor.onMethodEnter(param, context);
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        interceptor.onMethodExit(param, context);
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        interceptor.onException(param, context);
    }

    @Override
    public void initialize() {
        T handler = getHandler();
        // Inbound is checked first, so a handler that implements both subinterfaces is traced as
        // inbound.
        if (handler instanceof InboundMethodInterceptorHandler) {
            // The double cast through the raw type re-types this adapter to the inbound handler
            // type, which the instanceof test above makes hold at run time.
            interceptor = new InboundCustomInterceptor((CustomInterceptorAdapter<InboundMethodInterceptorHandler>) (CustomInterceptorAdapter) this);
        } else if (handler instanceof OutboundMethodInterceptorHandler) {
            interceptor = new OutboundCustomInterceptor((CustomInterceptorAdapter<OutboundMethodInterceptorHandler>) (CustomInterceptorAdapter) this);
        } else {
            // Reached for a handler that implements only the base method handler interface and
            // neither of the two subinterfaces.
            throw new EvlerixInitializeException("unsupported method handler type. type=" + handler.getClass().getName());
        }
    }
}

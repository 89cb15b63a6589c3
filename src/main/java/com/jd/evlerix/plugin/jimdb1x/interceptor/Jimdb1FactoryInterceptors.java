/*
 * Holds the four factory-side interceptors that build and pass along the pair of strings used to
 * label JimDB spans. Constructor attaches an empty String[2] to the factory. ConfigSetter and
 * UrlSetter write the trimmed argument of setConfigId and setJimUrl into slots 0 and 1 before
 * those methods run. After getClient returns, ClusterSetter sets the factory's array on the
 * cluster. The setters depend on the constructor hook having run, since they index into the array
 * without a null check.
 */
package com.jd.evlerix.plugin.jimdb1x.interceptor;

import com.jd.jim.cli.Cluster;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ConstructorInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginClass;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

public class Jimdb1FactoryInterceptors {

    public static class ClusterSetter implements AroundMethodInterceptor, ExtendedOriginInterceptor {
        @Override
        public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        }

        @Override
        public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
            // This is the value getClient returned. The cast assumes every matched getClient
            // returns a Cluster or null.
            Cluster cluster = (Cluster) context.getOriginResult();
            ExtendedOriginClass enhanceFactory = param.getExtendedOrigin();
            // A null result fails this check, and so does a cluster whose class was not woven. In
            // both cases nothing is attached, and that cluster's spans fall back to the unknowns
            // name.
            if (cluster instanceof ExtendedOriginClass) {
                ExtendedOriginClass enhanceCluster = (ExtendedOriginClass) cluster;
                enhanceCluster.setEvleRixField(enhanceFactory.getEvleRixField());
            }
        }

        @Override
        public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        }
    }

    public static class ConfigSetter implements AroundMethodInterceptor, ExtendedOriginInterceptor {
        @Override
        public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
            // Trimming means an argument such as " cfg " is stored as "cfg". A null argument
            // throws here, before the real setter runs.
            String configId = ((String) param.getOriginArgs()[0]).trim();
            ExtendedOriginClass extendedOriginClass = param.getExtendedOrigin();
            ((String[]) extendedOriginClass.getEvleRixField())[0] = configId;
        }

        @Override
        public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        }

        @Override
        public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        }
    }

    public static class UrlSetter implements AroundMethodInterceptor, ExtendedOriginInterceptor {
        @Override
        public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
            // Writes slot 1, which the client interceptors later append to the span name prefix.
            // It runs on entry, so the value is recorded even if the original setter then throws.
            String jimUrl = ((String) param.getOriginArgs()[0]).trim();
            ExtendedOriginClass extendedOriginClass = param.getExtendedOrigin();
            ((String[]) extendedOriginClass.getEvleRixField())[1] = jimUrl;
        }

        @Override
        public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {

        }

        @Override
        public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {

        }
    }

    public static class Constructor implements ConstructorInterceptor, ExtendedOriginInterceptor {
        @Override
        public void onConstructed(InterceptorParam.ConstructorInterParam param) {
            // Runs after construction completes, so the array exists before any setter on the
            // instance can be called.
            ExtendedOriginClass extendedOriginClass = param.getOrigin();
            // slot 0 holds the config id, slot 1 the jim url
            extendedOriginClass.setEvleRixField(new String[2]);
        }
    }
}

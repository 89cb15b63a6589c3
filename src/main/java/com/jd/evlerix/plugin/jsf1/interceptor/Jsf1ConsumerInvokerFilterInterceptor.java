/*
 * Before a consumer call proceeds, copies the invocation's "_appId" attachment into a "ck_appId"
 * attachment. The exit and exception hooks do nothing.
 */
package com.jd.evlerix.plugin.jsf1.interceptor;

import com.jd.jsf.gd.msg.Invocation;
import com.jd.jsf.gd.msg.RequestMessage;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

//消费者拦截器, 添加自定义appId名称
public class Jsf1ConsumerInvokerFilterInterceptor implements AroundMethodInterceptor {
    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        RequestMessage requestMessage =  (RequestMessage)param.getOriginArgs()[0];
        Invocation invocation = requestMessage.getInvocationBody();
        // The attachment is read as a String.
        String appId = (String)invocation.getAttachment("_appId");
        // When "_appId" is absent, nothing is added, so "ck_appId" is never written as null.
        if(appId != null) {
        	//add for ck_appId
        	invocation.addAttachment("ck_appId", appId);
        }
    }

    /**
     * onMethodEnter opens no span, so there is nothing to close here.
     */
    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {

    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {

    }
}

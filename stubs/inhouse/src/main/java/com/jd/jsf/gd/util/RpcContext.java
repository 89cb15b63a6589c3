/** Stand-in for the in-house JSF 1.x RPC library: the per-thread call context. Only what the evlerix plug-ins call. */
package com.jd.jsf.gd.util;

import com.jd.jsf.gd.client.MsgFuture;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread context of the next call. Its attachments are moved into the invocation by
 * {@link com.jd.jsf.gd.client.ClientProxyInvoker}; after an async call it holds that call's future.
 */
public class RpcContext {

    private static final ThreadLocal<RpcContext> CONTEXT = new ThreadLocal<RpcContext>() {
        @Override
        protected RpcContext initialValue() {
            return new RpcContext();
        }
    };

    private final Map<String, Object> attachments = new HashMap<String, Object>();
    private MsgFuture future;

    public static RpcContext getContext() {
        return CONTEXT.get();
    }

    public RpcContext setAttachment(String key, Object value) {
        attachments.put(key, value);
        return this;
    }

    /**
     * The live attachment map of this thread.
     */
    public Map<String, Object> getAttachments() {
        return attachments;
    }

    /**
     * The future of the last async call made on this thread.
     */
    public MsgFuture getFuture() {
        return future;
    }

    public void setFuture(MsgFuture future) {
        this.future = future;
    }
}

/** Stand-in for the in-house JSF 1.x RPC library: the body of a call (service, alias, method, arguments, attachments). Only what the evlerix plug-ins call. */
package com.jd.jsf.gd.msg;

import java.util.HashMap;
import java.util.Map;

/**
 * What is called: interface name, alias, method, argument types and values, plus the
 * attachments that travel with the call. For a generic call the method is {@code $invoke} or
 * {@code $asyncInvoke} and the arguments are (real method name, parameter type names, values).
 */
public class Invocation {

    private final String clazzName;
    private final String alias;
    private final String methodName;
    private final Class<?>[] argClasses;
    private final Object[] args;
    private final Map<String, Object> attachments = new HashMap<String, Object>();

    public Invocation(String clazzName, String alias, String methodName, Class<?>[] argClasses, Object[] args) {
        this.clazzName = clazzName;
        this.alias = alias;
        this.methodName = methodName;
        this.argClasses = argClasses;
        this.args = args;
    }

    public String getClazzName() {
        return clazzName;
    }

    public String getAlias() {
        return alias;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?>[] getArgClasses() {
        return argClasses;
    }

    public Object[] getArgs() {
        return args;
    }

    public Object getAttachment(String key) {
        return attachments.get(key);
    }

    public Invocation addAttachment(String key, Object value) {
        attachments.put(key, value);
        return this;
    }

    /**
     * The live attachment map; changes to it change the invocation.
     */
    public Map<String, Object> getAttachments() {
        return attachments;
    }
}

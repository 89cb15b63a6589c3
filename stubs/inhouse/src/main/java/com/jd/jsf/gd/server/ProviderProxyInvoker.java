/** Stand-in for the in-house JSF 1.x RPC library: the provider side invoker. Only what the evlerix plug-ins call, plus what a call needs to run in-process. */
package com.jd.jsf.gd.server;

import com.jd.jsf.gd.msg.Invocation;
import com.jd.jsf.gd.msg.RequestMessage;
import com.jd.jsf.gd.msg.ResponseMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls the service implementation named by a request and answers with a response holding the
 * return value or the exception thrown. Generic calls ({@code $invoke}, {@code $asyncInvoke})
 * name the real method and its parameter types in their arguments.
 */
public class ProviderProxyInvoker {

    private final Object ref;

    public ProviderProxyInvoker(Object ref) {
        this.ref = ref;
    }

    public ResponseMessage invoke(RequestMessage request) {
        Invocation invocation = request.getInvocationBody();
        ResponseMessage response = new ResponseMessage();
        try {
            Method method;
            Object[] args = invocation.getArgs();
            String methodName = invocation.getMethodName();
            if ("$invoke".equals(methodName) || "$asyncInvoke".equals(methodName)) {
                method = findMethod((String) args[0], (String[]) args[1]);
                args = (Object[]) args[2];
            } else {
                method = ref.getClass().getMethod(methodName, invocation.getArgClasses());
            }
            method.setAccessible(true);
            response.setResponse(method.invoke(ref, args));
        } catch (InvocationTargetException e) {
            response.setException(e.getCause());
        } catch (Exception e) {
            response.setException(e);
        }
        return response;
    }

    private Method findMethod(String name, String[] parameterTypes) throws NoSuchMethodException {
        for (Method method : ref.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != parameterTypes.length) {
                continue;
            }
            boolean same = true;
            for (int i = 0; i < types.length && same; i++) {
                same = types[i].getName().equals(parameterTypes[i]);
            }
            if (same) {
                return method;
            }
        }
        throw new NoSuchMethodException(ref.getClass().getName() + "." + name);
    }
}

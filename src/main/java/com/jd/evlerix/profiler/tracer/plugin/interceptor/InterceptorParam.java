/*
 * Marker type with two holders that describe an intercepted call to interceptors. MethodInterParam
 * covers a method invocation (target object, reflected Method, arguments), and
 * ConstructorInterParam covers a construction (new object, arguments). Both use chained setters
 * and unchecked generic getters that cast to whatever type the caller assigns. A wrong type
 * therefore surfaces as ClassCastException at the caller's assignment.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

import java.lang.reflect.Method;

public interface InterceptorParam {

    class MethodInterParam implements InterceptorParam {
        /**
         * 原始对象
         * 当前方法的对象。
         */
        private Object origin;

        /**
         * 原始Method
         * 备用值，原始java.lang.reflect.Method对象
         */
        private Method method;

        /**
         * 原始入参
         * 备用值，原始方法的入参
         */
        private Object[] originArgs;

        public Object getOrigin() {
            return origin;
        }

        /**
         * The cast is unchecked against the interface and throws ClassCastException when the
         * target object was not enhanced.
         */
        public ExtendedOriginClass getExtendedOrigin() {
            return (ExtendedOriginClass) origin;
        }

        public <T> T getOriginObject() {
            return (T) origin;
        }

        public MethodInterParam setOrigin(Object origin) {
            this.origin = origin;
            return this;
        }

        public Method getMethod() {
            return method;
        }

        public MethodInterParam setMethod(Method method) {
            this.method = method;
            return this;
        }

        public Object[] getOriginArgs() {
            return originArgs;
        }

        public <T> T getOriginArgs(int index) {
            // No bounds check is made, so an out-of-range index throws
            // ArrayIndexOutOfBoundsException, unlike InterceptorContext.getParam, which returns
            // null.
            return (T) originArgs[index];
        }

        public MethodInterParam setOriginArgs(Object[] originArgs) {
            this.originArgs = originArgs;
            return this;
        }
    }

    class ConstructorInterParam implements InterceptorParam {

        /**
         * 原始对象
         * 当前方法的对象。
         */
        private Object origin;


        /**
         * 原始入参
         * 备用值，原始方法的入参
         */
        private Object[] originArgs;

        /**
         * Casts to the extended type and throws ClassCastException when the new object does not
         * implement it.
         */
        public ExtendedOriginClass getOrigin() {

            return (ExtendedOriginClass) origin;
        }

        public ConstructorInterParam setOrigin(Object originObject) {
            this.origin = originObject;
            return this;
        }

        /**
         * Both overloads write the same field; this one only spares callers a cast when they
         * already hold the extended type.
         */
        public ConstructorInterParam setOrigin(ExtendedOriginClass origin) {
            this.origin = origin;
            return this;
        }

        public <T> T getOriginObject() {
            return (T) origin;
        }

        public <T> T getOriginArgs(int index) {
            return (T) originArgs[index];
        }

        /**
         * Returns null both for a null argument and for one of another type, since isInstance is
         * false for null; the index itself is not bounds-checked.
         */
        public <T> T getOriginArgsOrNull(int index, Class<T> clazz) {
            Object originArg = originArgs[index];
            if (clazz.isInstance(originArg)) {
                return (T) originArg;
            } else {
                return null;
            }
        }

        public Object[] getOriginArgs() {
            return originArgs;
        }


        public ConstructorInterParam setOriginArgs(Object[] originArgs) {
            this.originArgs = originArgs;
            return this;
        }
    }

}

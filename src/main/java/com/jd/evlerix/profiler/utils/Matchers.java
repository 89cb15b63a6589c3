/*
 * Provides ByteBuddy type matchers that accept a type by the name of an annotation. One checks
 * annotations on the type's own declared methods and the other checks the type's own declaration.
 * Both extend AbstractBase, so they can be combined with ByteBuddy's and/or junctions. Their
 * constructors are private, so instances come only from the two factory methods.
 */
package com.jd.evlerix.profiler.utils;

import evlerix.shade.net.bytebuddy.description.annotation.AnnotationDescription;
import evlerix.shade.net.bytebuddy.description.annotation.AnnotationList;
import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;

public class Matchers {

    public static MethodAnnotatedWithMatcher hasMethodAnnotatedWith(String annotationName) {
        return new MethodAnnotatedWithMatcher(annotationName);
    }

    public static ClassAnnotatedWithMatcher hasClassAnnotatedWith(String annotationName) {
        return new ClassAnnotatedWithMatcher(annotationName);
    }

    public static class MethodAnnotatedWithMatcher extends ElementMatcher.Junction.AbstractBase<TypeDescription> {
        private final String annotationName;

        private MethodAnnotatedWithMatcher(String annotationName) {
            this.annotationName = annotationName;
        }

        /**
         * Looks only at methods declared by the target type itself, not inherited ones, and
         * returns true at the first method carrying an annotation whose getActualName equals the
         * given name exactly.
         */
        public boolean matches(TypeDescription target) {
            for (MethodDescription methodDescription : target.getDeclaredMethods()) {
                AnnotationList annotationList = methodDescription.getDeclaredAnnotations();
                for (AnnotationDescription anno : annotationList) {
                    if (annotationName.equals(anno.getAnnotationType()
                            .getActualName())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static class ClassAnnotatedWithMatcher extends ElementMatcher.Junction.AbstractBase<TypeDescription> {

        private final String annotationName;

        private ClassAnnotatedWithMatcher(String annotationName) {
            this.annotationName = annotationName;
        }

        /**
         * Checks only the annotations declared directly on the target type and compares each
         * type's getActualName to the given name, case-sensitive.
         */
        public boolean matches(TypeDescription target) {
            AnnotationList annotationList = target.getDeclaredAnnotations();
            for (AnnotationDescription anno : annotationList) {
                if (annotationName.equals(anno.getAnnotationType()
                        .getActualName())) {
                    return true;
                }
            }
            return false;
        }
    }
}

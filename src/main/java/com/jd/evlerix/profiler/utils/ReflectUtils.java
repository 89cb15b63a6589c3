package com.jd.evlerix.profiler.utils;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reflection helpers.
 */
public class ReflectUtils {

    /**
     * Every annotation of type annotationType declared on clazz, its superclasses and all
     * interfaces they implement, each type visited once: clazz first, then its interfaces, then
     * its superclass in the same way. Empty if there is none.
     */
    public static <A extends Annotation> List<A> searchAllAnnotation(Class<?> clazz, Class<A> annotationType) {
        List<A> annotations = new ArrayList<A>();
        collect(clazz, annotationType, annotations, new HashSet<Class<?>>());
        return annotations;
    }

    private static <A extends Annotation> void collect(Class<?> type, Class<A> annotationType,
                                                       List<A> annotations, Set<Class<?>> visited) {
        if (type == null || !visited.add(type)) {
            return;
        }
        A annotation = type.getDeclaredAnnotation(annotationType);
        if (annotation != null) {
            annotations.add(annotation);
        }
        for (Class<?> anInterface : type.getInterfaces()) {
            collect(anInterface, annotationType, annotations, visited);
        }
        collect(type.getSuperclass(), annotationType, annotations, visited);
    }
}

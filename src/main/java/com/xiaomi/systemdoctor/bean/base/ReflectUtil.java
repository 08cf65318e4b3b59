/*
 * Static reflection helper that calls public static methods by name; the private constructor stops
 * it from being instantiated.
 */
package com.xiaomi.systemdoctor.bean.base;

import java.lang.reflect.InvocationTargetException;

public class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * Invokes a public static method; a primitive result comes back boxed, e.g. Integer for int.
     */
    @SuppressWarnings("unchecked")
    public static <T> T callStaticObjectMethod(Class<?> clazz, Class<T> returnType, String methodName,
            Class<?>[] paramTypes, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // getMethod finds only public methods, inherited ones included, and a null receiver works
        // because the method is static. Exceptions thrown by the target arrive wrapped in
        // InvocationTargetException. The cast to T is unchecked, so a result of another type fails
        // only where the caller uses it.
        return (T) clazz.getMethod(methodName, paramTypes).invoke(null, args);
    }
}

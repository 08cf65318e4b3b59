/*
 * Reads and calls members of classes by reflection. Every public helper first settles on an owning
 * class: the class given, otherwise the target's runtime class. It then hands that class to
 * findMethod or findField, which search from the class up through its superclasses, make the
 * member accessible and fall back to a public lookup. ReflAgent chains these calls while holding a
 * class, a target object and the last result. Its steps must run in order: getClass, then
 * callStatic, then setResultToSelf, then call. A step that fails logs the problem and leaves a
 * null result.
 */
package com.xiaomi.systemdoctor.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers for hidden platform classes. Members are looked up on the class and its
 * superclasses, public or not.
 */
public class ReflectBuilderUtil {
    private static final String TAG = "SystemDoctor_" + ReflectBuilderUtil.class.getSimpleName();

    private ReflectBuilderUtil() {
    }

    /**
     * Looks the method up on clazz (or on target's class when clazz is null) and invokes it on
     * target, which is ignored for a static method.
     */
    public static Object callStaticObjectMethod(Class<?> clazz, Object target, String methodName,
            Class<?>[] paramTypes, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // When clazz and target are both null, owner is null and findMethod throws
        // NoSuchMethodException rather than NullPointerException. A static call passes a null
        // target, so clazz is the only way it can name its class.
        Class<?> owner = clazz != null ? clazz : target != null ? target.getClass() : null;
        // Method.invoke ignores target for a static method, so a static method can be reached
        // through an instance.
        return findMethod(owner, methodName, paramTypes).invoke(target, args);
    }

    @SuppressWarnings("unchecked")
    public static <T> T callObjectMethod(Object target, Class<T> returnType, String methodName,
            Class<?>[] paramTypes, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The cast is erased, so returnType only drives inference. A result of the wrong type
        // fails with ClassCastException where the caller uses it, not here.
        return (T) callObjectMethod(target, methodName, paramTypes, args);
    }

    public static Object callObjectMethod(Object target, String methodName, Class<?>[] paramTypes,
            Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The method is searched from the target's runtime class up, so the nearest override wins.
        return findMethod(target != null ? target.getClass() : null, methodName, paramTypes)
                .invoke(target, args);
    }

    public static Object getObjectField(Object target, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        // A static field found this way is read as well, because Field.get ignores target for
        // static fields.
        return findField(target != null ? target.getClass() : null, fieldName).get(target);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getObjectField(Object target, String fieldName, Class<T> type)
            throws NoSuchFieldException, IllegalAccessException {
        return (T) getObjectField(target, fieldName);
    }

    public static Object getObjectField(Class<?> clazz, Object target, String fieldName, Class<?> type)
            throws NoSuchFieldException, IllegalAccessException {
        // The owner is settled as in callStaticObjectMethod, which allows reading a field declared
        // on a class other than target's runtime class.
        Class<?> owner = clazz != null ? clazz : target != null ? target.getClass() : null;
        return findField(owner, fieldName).get(target);
    }

    public static Object getStaticObjectField(Class<?> clazz, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        // The field must be static: Field.get(null) on an instance field throws
        // NullPointerException.
        return findField(clazz, fieldName).get(null);
    }

    private static Method findMethod(Class<?> clazz, String methodName, Class<?>[] paramTypes)
            throws NoSuchMethodException {
        // getDeclaredMethod sees private and protected members of c alone, so each superclass is
        // tried in turn and the first declaration found wins.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(methodName, paramTypes);
                // Without this, invoking a private or package-private member throws
                // IllegalAccessException.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        // This is reached when nothing was declared along the chain. After it, getMethod still
        // searches public members, including those inherited from interfaces, and throws
        // NoSuchMethodException if none matches.
        if (clazz == null) {
            throw new NoSuchMethodException(methodName + " (no class)");
        }
        // interface default methods
        return clazz.getMethod(methodName, paramTypes);
    }

    /**
     * Uses the same search as findMethod: declared fields from the class up, then public lookup,
     * which also finds interface constants.
     */
    private static Field findField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        // A null class would make getField throw NullPointerException, so a named exception is
        // thrown instead.
        if (clazz == null) {
            throw new NoSuchFieldException(fieldName + " (no class)");
        }
        // interface constants
        return clazz.getField(fieldName);
    }

    /**
     * Fluent reflective caller, e.g. getClass(name).callStatic("getDefault", null).setResultToSelf()
     * .call("getImei", null).stringResult(). A failing step is logged and leaves a null result, so
     * the chain never throws.
     */
    public static class ReflAgent {
        /**
         * Stays null when Class.forName failed, so every later callStatic fails with a logged
         * NoSuchMethodException.
         */
        private Class<?> mClass;
        /**
         * The receiver for call, set only by setResultToSelf. While it is null, call logs a
         * failure.
         */
        private Object mObject;
        private Object mResult;

        private ReflAgent() {
        }

        public static ReflAgent getClass(String className) {
            ReflAgent agent = new ReflAgent();
            try {
                agent.mClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "ReflAgent class not found: " + className);
            }
            return agent;
        }

        public ReflAgent callStatic(String methodName, Class<?>[] paramTypes, Object... args) {
            // Clearing first makes a failed step report null instead of the previous step's value.
            mResult = null;
            try {
                // The null target means an instance method fails with NullPointerException from
                // invoke, which the catch below logs.
                mResult = callStaticObjectMethod(mClass, null, methodName, paramTypes, args);
            } catch (Exception e) {
                Log.w(TAG, "ReflAgent callStatic " + methodName + " failed: " + e);
            }
            return this;
        }

        /**
         * The last result becomes the object that call invokes on.
         */
        public ReflAgent setResultToSelf() {
            mObject = mResult;
            // Clearing here makes stringResult or booleanResult read before any call return null
            // or false.
            mResult = null;
            return this;
        }

        public ReflAgent call(String methodName, Class<?>[] paramTypes, Object... args) {
            mResult = null;
            try {
                // Calls are resolved on mObject's runtime class, not on mClass.
                mResult = callObjectMethod(mObject, methodName, paramTypes, args);
            } catch (Exception e) {
                Log.w(TAG, "ReflAgent call " + methodName + " failed: " + e);
            }
            return this;
        }

        public String stringResult() {
            // Non-string results such as an Integer give null; they are not converted to text.
            return mResult instanceof String ? (String) mResult : null;
        }

        public boolean booleanResult() {
            // A null or non-Boolean result gives false, so a failed call cannot be told apart from
            // a false return.
            return mResult instanceof Boolean && (Boolean) mResult;
        }
    }
}

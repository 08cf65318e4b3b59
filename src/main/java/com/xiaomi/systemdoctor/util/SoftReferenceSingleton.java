/*
 * Lazily creates a value through createInstance and keeps it only softly reachable, so the garbage
 * collector may drop it under memory pressure and the next get() builds a new one.
 */
package com.xiaomi.systemdoctor.util;

import java.lang.ref.SoftReference;

public abstract class SoftReferenceSingleton<T> {

    private SoftReference<T> mInstance = null;

    protected abstract T createInstance();

    public final T get() {

        // Locking on this lets only one caller at a time check the reference and create a
        // replacement, so concurrent get() calls do not build duplicates.
        synchronized (this) {
            T result = null;

            if (mInstance != null) {
                result = mInstance.get();
                if (result != null)
                    return result;
            }

            result = createInstance();
            mInstance = new SoftReference<T>(result);
            return result;
        }
    }
}

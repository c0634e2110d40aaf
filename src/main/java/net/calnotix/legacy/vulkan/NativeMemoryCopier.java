/*
 * Copies raw bytes between two native addresses through sun.misc.Unsafe, which it reaches by
 * reflection. The constructor reads the singleton from the private theUnsafe field and looks up
 * the five-argument copyMemory method once, and copy reuses both on every call.
 */
package net.calnotix.legacy.vulkan;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class NativeMemoryCopier {
    private final Object unsafe;
    private final Method copyMemory;

    NativeMemoryCopier() throws Exception {
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafeField = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafeField.setAccessible(true);
        this.unsafe = theUnsafeField.get(null);
        this.copyMemory = unsafeClass.getMethod(
                "copyMemory",
                Object.class, long.class, Object.class, long.class, long.class);
    }

    /**
     * Null base objects make Unsafe treat both offsets as absolute addresses. Zero addresses and
     * negative lengths are rejected before the call, while a length of 0 still goes through.
     */
    void copy(long srcAddress, long dstAddress, long length) throws Exception {
        if (srcAddress == 0L || dstAddress == 0L) {
            throw new IllegalArgumentException("Native copy received a NULL address");
        }
        if (length < 0L) {
            throw new IllegalArgumentException("Native copy length is negative");
        }

        try {
            this.copyMemory.invoke(this.unsafe, null, srcAddress, null, dstAddress, length);
        } catch (InvocationTargetException e) {
            // Rethrows the copy's own failure instead of the reflective wrapper around it.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }
}

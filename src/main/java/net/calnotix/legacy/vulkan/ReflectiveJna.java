/*
 * Wraps JNA entirely through reflection. The constructor opens a native library by name and looks
 * up every JNA method it needs once. The instance methods then allocate zero-filled native memory,
 * read and write values at byte offsets, and call exported functions by name. JNA pointers, memory
 * blocks and wide strings travel as plain Object values, so no JNA type appears in any signature.
 * Function handles are resolved lazily and kept in the functions map, so after a name's first
 * lookup the cached handle is reused.
 */
package net.calnotix.legacy.vulkan;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

final class ReflectiveJna {
    private final Object library;
    private final Constructor<?> memoryConstructor;
    private final Method getFunction;
    private final Method invokeInt;
    private final Method invokeVoid;
    private final Method invokePointer;
    private final Method setInt;
    private final Method setLong;
    private final Method setFloat;
    private final Method setPointer;
    private final Method setMemory;
    private final Method setString;
    private final Method getInt;
    private final Method getLong;
    private final Method getPointer;
    private final Method getString;
    private final Method writeBytes;
    private final Method pointerNativeValue;
    private final Constructor<?> wStringConstructor;
    private final int pointerSize;
    /**
     * Cache of resolved function handles keyed by exported name; only function fills it.
     */
    private final Map<String, Object> functions = new HashMap<String, Object>();

    /**
     * An os.name containing "win" selects vulkan-1 and any other value selects vulkan; a missing
     * property counts as empty and so selects vulkan.
     */
    static ReflectiveJna loadVulkan() throws Exception {
        String os = System.getProperty("os.name", "").toLowerCase();
        String libraryName = os.contains("win") ? "vulkan-1" : "vulkan";
        return new ReflectiveJna(libraryName);
    }

    static ReflectiveJna loadLibrary(String libraryName) throws Exception {
        return new ReflectiveJna(libraryName);
    }

    private ReflectiveJna(String libraryName) throws Exception {
        ClassLoader classLoader = ReflectiveJna.class.getClassLoader();
        Class<?> nativeClass = Class.forName("com.sun.jna.Native", false, classLoader);
        Class<?> libraryClass = Class.forName("com.sun.jna.NativeLibrary", true, classLoader);
        Class<?> functionClass = Class.forName("com.sun.jna.Function", true, classLoader);
        Class<?> pointerClass = Class.forName("com.sun.jna.Pointer", true, classLoader);
        Class<?> memoryClass = Class.forName("com.sun.jna.Memory", true, classLoader);
        Class<?> wStringClass = Class.forName("com.sun.jna.WString", true, classLoader);

        // Only 8-byte pointers pass, so a 32-bit JVM fails here before the library is opened.
        this.pointerSize = nativeClass.getField("POINTER_SIZE").getInt(null);
        if (this.pointerSize != 8) {
            throw new UnsupportedOperationException(
                    "Only a 64-bit JVM is supported, pointer size=" + this.pointerSize);
        }

        // getInstance is static, so it is invoked with a null receiver.
        this.library = libraryClass.getMethod("getInstance", String.class).invoke(null, libraryName);
        this.getFunction = libraryClass.getMethod("getFunction", String.class);
        this.memoryConstructor = memoryClass.getConstructor(long.class);
        this.invokeInt = functionClass.getMethod("invokeInt", Object[].class);
        this.invokeVoid = functionClass.getMethod("invokeVoid", Object[].class);
        this.invokePointer = functionClass.getMethod("invokePointer", Object[].class);
        this.wStringConstructor = wStringClass.getConstructor(String.class);
        this.setInt = pointerClass.getMethod("setInt", long.class, int.class);
        this.setLong = pointerClass.getMethod("setLong", long.class, long.class);
        this.setFloat = pointerClass.getMethod("setFloat", long.class, float.class);
        // The pointer class itself is the parameter type, so setPointer stores another JNA pointer
        // object, not a raw address.
        this.setPointer = pointerClass.getMethod("setPointer", long.class, pointerClass);
        this.setMemory = pointerClass.getMethod("setMemory", long.class, long.class, byte.class);
        this.setString = pointerClass.getMethod("setString", long.class, String.class, String.class);
        this.getInt = pointerClass.getMethod("getInt", long.class);
        this.getLong = pointerClass.getMethod("getLong", long.class);
        this.getPointer = pointerClass.getMethod("getPointer", long.class);
        this.getString = pointerClass.getMethod("getString", long.class);
        this.writeBytes = pointerClass.getMethod("write", long.class, byte[].class, int.class, int.class);
        this.pointerNativeValue = pointerClass.getMethod("nativeValue", pointerClass);
    }

    int pointerSize() {
        return this.pointerSize;
    }

    /**
     * Allocates size bytes and clears them, so a structure built here starts with every field zero
     * and only the fields a caller sets are non-zero.
     */
    Object memory(long size) throws Exception {
        Object memory = this.memoryConstructor.newInstance(Long.valueOf(size));
        this.setMemory.invoke(memory, 0L, size, (byte) 0);
        return memory;
    }

    Object cString(String text) throws Exception {
        // The byte length plus one leaves room for the terminating zero: "abc" takes 4 bytes, and
        // a two-byte UTF-8 character such as "é" takes 3.
        long size = text.getBytes("UTF-8").length + 1L;
        Object memory = memory(size);
        this.setString.invoke(memory, 0L, text, "UTF-8");
        return memory;
    }

    Object wString(String text) throws Exception {
        return this.wStringConstructor.newInstance(text);
    }

    Object callPointer(String name, Object... args) throws Exception {
        Object fn = function(name);
        try {
            // Wrapping args in an outer array makes reflection pass it as the single Object[]
            // parameter of invokePointer, instead of spreading its elements as separate arguments.
            return this.invokePointer.invoke(fn, new Object[]{args});
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        }
    }

    int callInt(String name, Object... args) throws Exception {
        Object fn = function(name);
        try {
            // invokeInt returns a boxed Integer, which is unboxed here; native-side failures
            // surface through unwrap as the underlying exception.
            return ((Integer) this.invokeInt.invoke(fn, new Object[]{args})).intValue();
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        }
    }

    void callVoid(String name, Object... args) throws Exception {
        Object fn = function(name);
        try {
            this.invokeVoid.invoke(fn, new Object[]{args});
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        }
    }

    /**
     * This accessor and those below it write or read at a byte offset from the pointer's base,
     * boxing primitives for the reflective call.
     */
    void setInt(Object pointer, long offset, int value) throws Exception {
        this.setInt.invoke(pointer, offset, Integer.valueOf(value));
    }

    void setLong(Object pointer, long offset, long value) throws Exception {
        this.setLong.invoke(pointer, offset, Long.valueOf(value));
    }

    void setFloat(Object pointer, long offset, float value) throws Exception {
        this.setFloat.invoke(pointer, offset, Float.valueOf(value));
    }

    void setPointer(Object pointer, long offset, Object value) throws Exception {
        this.setPointer.invoke(pointer, offset, value);
    }

    void setMemory(Object pointer, long offset, long size, byte value) throws Exception {
        this.setMemory.invoke(pointer, offset, size, Byte.valueOf(value));
    }

    void setString(Object pointer, long offset, String value) throws Exception {
        this.setString.invoke(pointer, offset, value, "UTF-8");
    }

    int getInt(Object pointer, long offset) throws Exception {
        return ((Integer) this.getInt.invoke(pointer, offset)).intValue();
    }

    long getLong(Object pointer, long offset) throws Exception {
        return ((Long) this.getLong.invoke(pointer, offset)).longValue();
    }

    Object getPointer(Object pointer, long offset) throws Exception {
        return this.getPointer.invoke(pointer, offset);
    }

    String getString(Object pointer, long offset) throws Exception {
        return (String) this.getString.invoke(pointer, offset);
    }

    void writeBytes(Object pointer, long offset, byte[] bytes, int index, int count) throws Exception {
        this.writeBytes.invoke(pointer, offset, bytes, index, count);
    }

    /**
     * A null pointer maps to address 0; otherwise the static nativeValue reads the raw address
     * held by the JNA pointer.
     */
    long address(Object pointer) throws Exception {
        if (pointer == null) return 0L;
        return ((Long) this.pointerNativeValue.invoke(null, pointer)).longValue();
    }

    // Looks up native functions once and caches them by name.
    private Object function(String name) throws Exception {
        Object fn = this.functions.get(name);
        if (fn == null) {
            fn = this.getFunction.invoke(this.library, name);
            this.functions.put(name, fn);
        }
        return fn;
    }

    /**
     * Returns checked and runtime exceptions so callers can write throw unwrap(e). Errors are
     * thrown directly from here, and any other Throwable is wrapped in a RuntimeException.
     */
    private static Exception unwrap(InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof Exception) return (Exception) cause;
        if (cause instanceof Error) throw (Error) cause;
        return new RuntimeException(cause);
    }
}
